/*
 * Extends nothing here; Forge's event extends ServerLifecycleEvent.
 */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Forge's ServerStoppedEvent. */
public class ServerStoppedEvent {
    private final MinecraftServer server;

    public ServerStoppedEvent(final MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }
}
