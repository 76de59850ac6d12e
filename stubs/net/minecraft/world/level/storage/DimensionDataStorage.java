package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Stand-in for Minecraft's DimensionDataStorage: named SavedData, written as tags when the server stops. */
public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> written = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(final Function<CompoundTag, T> load, final Supplier<T> create, final String name) {
        return (T) this.loaded.computeIfAbsent(name, key -> this.written.containsKey(key) ? load.apply(this.written.get(key)) : create.get());
    }

    /** Writes the dirty data and lets go of the loaded objects, as a stopping server does. */
    public void m_78151_() {
        this.loaded.forEach((name, data) -> {
            if (data.m_77764_()) {
                this.written.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
        // Minecraft's save keeps its loaded cache; clearing it here makes the next server load
        // again from the written tags.
        this.loaded.clear();
    }
}
