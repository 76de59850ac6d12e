package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespaced name. */
public record ResourceLocation(String name) {
    @Override
    public String toString() {
        return this.name;
    }
}
