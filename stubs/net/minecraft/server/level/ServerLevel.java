package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Stand-in for Minecraft's ServerLevel: a level with its saved data. It outlives a server, as a world on disk does. */
public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(final ResourceKey<Level> dimension) {
        super(dimension);
    }

    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }
}
