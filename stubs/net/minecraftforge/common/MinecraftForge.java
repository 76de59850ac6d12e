package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge's MinecraftForge: holds the game event bus. */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
