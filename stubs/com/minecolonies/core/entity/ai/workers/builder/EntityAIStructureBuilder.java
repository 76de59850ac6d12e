package com.minecolonies.core.entity.ai.workers.builder;

import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;

/** Stand-in for MineColonies' Builder AI: places its structure with the hut's iterator type. */
public class EntityAIStructureBuilder extends AbstractEntityAIStructureWithWorkOrder<Object, AbstractBuildingStructureBuilder> {
    public EntityAIStructureBuilder(final AbstractBuildingStructureBuilder building) {
        super(building);
    }

    @Override
    public void setStructurePlacer(final IStructureHandler handler) {
        // Always uses the fixed iterator type here, while MineColonies' Builder takes it from its
        // hut's build-mode setting.
        this.structurePlacer = new Tuple<>(new StructurePlacer(handler, ITERATOR), handler);
    }
}
