/*
 * Counts ticks and posts only Forge's START and END server tick events. Unlike Minecraft, no level
 * is ticked.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for Minecraft's server: reads the SERVER configs at start, posts the tick events, saves its levels on stop. */
public class MinecraftServer {
    private final List<ServerLevel> levels;
    private int tickCount;

    public MinecraftServer(final ServerLevel... levels) {
        this.levels = List.of(levels);
        ModLoadingContext.get().loadConfigs(ModConfig.Type.SERVER, Path.of("serverconfig"));
    }

    public int m_129921_() {
        return this.tickCount;
    }

    public ServerLevel m_129783_() {
        return this.levels.get(0);
    }

    public Iterable<ServerLevel> m_129785_() {
        return this.levels;
    }

    public void tick() {
        this.tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        this.levels.forEach(level -> level.m_8895_().m_78151_());
    }
}
