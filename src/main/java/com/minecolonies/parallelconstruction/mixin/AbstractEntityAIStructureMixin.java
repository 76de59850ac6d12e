/*
 * Restricts a structure AI to its own region of a shared blueprint. At construction it wraps the
 * existing don't-touch predicate, so the AI leaves alone any world position the service says to
 * skip for the current work order. When a placer is set up, it asks the service for a regional
 * iterator and records which kind was chosen. It also exposes reset hooks the service can call, a
 * blueprint-local to world position conversion, and a route that sends the order's requested-flag
 * writes through the service.
 */
package com.minecolonies.parallelconstruction.mixin;

import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;
import com.minecolonies.parallelconstruction.service.IParallelConstructionRegionalAI;
import com.minecolonies.parallelconstruction.service.IParallelConstructionStructureAI;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.util.TriPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractEntityAIStructure.class)
public abstract class AbstractEntityAIStructureMixin implements IParallelConstructionStructureAI
{
    @Shadow protected TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> DONT_TOUCH_PREDICATE;
    @Shadow protected Tuple structurePlacer;
    @Shadow protected boolean limitReached;
    @Shadow protected boolean loadingBlueprint;
    @Shadow protected BlockPos workFrom;
    @Shadow protected BlockPos prevBlockPosition;
    @Shadow protected BlockPos blockToMine;
    @Shadow protected BlockPos gotoPos;

    @Shadow
    public abstract void resetCurrentStructure();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void parallelConstruction$restrictToRegion(final CallbackInfo ci)
    {
        // The original predicate is captured first so the lambda calls it rather than itself. A
        // null original counts as "don't skip", so a position is skipped when either the original
        // or the regional check says so.
        final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> previous = DONT_TOUCH_PREDICATE;
        DONT_TOUCH_PREDICATE = (blueprintPos, worldPos, structureHandler) ->
            (previous != null && previous.test(blueprintPos, worldPos, structureHandler)) || parallelConstruction$shouldSkip(worldPos);
    }

    @Redirect(
        method = "setStructurePlacer",
        at = @At(value = "NEW", target = "com.ldtteam.structurize.placement.StructurePlacer"))
    private StructurePlacer parallelConstruction$createRegionalStructurePlacer(final IStructureHandler handler)
    {
        final var building = parallelConstruction$building();
        final var selection = ParallelConstructionService.createStructureIterator(building, handler);
        // A null iterator from the service means no regional iterator applies, so the stock placer
        // with its default iterator is built.
        final StructurePlacer placer = selection.iterator() == null
            ? new StructurePlacer(handler)
            : new StructurePlacer(handler, selection.iterator());
        // Recorded after the placer is built, with whatever kind the service returned, including
        // the fallback case.
        ParallelConstructionService.recordStructurePlacerActivation(building, selection.kind());
        return placer;
    }

    @Override
    @Unique
    public boolean parallelConstruction$resetForNativeFinalization()
    {
        // Uses the AI's own resetCurrentStructure, unlike the regional resume below, which clears
        // fields one by one. It always reports true.
        resetCurrentStructure();
        return true;
    }

    @Override
    @Unique
    public boolean parallelConstruction$resetForRegionalResume()
    {
        // Clears the placer, the limit and loading flags, and every cached position. Later work
        // therefore starts without stale targets, while the work order object itself is not
        // touched.
        structurePlacer = null;
        limitReached = false;
        loadingBlueprint = false;
        workFrom = null;
        prevBlockPosition = null;
        blockToMine = null;
        gotoPos = null;
        // Only AIs that also carry the work-order mixin have request state. For those,
        // requestProgress and recalculated are cleared as well.
        if (this instanceof IParallelConstructionRegionalAI regionalAI)
        {
            regionalAI.parallelConstruction$resetRegionalRequestState();
        }
        return true;
    }

    @Override
    @Unique
    public boolean parallelConstruction$resetFinalizationRuntimePreservingProgress()
    {
        // Performs the same field reset as the regional resume and always returns true.
        return parallelConstruction$resetForRegionalResume();
    }

    @Override
    @Unique
    public BlockPos parallelConstruction$getProgressPosInWorld(final BlockPos localPos)
    {
        // Returns null when there is no local position, no placer tuple, or the tuple's second
        // element is not a structure handler.
        if (localPos == null
            || structurePlacer == null
            || !(structurePlacer.getB() instanceof IStructureHandler structureHandler))
        {
            return null;
        }
        try
        {
            return structureHandler.getProgressPosInWorld(localPos);
        }
        catch (final RuntimeException ignored)
        {
            // Any runtime failure of the conversion is also reported as null, so callers must
            // treat null as an unknown position.
            return null;
        }
    }

    @Redirect(
        method = "structureStep",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/workorders/IBuilderWorkOrder;setRequested(Z)V"))
    private void parallelConstruction$regionalMaterialsRequested(final IBuilderWorkOrder workOrder, final boolean requested)
    {
        // The flag is not written onto the order here. The service receives the building, the
        // order id, the value and the order, and decides where the requested state is kept.
        ParallelConstructionService.setRegionalMaterialsRequested(parallelConstruction$building(), workOrder.getID(), requested, workOrder);
    }

    private boolean parallelConstruction$shouldSkip(final BlockPos worldPos)
    {
        final AbstractBuildingStructureBuilder building = parallelConstruction$building();
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        // With no current work order, nothing is skipped beyond what the original predicate says.
        return workOrder != null && ParallelConstructionService.shouldSkip(building, workOrder.getID(), worldPos);
    }

    private AbstractBuildingStructureBuilder parallelConstruction$building()
    {
        // Assumes the AI's building is a structure builder; any other building makes this cast
        // throw ClassCastException.
        return (AbstractBuildingStructureBuilder) ((AbstractEntityAIBasic<?, ?>) (Object) this).building;
    }
}
