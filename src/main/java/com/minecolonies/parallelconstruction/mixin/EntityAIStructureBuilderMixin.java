/*
 * Replaces the placer construction in the builder AI's own setStructurePlacer, which creates its
 * placer with a named iterator. It asks the service for a regional structure iterator for that
 * name and records the selection kind, mirroring the generic structure-AI hook.
 */
package com.minecolonies.parallelconstruction.mixin;

import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EntityAIStructureBuilder.class)
public abstract class EntityAIStructureBuilderMixin
{
    @Redirect(
        method = "setStructurePlacer",
        at = @At(value = "NEW", target = "com.ldtteam.structurize.placement.StructurePlacer"))
    private StructurePlacer parallelConstruction$createRegionalBuilderStructurePlacer(final IStructureHandler handler, final String name)
    {
        final var building = parallelConstruction$building();
        final var selection = ParallelConstructionService.createStructureIterator(building, handler, name);
        // A null iterator means no regional iterator applies, so the stock placer is built with
        // the same iterator name the builder asked for.
        final StructurePlacer placer = selection.iterator() == null
            ? new StructurePlacer(handler, name)
            : new StructurePlacer(handler, selection.iterator());
        // Recorded after construction with the kind the service returned, whether or not the
        // fallback was used.
        ParallelConstructionService.recordStructurePlacerActivation(building, selection.kind());
        return placer;
    }

    private AbstractBuildingStructureBuilder parallelConstruction$building()
    {
        // Assumes the builder AI's building is a structure builder; any other building makes this
        // cast throw ClassCastException.
        return (AbstractBuildingStructureBuilder) ((AbstractEntityAIBasic<?, ?>) (Object) this).building;
    }
}
