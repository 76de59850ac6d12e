/*
 * Stores values in a map, and a number reads back only as the type it was put with, where
 * Minecraft converts between numeric tags.
 */
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's CompoundTag: named values; a missing or mistyped value reads as 0, false, "" or empty. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    private <T> T read(final String key, final Class<T> type, final T fallback) {
        return type.isInstance(this.values.get(key)) ? type.cast(this.values.get(key)) : fallback;
    }

    public void m_128405_(final String key, final int value) {
        this.values.put(key, value);
    }

    public int m_128451_(final String key) {
        return read(key, Integer.class, 0);
    }

    public void m_128356_(final String key, final long value) {
        this.values.put(key, value);
    }

    public long m_128454_(final String key) {
        return read(key, Long.class, 0L);
    }

    public void m_128379_(final String key, final boolean value) {
        this.values.put(key, value);
    }

    public boolean m_128471_(final String key) {
        return read(key, Boolean.class, false);
    }

    public void m_128359_(final String key, final String value) {
        this.values.put(key, value);
    }

    public String m_128461_(final String key) {
        return read(key, String.class, "");
    }

    public Tag m_128365_(final String key, final Tag value) {
        this.values.put(key, value);
        return value;
    }

    public CompoundTag m_128469_(final String key) {
        return read(key, CompoundTag.class, new CompoundTag());
    }

    /**
     * The type is ignored here. Minecraft returns an empty list unless the stored list's element
     * type matches.
     */
    public ListTag m_128437_(final String key, final int type) {
        return read(key, ListTag.class, new ListTag());
    }

    public boolean m_128441_(final String key) {
        return this.values.containsKey(key);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    /** Type 10 is a compound; any other type asks only whether the key is there. */
    public boolean m_128425_(final String key, final int type) {
        return type == 10 ? this.values.get(key) instanceof CompoundTag : m_128441_(key);
    }
}
