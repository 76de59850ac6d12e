package net.minecraft.nbt;

import java.util.ArrayList;

/** Stand-in for Minecraft's ListTag: a list of tags. */
public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag m_128728_(final int index) {
        return get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
