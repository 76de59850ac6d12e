package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Forge's TickEvent and its ServerTickEvent, posted at the start and end of each server tick. */
public class TickEvent {
    public enum Phase {
        START, END
    }

    public final Phase phase;

    protected TickEvent(final Phase phase) {
        this.phase = phase;
    }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(final Phase phase, final MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return this.server;
        }
    }
}
