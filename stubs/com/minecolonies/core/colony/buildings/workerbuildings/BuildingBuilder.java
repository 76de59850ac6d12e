/*
 * Adds nothing to its base here; MineColonies' Builder's hut also defines its schematic name.
 */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;

import net.minecraft.core.BlockPos;

/** Stand-in for MineColonies' Builder's hut. */
public class BuildingBuilder extends AbstractBuildingStructureBuilder {
    public BuildingBuilder(final IColony colony, final BlockPos id) {
        super(colony, id);
    }
}
