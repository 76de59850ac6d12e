package net.minecraft.world.level.block.state;

/** Stand-in for Minecraft's BlockState: a named block; equal names are the same state. */
public record BlockState(String name) {
    public static final BlockState AIR = new BlockState("air");
}
