/*
 * Gives the structure-builder building read access to its stored work order id through
 * IParallelConstructionStoredWorkOrder. It also changes the claimant that getWorkOrder reads from
 * the order. When the service counts this building as a participant in the stored order,
 * getWorkOrder sees the building's own id as the claimant. An order claimed by another builder can
 * therefore still be treated as this building's.
 */
package com.minecolonies.parallelconstruction.mixin;

import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.parallelconstruction.service.IParallelConstructionStoredWorkOrder;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(AbstractBuildingStructureBuilder.class)
public abstract class AbstractBuildingStructureBuilderMixin implements IParallelConstructionStoredWorkOrder
{
    @Shadow
    private int workOrderId;

    @Override
    public int parallelConstruction$getStoredWorkOrderId()
    {
        return workOrderId;
    }

    @Override
    public boolean parallelConstruction$carriesOrder(final int workOrderId)
    {
        // Only compares ids and does not look up the order itself. A work order id of zero or any
        // other value matches only when it equals the stored field exactly.
        return this.workOrderId == workOrderId;
    }

    @Redirect(
        method = "getWorkOrder",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/workorders/IBuilderWorkOrder;getClaimedBy()Lnet/minecraft/core/BlockPos;"))
    private BlockPos parallelConstruction$allowSharedRootOrder(final IBuilderWorkOrder workOrder)
    {
        final AbstractBuildingStructureBuilder building = (AbstractBuildingStructureBuilder) (Object) this;
        // Participants get building.getID() in place of the real claimant. For a non-participant
        // the order's own getClaimedBy is passed through, so getWorkOrder behaves as it did
        // before.
        return ParallelConstructionService.isParticipantOrder(building, workOrderId) ? building.getID() : workOrder.getClaimedBy();
    }
}
