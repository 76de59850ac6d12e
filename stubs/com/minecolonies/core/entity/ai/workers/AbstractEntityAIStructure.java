/*
 * Advances the blueprint iterator until one block differs from the world, then either writes that
 * block straight into the level or asks for materials, and completes the order at the iterator's
 * end. MineColonies places blocks through Structurize's StructurePlacer and its placement handlers
 * instead.
 */
package com.minecolonies.core.entity.ai.workers;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.handlers.placement.IPlacementHandler;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.TriPredicate;

/** Stand-in for MineColonies' AbstractEntityAIStructure: places one block a step; at the iterator's end the order is complete. */
public abstract class AbstractEntityAIStructure<J, B extends AbstractBuildingStructureBuilder> extends AbstractEntityAIBasic<J, B> {
    public static final String STAGE = "BUILD";
    /**
     * Never spares a position here, unlike MineColonies' predicate.
     */
    protected TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> DONT_TOUCH_PREDICATE = (info, worldPos, handler) -> false;
    protected Tuple<StructurePlacer, IStructureHandler> structurePlacer;
    protected boolean limitReached;
    protected boolean loadingBlueprint;
    protected BlockPos workFrom;
    protected BlockPos prevBlockPosition;
    protected BlockPos blockToMine;
    protected BlockPos gotoPos;

    protected AbstractEntityAIStructure(final B building) {
        super(building);
    }

    public void setStructurePlacer(final IStructureHandler handler) {
        this.structurePlacer = new Tuple<>(new StructurePlacer(handler), handler);
    }

    public void resetCurrentStructure() {
        this.structurePlacer = null;
        this.workFrom = null;
        this.building.setProgressPos(null, null);
    }

    protected abstract boolean checkIfNeedsItem(BlockState block);

    protected abstract void executeSpecificCompleteActions();

    protected IAIState structureStep() {
        final AbstractBlueprintIterator iterator = this.structurePlacer.getA().getIterator();
        final IStructureHandler handler = this.structurePlacer.getB();
        while (true) {
            final AbstractBlueprintIterator.Result result = iterator.increment(DONT_TOUCH_PREDICATE);
            this.limitReached = result == AbstractBlueprintIterator.Result.CONFIG_LIMIT;
            if (this.limitReached) {
                return AIWorkerState.BUILDING_STEP;
            }
            if (result == AbstractBlueprintIterator.Result.AT_END) {
                executeSpecificCompleteActions();
                resetCurrentStructure();
                return AIWorkerState.IDLE;
            }
            final BlockPos localPos = iterator.getProgressPos();
            final BlockPos worldPos = handler.getProgressPosInWorld(localPos);
            final BlockInfo info = iterator.getBluePrintPositionInfo(localPos).getBlockInfo();
            if (!IPlacementHandler.doesWorldStateMatchBlueprintState(info, worldPos, handler)) {
                if (checkIfNeedsItem(info.getState())) {
                    this.building.getWorkOrder().setRequested(false);
                    iterator.setProgressPos(iterator.getPrevProgressPos());
                    return AIWorkerState.REQUEST_MATERIALS;
                }
                handler.getWorld().m_7731_(worldPos, info.getState(), 3);
                this.building.placed.add(worldPos);
                this.building.setProgressPos(localPos, STAGE);
                return AIWorkerState.BUILDING_STEP;
            }
        }
    }
}
