package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Level: a dimension whose blocks are a map of positions to states; the rest is air. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>("minecraft:overworld");
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public Level(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    public BlockState m_8055_(final BlockPos pos) {
        return this.blocks.getOrDefault(pos, BlockState.AIR);
    }

    public boolean m_7731_(final BlockPos pos, final BlockState state, final int flags) {
        this.blocks.put(pos.immutable(), state);
        return true;
    }
}
