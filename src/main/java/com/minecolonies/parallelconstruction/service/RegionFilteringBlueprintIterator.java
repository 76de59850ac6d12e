/*
 * Limits a native blueprint iterator to positions whose world Y lies within a region's minY..maxY
 * band. Each step hands the delegate a predicate that flags out-of-band positions, combined with
 * any caller predicate, and then copies the delegate's progress into the inherited fields. When a
 * step stops on an out-of-band position, that position is remembered. A later setProgressPos with
 * that same position is accepted, while any other out-of-band position makes the iterator restart
 * its scan with its entity and removal modes kept.
 */
package com.minecolonies.parallelconstruction.service;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.util.TriPredicate;

public final class RegionFilteringBlueprintIterator extends AbstractBlueprintIterator {
    private final IStructureHandler handler;
    private final AbstractBlueprintIterator delegate;
    private final int minY;
    private final int maxY;
    /**
     * The shorter constructors pass false, so by default only positions inside the band, or ones
     * this iterator produced, are accepted.
     */
    private final boolean acceptExternalContinuation;
    private boolean entitiesRequested;
    private boolean removingRequested;
    /**
     * Holds the last out-of-band position a step ended on, or null; it lets that exact position be
     * handed back through setProgressPos.
     */
    private BlockPos lastProducedOutsideProgress;

    public RegionFilteringBlueprintIterator(
            final IStructureHandler handler,
            final String iteratorType,
            final ParallelConstructionSavedData.Region region) {
        this(handler, iteratorType, region, false);
    }

    public RegionFilteringBlueprintIterator(
            final IStructureHandler handler,
            final String iteratorType,
            final ParallelConstructionSavedData.Region region,
            final boolean acceptExternalContinuation) {
        this(handler, nativeIterator(handler, iteratorType), region, acceptExternalContinuation);
    }

    public RegionFilteringBlueprintIterator(
            final IStructureHandler handler,
            final AbstractBlueprintIterator delegate,
            final ParallelConstructionSavedData.Region region) {
        this(handler, delegate, region, false);
    }

    RegionFilteringBlueprintIterator(
            final IStructureHandler handler,
            final AbstractBlueprintIterator delegate,
            final ParallelConstructionSavedData.Region region,
            final boolean acceptExternalContinuation) {
        // The band is copied from the region here, so later changes to the region do not affect
        // this iterator.
        super(handler, delegate.getSize());
        this.handler = handler;
        this.delegate = delegate;
        this.minY = region.minY;
        this.maxY = region.maxY;
        this.acceptExternalContinuation = acceptExternalContinuation;
        syncProgress();
    }

    @Override
    public Result increment() {
        // The band check is folded into the predicate given to the delegate, rather than applied
        // after the move.
        return sync(this.delegate.increment((info, worldPos, handler) -> outsideRegion(info, worldPos, handler)));
    }

    @Override
    public Result decrement() {
        return sync(this.delegate.decrement((info, worldPos, handler) -> outsideRegion(info, worldPos, handler)));
    }

    @Override
    public Result increment(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> predicate) {
        // The region test runs first, so the caller's predicate is asked only about in-band
        // positions.
        return sync(this.delegate.increment((info, worldPos, handler) ->
                outsideRegion(info, worldPos, handler) || predicate.test(info, worldPos, handler)));
    }

    @Override
    public Result decrement(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> predicate) {
        return sync(this.delegate.decrement((info, worldPos, handler) ->
                outsideRegion(info, worldPos, handler) || predicate.test(info, worldPos, handler)));
    }

    @Override
    public void setProgressPos(final BlockPos pos) {
        // Positions outside the region are only accepted if this iterator produced them itself.
        if (!isProgressInsideRegion(pos)
                && !this.acceptExternalContinuation
                && !Objects.equals(pos, this.lastProducedOutsideProgress)) {
            resetForRegionalRescan();
            return;
        }
        this.delegate.setProgressPos(pos);
        // Once a position is accepted, the remembered out-of-band position is forgotten, so it can
        // be reused only once.
        this.lastProducedOutsideProgress = null;
        syncProgress();
    }

    @Override
    public BlockPos getProgressPos() {
        return this.delegate.getProgressPos();
    }

    @Override
    public BlockPos getPrevProgressPos() {
        return this.delegate.getPrevProgressPos();
    }

    @Override
    public void reset() {
        this.delegate.reset();
        super.reset();
        this.entitiesRequested = false;
        this.removingRequested = false;
        this.lastProducedOutsideProgress = null;
        syncProgress();
    }

    @Override
    public void includeEntities() {
        this.entitiesRequested = true;
        super.includeEntities();
        this.delegate.includeEntities();
    }

    @Override
    public void setRemoving() {
        this.removingRequested = true;
        super.setRemoving();
        this.delegate.setRemoving();
    }

    private boolean isProgressInsideRegion(final BlockPos localPos) {
        // A null position or NULL_POS always counts as inside.
        if (localPos == null || localPos.equals(NULL_POS)) {
            return true;
        }

        final BlockPos size = getSize();
        if (localPos.m_123341_() < 0
                || localPos.m_123342_() < 0
                || localPos.m_123343_() < 0
                || localPos.m_123341_() >= size.m_123341_()
                || localPos.m_123342_() >= size.m_123342_()
                || localPos.m_123343_() >= size.m_123343_()) {
            return false;
        }

        // With a handler, the position must also hold a block in the blueprint's block map, and a
        // missing blueprint counts as outside.
        try {
            if (this.handler != null
                    && (this.handler.getBluePrint() == null
                    || !this.handler.getBluePrint().getBlockInfoAsMap().containsKey(localPos))) {
                return false;
            }
            final BlockPos world = this.handler == null ? localPos : this.handler.getProgressPosInWorld(localPos);
            // A null world position counts as outside, and the band is inclusive at both ends.
            return world != null && world.m_123342_() >= this.minY && world.m_123342_() <= this.maxY;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    private void resetForRegionalRescan() {
        // hasEntities and isRemoving here are the inherited versions, which includeEntities and
        // setRemoving update along with the delegate.
        final boolean keepEntities = this.entitiesRequested || hasEntities();
        final boolean keepRemoving = this.removingRequested || isRemoving();
        this.delegate.reset();
        super.reset();
        this.entitiesRequested = false;
        this.removingRequested = false;
        // The captured modes are reapplied after both iterators reset, so the rescan keeps
        // including entities or removing as before.
        if (keepEntities) {
            includeEntities();
        }
        if (keepRemoving) {
            setRemoving();
        }
        syncProgress();
    }

    private boolean outsideRegion(
            final BlueprintPositionInfo info,
            final BlockPos worldPos,
            final IStructureHandler handler) {
        return worldPos == null || worldPos.m_123342_() < this.minY || worldPos.m_123342_() > this.maxY;
    }

    private Result sync(final Result result) {
        syncProgress();
        final BlockPos current = this.delegate.getProgressPos();
        // Only a result other than AT_END that left the delegate outside the band is remembered;
        // AT_END or an in-band stop clears it.
        this.lastProducedOutsideProgress = result != Result.AT_END && !isProgressInsideRegion(current)
                ? current
                : null;
        return result;
    }

    private void syncProgress() {
        final BlockPos current = this.delegate.getProgressPos();
        final BlockPos previous = this.delegate.getPrevProgressPos();
        this.progressPos.m_122190_(current == null ? NULL_POS : current);
        this.prevProgressPos.m_122190_(previous == null ? NULL_POS : previous);
    }

    static AbstractBlueprintIterator nativeIterator(
            final IStructureHandler handler,
            final String iteratorType) {
        // A null type builds the placer with its default iterator; otherwise the named type is
        // passed to it.
        return (iteratorType == null ? new StructurePlacer(handler) : new StructurePlacer(handler, iteratorType))
                .getIterator();
    }
}
