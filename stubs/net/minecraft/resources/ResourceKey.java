package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: the key of a registry entry such as a dimension, by its location. */
public record ResourceKey<T>(String m_135782_) {
}
