/*
 * Tests three pieces without the host. partition splits a Y range into one contiguous range per
 * builder by layer weight, ParallelScanBudget limits scan steps per participant and per tick, and
 * the band iterators restrict a blueprint walk to a band and pause it when the budget runs out.
 * The handler anchors a 2 × 4 × 1 stone blueprint at Y 10, so world Y 10..11 is local Y 0..1.
 */
package com.minecolonies.parallelconstruction.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.AbstractBlueprintIterator.Result;
import com.ldtteam.structurize.placement.BlueprintIteratorDefault;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules the bands rest on, apart from the host: partition, scan budget and band iterators. */
class ParallelConstructionRulesTest {
    private final IStructureHandler handler = new IStructureHandler(new Level(Level.OVERWORLD), new BlockPos(0, 10, 0),
        new Blueprint(new BlockPos(2, 4, 1), new BlockState("stone")));

    @Test
    void partitionGivesContiguousBalancedBands() {
        // Weights 10, 10, 10 and 30 total 60; builder 1 takes Y 0..2 for a weight of 30, and
        // builder 2 takes Y 3 alone for 30.
        final List<RegionWorkloadBalancer.Range> ranges = RegionWorkloadBalancer.partition(0, 3, List.of(1L, 2L), Map.of(0, 10L, 1, 10L, 2, 10L, 3, 30L))
            .ranges();
        assertEquals(List.of(new RegionWorkloadBalancer.Range(1L, 0, 2, 30L), new RegionWorkloadBalancer.Range(2L, 3, 3, 30L)), ranges);
        // Three builders but only two layers: there are just two ranges, starting at Y 0 and Y 1,
        // so a builder can get none.
        assertEquals(List.of(0, 1), RegionWorkloadBalancer.partition(0, 1, List.of(1L, 2L, 3L), Map.of()).ranges().stream()
            .map(RegionWorkloadBalancer.Range::minY).toList());
        // Rejected: minY above maxY, no builders, or a negative weight.
        assertThrows(IllegalArgumentException.class, () -> RegionWorkloadBalancer.partition(1, 0, List.of(1L), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> RegionWorkloadBalancer.partition(0, 1, List.of(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> RegionWorkloadBalancer.partition(0, 1, List.of(1L), Map.of(0, -1L)));
    }

    @Test
    void budgetCapsParticipantsAndTickAndRotatesTheRemainder() {
        final ParallelScanBudget budget = new ParallelScanBudget();
        budget.register("a");
        budget.register("b");
        // The per-participant cap of 2 binds first, so each gets 2 of the global 100.
        assertEquals(List.of(2, 2), consumed(budget, 0, 2, 100));
        // A global 5 over two participants gives 2 each plus one left over; at tick 2 it goes to a
        // and at tick 3 to b, although a always draws first.
        assertEquals(List.of(3, 2), consumed(budget, 2, 10, 5));
        assertEquals(List.of(2, 3), consumed(budget, 3, 10, 5));
    }

    private static List<Integer> consumed(final ParallelScanBudget budget, final long tick, final int perParticipant, final int global) {
        final List<Integer> counts = new ArrayList<>();
        for (final String participant : List.of("a", "b")) {
            int count = 0;
            // Draws until refused, so each count is what that participant could still take at this
            // tick after the ones before it.
            while (budget.tryConsume(participant, tick, perParticipant, global)) {
                count++;
            }
            counts.add(count);
        }
        return counts;
    }

    @Test
    void bandIteratorsYieldOnlyTheirBandAndResumeAfterTheBudget() {
        final int[] tokens = {1};
        // Returns true while the count was positive before the decrement; both iterators share it,
        // so the tokens are reset at the start of each pass.
        final BooleanSupplier budget = () -> tokens[0]-- > 0;
        final Region band = new Region(1L, 10, 11, false, false);
        // The band given as bounds 10..11 or as a Region must behave alike.
        for (final AbstractBlueprintIterator iterator : List.of(
            new BudgetedBlueprintIterator(this.handler, new BlueprintIteratorDefault(this.handler), budget, 10, 11, false),
            new RegionFilteringBlueprintIterator(this.handler, new BudgetedBlueprintIterator(this.handler, new BlueprintIteratorDefault(this.handler), budget), band))) {
            tokens[0] = 1;
            // With one token the first step succeeds and the next hits the budget, reporting
            // CONFIG_LIMIT.
            assertEquals(Result.NEW_BLOCK, iterator.increment());
            assertEquals(Result.CONFIG_LIMIT, iterator.increment());
            tokens[0] = 100;
            final List<BlockPos> yielded = new ArrayList<>();
            while (iterator.increment() == Result.NEW_BLOCK) {
                yielded.add(iterator.getProgressPos());
            }
            // The walk resumes at (1,0,0), right after the (0,0,0) taken before the limit, so the
            // refused step did not move progress; it stops after local Y 1, the top of the band.
            assertEquals(List.of(new BlockPos(1, 0, 0), new BlockPos(0, 1, 0), new BlockPos(1, 1, 0)), yielded);

            iterator.setProgressPos(new BlockPos(1, 3, 0));
            // Local Y 3 is world Y 13, outside 10..11.
            assertEquals(AbstractBlueprintIterator.NULL_POS, iterator.getProgressPos(), "a progress position outside the band is refused");
            // A position inside the band is kept, and the next step follows on from it.
            iterator.setProgressPos(new BlockPos(1, 0, 0));
            iterator.increment();
            assertEquals(new BlockPos(0, 1, 0), iterator.getProgressPos());
        }
    }
}
