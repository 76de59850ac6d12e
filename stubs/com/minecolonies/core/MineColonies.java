package com.minecolonies.core;

import com.minecolonies.api.colony.IColonyManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/** Stand-in for the MineColonies mod: its colonies are ticked on the server's tick. */
@Mod("minecolonies")
public class MineColonies {
    public MineColonies() {
        MinecraftForge.EVENT_BUS.register(IColonyManager.class);
    }
}
