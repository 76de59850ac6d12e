/*
 * Makes material requesting and completion in the work-order structure AI region-aware.
 * loadRequirements is short-circuited while the service reports the primary region as waiting.
 * Every read and write of the order's requested flag in the listed methods goes through the
 * service, and the requirement-load message can be suppressed when the service consumes a pending
 * suppression. A requestMaterials call that returns true marks the region's materials as
 * requested, and the resource scan uses a regional iterator when one exists. Completion is offered
 * to the service first, and the native completion actions run only when the service declines it.
 */
package com.minecolonies.parallelconstruction.mixin;

import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.entity.ai.ITickingStateAI;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.util.MessageUtils;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.parallelconstruction.service.IParallelConstructionRegionalAI;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractEntityAIStructureWithWorkOrder.class)
public abstract class AbstractEntityAIStructureWithWorkOrderMixin implements IParallelConstructionRegionalAI
{
    /**
     * Shadowed so that parallelConstruction$resetRegionalRequestState can clear them from the
     * structure-AI reset.
     */
    @Shadow protected BlockPos requestProgress;
    @Shadow private boolean recalculated;

    @Override
    public void parallelConstruction$resetRegionalRequestState()
    {
        // Dropping the saved request position and the recalculated flag lets a later requirement
        // load start without the previous scan's state.
        requestProgress = null;
        recalculated = false;
    }

    @Inject(method = "loadRequirements", at = @At("HEAD"), cancellable = true)
    private void parallelConstruction$holdCompletedPrimary(final CallbackInfoReturnable<IAIState> cir)
    {
        final AbstractBuildingStructureBuilder building = parallelConstruction$building();
        if (building.getWorkOrder() != null
            && ParallelConstructionService.isPrimaryRegionWaiting(building, building.getWorkOrder().getID()))
        {
            // Returning the current state keeps the state machine where it is, and the original
            // loadRequirements body does not run. Requirements are therefore not reloaded while
            // the primary region waits.
            cir.setReturnValue(parallelConstruction$currentState());
        }
    }

    @Redirect(
        method = {"loadRequirements", "requestMaterialsState", "checkIfNeedsItem"},
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/workorders/IBuilderWorkOrder;isRequested()Z"))
    private boolean parallelConstruction$regionalRequestedState(final IBuilderWorkOrder workOrder)
    {
        // The order's own flag is passed along as input, and the service's answer replaces it
        // wherever loadRequirements, requestMaterialsState and checkIfNeedsItem read isRequested.
        return ParallelConstructionService.hasRequestedRegionalMaterials(parallelConstruction$building(), workOrder.getID(), workOrder.isRequested());
    }

    @Redirect(
        method = {"loadStructure", "requestMaterialsState"},
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/workorders/IBuilderWorkOrder;setRequested(Z)V"))
    private void parallelConstruction$regionalRequestedWrite(final IBuilderWorkOrder workOrder, final boolean requested)
    {
        // Writes from loadStructure and requestMaterialsState reach the service together with the
        // order, instead of setting the flag directly.
        ParallelConstructionService.setRegionalMaterialsRequested(parallelConstruction$building(), workOrder.getID(), requested, workOrder);
    }

    @Redirect(
        method = "loadRequirements",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/util/MessageUtils$MessageBuilder;sendTo(Ljava/util/Collection;)V"))
    private void parallelConstruction$suppressInternalReloadMessage(final MessageUtils.MessageBuilder builder, final Collection<Player> players)
    {
        final AbstractBuildingStructureBuilder building = parallelConstruction$building();
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        // The message is dropped only when consumeSuppressedStartMessage returns true for the
        // current order. With no work order, it is always sent.
        if (workOrder == null || !ParallelConstructionService.consumeSuppressedStartMessage(building, workOrder.getID()))
        {
            builder.sendTo(players);
        }
    }

    @Inject(method = "requestMaterials", at = @At("RETURN"))
    private void parallelConstruction$rememberCompletedMaterialScan(final CallbackInfoReturnable<Boolean> cir)
    {
        final AbstractBuildingStructureBuilder building = parallelConstruction$building();
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        // Only a true return from requestMaterials marks the region's materials as requested. A
        // false return or a missing order leaves the service state unchanged.
        if (cir.getReturnValueZ() && workOrder != null)
        {
            ParallelConstructionService.markRegionalMaterialsRequested(building, workOrder.getID());
        }
    }

    @Redirect(
        method = "requestMaterials",
        at = @At(value = "NEW", target = "com.ldtteam.structurize.placement.StructurePlacer"))
    private StructurePlacer parallelConstruction$createRegionalResourcePlacer(final IStructureHandler handler, final String iteratorType)
    {
        final var selection = ParallelConstructionService.createResourceIterator(parallelConstruction$building(), handler, iteratorType);
        // Uses the same fallback as the structure placer. A null iterator means the stock placer
        // built with the given iterator type.
        return selection.iterator() == null
            ? new StructurePlacer(handler, iteratorType)
            : new StructurePlacer(handler, selection.iterator());
    }

    @Inject(method = "executeSpecificCompleteActions", at = @At("HEAD"), cancellable = true)
    private void parallelConstruction$completeOnlyRegion(final CallbackInfo ci)
    {
        final AbstractBuildingStructureBuilder building = parallelConstruction$building();
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        // When the service accepts the completion as a region, the building's open requests are
        // cancelled (with a null argument) and the native completion actions are skipped.
        // Otherwise those actions run unchanged.
        if (workOrder != null && ParallelConstructionService.completeRegion(building, workOrder.getID()))
        {
            building.cancelAllRequestsOfCitizenOrBuilding(null);
            ci.cancel();
        }
    }

    private AbstractBuildingStructureBuilder parallelConstruction$building()
    {
        // Assumes the AI's building is a structure builder; otherwise the cast throws.
        return (AbstractBuildingStructureBuilder) ((AbstractEntityAIBasic<?, ?>) (Object) this).building;
    }

    private IAIState parallelConstruction$currentState()
    {
        // Assumes this AI also implements ITickingStateAI. The returned state is what
        // loadRequirements reports while the primary region waits.
        return ((ITickingStateAI) this).getState();
    }
}
