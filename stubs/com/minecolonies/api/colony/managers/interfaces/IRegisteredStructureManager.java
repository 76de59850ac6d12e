package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Stand-in for MineColonies' building manager: a colony's huts by position. */
public class IRegisteredStructureManager {
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();

    public Map<BlockPos, IBuilding> getBuildings() {
        return this.buildings;
    }
}
