package com.minecolonies.core.entity.ai.workers;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.handlers.placement.IPlacementHandler;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.util.MessageUtils;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for MineColonies' AbstractEntityAIStructureWithWorkOrder: loads, requests materials for, and completes an order. */
public abstract class AbstractEntityAIStructureWithWorkOrder<J, B extends AbstractBuildingStructureBuilder> extends AbstractEntityAIStructure<J, B> {
    protected static final String ITERATOR = "default";
    protected BlockPos requestProgress;
    private boolean recalculated;

    protected AbstractEntityAIStructureWithWorkOrder(final B building) {
        super(building);
    }

    /**
     * Idle, loading, requesting and building are all picked in this one method here, whereas
     * MineColonies' structure AI reaches these states through AI targets registered for each one.
     */
    @Override
    protected IAIState decide() {
        if (!this.building.hasWorkOrder()) {
            this.structurePlacer = null;
            return AIWorkerState.IDLE;
        }
        if (this.structurePlacer == null) {
            return loadRequirements();
        }
        return getState() == AIWorkerState.REQUEST_MATERIALS ? requestMaterialsState() : structureStep();
    }

    protected IAIState loadRequirements() {
        final IBuilderWorkOrder workOrder = this.building.getWorkOrder();
        loadStructure(workOrder);
        MessageUtils.format("Builder at %s started %s", this.building.getID(), workOrder.getStructurePath())
            .sendTo(this.building.getColony().getMessagePlayerEntities());
        return workOrder.isRequested() ? AIWorkerState.BUILDING_STEP : AIWorkerState.REQUEST_MATERIALS;
    }

    protected void loadStructure(final IBuilderWorkOrder workOrder) {
        final Tuple<BlockPos, String> progress = this.building.getProgress();
        setStructurePlacer(new IStructureHandler(this.building.getColony().getWorld(), workOrder.getLocation(), workOrder.getBlueprint()));
        if (progress == null) {
            workOrder.setRequested(false);
        } else {
            this.structurePlacer.getA().getIterator().setProgressPos(progress.getA());
        }
    }

    protected IAIState requestMaterialsState() {
        final IBuilderWorkOrder workOrder = this.building.getWorkOrder();
        if (!workOrder.isRequested() && requestMaterials()) {
            workOrder.setRequested(true);
        }
        return workOrder.isRequested() ? AIWorkerState.BUILDING_STEP : AIWorkerState.REQUEST_MATERIALS;
    }

    /** Scans the order for blocks that the world still lacks and requests them; true once the scan reached the end. */
    protected boolean requestMaterials() {
        final IBuilderWorkOrder workOrder = this.building.getWorkOrder();
        final IStructureHandler handler = new IStructureHandler(this.building.getColony().getWorld(), workOrder.getLocation(), workOrder.getBlueprint());
        final AbstractBlueprintIterator iterator = new StructurePlacer(handler, ITERATOR).getIterator();
        iterator.setProgressPos(this.requestProgress == null ? AbstractBlueprintIterator.NULL_POS : this.requestProgress);
        AbstractBlueprintIterator.Result result;
        while ((result = iterator.increment(DONT_TOUCH_PREDICATE)) == AbstractBlueprintIterator.Result.NEW_BLOCK) {
            final BlockPos worldPos = handler.getProgressPosInWorld(iterator.getProgressPos());
            final BlockInfo info = iterator.getBluePrintPositionInfo(iterator.getProgressPos()).getBlockInfo();
            if (!info.getState().equals(BlockState.AIR) && !IPlacementHandler.doesWorldStateMatchBlueprintState(info, worldPos, handler)) {
                this.building.requestMaterial(info.getState(), worldPos);
            }
        }
        this.requestProgress = iterator.getProgressPos();
        this.recalculated = result == AbstractBlueprintIterator.Result.AT_END;
        return this.recalculated;
    }

    @Override
    protected boolean checkIfNeedsItem(final BlockState block) {
        return !block.equals(BlockState.AIR) && !this.building.takeMaterial(block) && this.building.getWorkOrder().isRequested();
    }

    protected void executeSpecificCompleteActions() {
        final IBuilderWorkOrder workOrder = this.building.getWorkOrder();
        this.building.getColony().getWorkManager().removeWorkOrder(workOrder.getID());
        this.building.setWorkOrder(null);
        MessageUtils.format("Builder at %s completed %s", this.building.getID(), workOrder.getStructurePath())
            .sendTo(this.building.getColony().getMessagePlayerEntities());
    }
}
