package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.util.TriPredicate;

/** Stand-in for Structurize's AbstractBlueprintIterator: a cursor over a blueprint's local positions. */
public abstract class AbstractBlueprintIterator {
    public static final BlockPos NULL_POS = new BlockPos(-1, -1, -1);

    public enum Result {
        NEW_BLOCK, AT_END, CONFIG_LIMIT
    }

    protected final BlockPos.MutableBlockPos progressPos = new BlockPos.MutableBlockPos().m_122190_(NULL_POS);
    protected final BlockPos.MutableBlockPos prevProgressPos = new BlockPos.MutableBlockPos().m_122190_(NULL_POS);
    protected final IStructureHandler structureHandler;
    private final BlockPos size;
    private boolean includeEntities;
    private boolean removing;

    protected AbstractBlueprintIterator(final IStructureHandler structureHandler, final BlockPos size) {
        this.structureHandler = structureHandler;
        this.size = size;
    }

    public abstract Result increment();

    public abstract Result decrement();

    /** Moves on to the next position that the predicate does not skip. */
    public Result increment(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> skip) {
        return iterateWithCondition(skip, this::increment);
    }

    public Result decrement(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> skip) {
        return iterateWithCondition(skip, this::decrement);
    }

    /**
     * Unlike Structurize, which stops after the handler's steps per call and returns CONFIG_LIMIT,
     * this stub keeps skipping until it finds a position that is not skipped or the move stops
     * giving NEW_BLOCK.
     */
    private Result iterateWithCondition(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> skip,
        final Supplier<Result> move) {
        Result result;
        do {
            result = move.get();
        } while (result == Result.NEW_BLOCK
            && skip.test(getBluePrintPositionInfo(progressPos), this.structureHandler.getProgressPosInWorld(progressPos), this.structureHandler));
        return result;
    }

    public BlueprintPositionInfo getBluePrintPositionInfo(final BlockPos localPos) {
        return this.structureHandler.getBluePrint().getBluePrintPositionInfo(localPos.immutable(), this.includeEntities);
    }

    public void setProgressPos(final BlockPos localPos) {
        this.progressPos.m_122190_(localPos);
    }

    public BlockPos getProgressPos() {
        return this.progressPos.immutable();
    }

    public BlockPos getPrevProgressPos() {
        return this.prevProgressPos.immutable();
    }

    public BlockPos getSize() {
        return this.size;
    }

    public void includeEntities() {
        this.includeEntities = true;
    }

    public boolean hasEntities() {
        return this.includeEntities;
    }

    public void setRemoving() {
        this.removing = true;
    }

    public boolean isRemoving() {
        return this.removing;
    }

    public void reset() {
        this.progressPos.m_122190_(NULL_POS);
        this.includeEntities = false;
        this.removing = false;
    }
}
