package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT Tag: a value that a CompoundTag or ListTag holds. */
public interface Tag {
}
