package com.ldtteam.structurize.placement.handlers.placement;

import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;

import net.minecraft.core.BlockPos;

/** Stand-in for Structurize's IPlacementHandler: only its check of a world position against the blueprint. */
public interface IPlacementHandler {
    static boolean doesWorldStateMatchBlueprintState(final BlockInfo info, final BlockPos worldPos, final IStructureHandler handler) {
        return info.getState().equals(handler.getWorld().m_8055_(worldPos));
    }
}
