package com.minecolonies.parallelconstruction;

import com.minecolonies.parallelconstruction.config.ParallelConstructionConfig;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Forge entry point that registers the optional parallel-construction service.
 */
@Mod(ParallelConstructionMod.MOD_ID)
public final class ParallelConstructionMod
{
    /** Stable mod and translation prefix identifier. */
    public static final String MOD_ID = "parallel_construction";

    /**
     * Register configuration and event handling.
     */
    public ParallelConstructionMod()
    {
        // SERVER config lives with the world save, so these thresholds come from the server rather
        // than from each client.
        ModLoadingContext.get().registerConfig(
            ModConfig.Type.SERVER, ParallelConstructionConfig.SPEC, MOD_ID + "-server.toml");
        // Registering the class rather than an instance means only its static event handlers
        // receive events.
        MinecraftForge.EVENT_BUS.register(ParallelConstructionService.class);
    }
}
