/*
 * Wraps another blueprint iterator so that each step costs one scan token, and can optionally
 * limit steps to a world Y band. Every increment or decrement walks the delegate one position at a
 * time. It skips positions outside the band, positions for which the caller's predicate returns
 * true, and blocks whose world state already matches the blueprint. It stops when it finds a block
 * to work on or when the tokens run out. Progress and the entity and removal modes live in the
 * delegate, and this class copies the progress into its inherited fields after each move.
 */
package com.minecolonies.parallelconstruction.service;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.handlers.placement.IPlacementHandler;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.util.TriPredicate;

import org.jetbrains.annotations.Nullable;

public final class BudgetedBlueprintIterator extends AbstractBlueprintIterator {
    /**
     * Returns false for every position, so the no-argument increment and decrement skip nothing
     * except out-of-band positions and blocks that already match.
     */
    private static final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> ACCEPT_ALL =
            (info, worldPos, handler) -> false;

    private final IStructureHandler handler;
    private final AbstractBlueprintIterator delegate;
    /**
     * Polled once before each delegate step, so it decides how many positions a single call may
     * visit.
     */
    private final BooleanSupplier scanToken;
    /**
     * When minY is null no band applies; when set, positions whose world Y lies outside minY..maxY
     * inclusive are skipped.
     */
    private final Integer minY;
    private final Integer maxY;
    /**
     * When false, setProgressPos refuses a position outside the band and restarts the scan
     * instead.
     */
    private final boolean acceptExternalContinuation;
    /**
     * Records modes requested on this wrapper so that a restart can reapply them.
     */
    private boolean entitiesRequested;
    private boolean removingRequested;

    BudgetedBlueprintIterator(
            final IStructureHandler handler,
            final AbstractBlueprintIterator delegate,
            final BooleanSupplier scanToken) {
        // The short form has no band and accepts any external continuation.
        this(handler, delegate, scanToken, null, null, true);
    }

    BudgetedBlueprintIterator(
            final IStructureHandler handler,
            final AbstractBlueprintIterator delegate,
            final BooleanSupplier scanToken,
            @Nullable final Integer minY,
            @Nullable final Integer maxY,
            final boolean acceptExternalContinuation) {
        // The base class is sized from the delegate, and syncProgress then copies the delegate's
        // current position so both start in step.
        super(handler, delegate.getSize());
        this.handler = handler;
        this.delegate = delegate;
        this.scanToken = scanToken;
        this.minY = minY;
        this.maxY = maxY;
        this.acceptExternalContinuation = acceptExternalContinuation;
        this.syncProgress();
    }

    @Override
    public Result increment() {
        return this.increment(ACCEPT_ALL);
    }

    @Override
    public Result decrement() {
        return this.decrement(ACCEPT_ALL);
    }

    @Override
    public Result increment(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> predicate) {
        return iterate(predicate, true);
    }

    @Override
    public Result decrement(final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> predicate) {
        return iterate(predicate, false);
    }

    @Override
    public void setProgressPos(final BlockPos pos) {
        // Without a band isProgressInsideRegion returns true, so this rejection happens only when
        // a band is set and acceptExternalContinuation is false.
        if (!this.acceptExternalContinuation && !isProgressInsideRegion(pos)) {
            // Restarting instead of jumping keeps the scan from resuming at a position the band
            // does not cover, while the entity and removal modes survive the restart.
            resetDelegatePreservingModes();
            return;
        }
        this.delegate.setProgressPos(pos);
        this.syncProgress();
    }

    @Override
    public BlueprintPositionInfo getBluePrintPositionInfo(final BlockPos pos) {
        return this.delegate.getBluePrintPositionInfo(pos);
    }

    @Override
    public void includeEntities() {
        // The flag, the base class and the delegate all record the mode, so both iterators agree
        // and a restart can reapply it.
        this.entitiesRequested = true;
        super.includeEntities();
        this.delegate.includeEntities();
    }


    @Override
    public boolean hasEntities() {
        return this.delegate.hasEntities();
    }

    @Override
    public void setRemoving() {
        this.removingRequested = true;
        super.setRemoving();
        this.delegate.setRemoving();
    }

    @Override
    public boolean isRemoving() {
        return this.delegate.isRemoving();
    }

    @Override
    public void reset() {
        // A full reset also forgets the requested modes, unlike the internal restart that
        // setProgressPos uses.
        this.delegate.reset();
        super.reset();
        this.entitiesRequested = false;
        this.removingRequested = false;
        this.syncProgress();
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
    public BlockPos getSize() {
        return this.delegate.getSize();
    }

    private Result iterate(
            final TriPredicate<BlueprintPositionInfo, BlockPos, IStructureHandler> predicate,
            final boolean forward) {
        // Each step consumes one scan token; running out yields CONFIG_LIMIT so the caller resumes later.
        while (this.scanToken.getAsBoolean()) {
            // The delegate moves without a predicate, and all filtering happens in this loop, so
            // each visited position costs one token.
            final Result moved = forward ? this.delegate.increment() : this.delegate.decrement();
            // Syncing before any return lets callers that read progressPos see where the delegate
            // stopped.
            this.syncProgress();

            if (moved == Result.AT_END || moved == Result.CONFIG_LIMIT) {
                return moved;
            }

            // Delegate positions are blueprint-local; the handler maps them into the world, or
            // they are used as they are when there is no handler.
            final BlockPos localPos = this.delegate.getProgressPos();
            final BlockPos worldPos = this.handler == null ? localPos : this.handler.getProgressPosInWorld(localPos);
            final BlueprintPositionInfo info = this.delegate.getBluePrintPositionInfo(localPos);

            // A position is a candidate only if it lies inside the band and the predicate returns
            // false; any other position loops on to the next one.
            if (!outsideRegion(worldPos) && !predicate.test(info, worldPos, this.handler)) {
                // Blocks already matching the blueprint are reported as done and skipped.
                if (this.handler != null
                        && !this.delegate.isRemoving()
                        && IPlacementHandler.doesWorldStateMatchBlueprintState(info.getBlockInfo(), worldPos, this.handler)
                        && info.getEntities().length == 0) {
                    // Reports the local position as a success with an empty list, then moves on
                    // without returning, so each matching block still uses a token.
                    this.handler.triggerSuccess(localPos, Collections.emptyList(), false);
                    continue;
                }
                // NEW_BLOCK leaves the delegate positioned on the block to process.
                return Result.NEW_BLOCK;
            }
        }

        // Reached only when the token supplier returns false before a candidate is found.
        this.syncProgress();
        return Result.CONFIG_LIMIT;
    }

    private boolean outsideRegion(@Nullable final BlockPos worldPos) {
        // Example: with minY 64 and maxY 70, world Y 64 and 70 are inside and 71 is outside; once
        // a band exists, a null world position counts as outside.
        return this.minY != null
                && (worldPos == null || worldPos.m_123342_() < this.minY || worldPos.m_123342_() > this.maxY);
    }

    private boolean isProgressInsideRegion(@Nullable final BlockPos localPos) {
        // With no band, a null position or the NULL_POS marker, the position counts as inside and
        // is accepted.
        if (this.minY == null || localPos == null || localPos.equals(NULL_POS)) {
            return true;
        }

        final BlockPos size = getSize();
        // A position outside the blueprint's local bounds can never be inside the band.
        if (localPos.m_123341_() < 0
                || localPos.m_123342_() < 0
                || localPos.m_123343_() < 0
                || localPos.m_123341_() >= size.m_123341_()
                || localPos.m_123342_() >= size.m_123342_()
                || localPos.m_123343_() >= size.m_123343_()) {
            return false;
        }

        // A failure while mapping to world coordinates counts as outside, which leads to a
        // restart.
        try {
            final BlockPos worldPos = this.handler == null ? localPos : this.handler.getProgressPosInWorld(localPos);
            return !outsideRegion(worldPos);
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    private void resetDelegatePreservingModes() {
        // Modes are read from both the flags and the delegate before anything is reset, so they
        // can be reapplied afterwards.
        final boolean keepEntities = this.entitiesRequested || this.delegate.hasEntities();
        final boolean keepRemoving = this.removingRequested || this.delegate.isRemoving();
        this.delegate.reset();
        super.reset();
        // The flags are cleared so that includeEntities and setRemoving below set them again,
        // together with the base and the delegate.
        this.entitiesRequested = false;
        this.removingRequested = false;
        if (keepEntities) {
            includeEntities();
        }
        if (keepRemoving) {
            setRemoving();
        }
        this.syncProgress();
    }

    private void syncProgress() {
        final BlockPos current = this.delegate.getProgressPos();
        final BlockPos previous = this.delegate.getPrevProgressPos();
        // A null delegate position is stored as NULL_POS, because the inherited positions are
        // mutable and overwritten in place.
        this.progressPos.m_122190_(current == null ? NULL_POS : current);
        this.prevProgressPos.m_122190_(previous == null ? NULL_POS : previous);
    }
}
