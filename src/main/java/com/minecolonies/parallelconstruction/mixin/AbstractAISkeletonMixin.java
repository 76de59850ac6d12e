/*
 * Cancels the skeleton AI's tick at its start when the worker's building is a structure builder
 * whose current work order the parallel construction service reports as a waiting primary region.
 * The worker stays idle for as long as that state holds.
 */
package com.minecolonies.parallelconstruction.mixin;

import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractAISkeleton;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractAISkeleton.class)
public abstract class AbstractAISkeletonMixin
{
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void parallelConstruction$holdCompletedPrimary(final CallbackInfo ci)
    {
        // Only AIs extending AbstractEntityAIBasic carry a building. For any other AI, or a
        // building that is not a structure builder, this yields null and the tick runs normally.
        final AbstractBuildingStructureBuilder building = (Object) this instanceof AbstractEntityAIBasic<?, ?> ai
            && ai.building instanceof AbstractBuildingStructureBuilder structureBuilder ? structureBuilder : null;
        if (building != null && building.getWorkOrder() != null
            && ParallelConstructionService.isPrimaryRegionWaiting(building, building.getWorkOrder().getID()))
        {
            ci.cancel();
        }
    }
}
