/*
 * At the end of each server tick, ticks every colony on the server's levels; when the server
 * stops, it ticks them once more with unload set.
 */
package com.minecolonies.api.colony;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Stand-in for MineColonies' colony manager: ticks the colonies of a server's levels; a stopping server drops their AIs. */
public class IColonyManager {
    private static final IColonyManager INSTANCE = new IColonyManager();
    private final List<IColony> colonies = new ArrayList<>();

    public static IColonyManager getInstance() {
        return INSTANCE;
    }

    public IColony createColony(final ServerLevel world) {
        final IColony colony = new IColony(this.colonies.size() + 1, world);
        this.colonies.add(colony);
        return colony;
    }

    public List<IColony> getAllColonies() {
        return this.colonies;
    }

    public IColony getColonyByWorld(final int id, final Level world) {
        return this.colonies.stream().filter(colony -> colony.getID() == id && colony.getWorld() == world).findFirst().orElse(null);
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            INSTANCE.tick(event.getServer(), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        INSTANCE.tick(event.getServer(), true);
    }

    private void tick(final MinecraftServer server, final boolean unload) {
        for (final ServerLevel level : server.m_129785_()) {
            this.colonies.stream().filter(colony -> colony.getWorld() == level).forEach(colony -> colony.tick(unload));
        }
    }
}
