/*
 * Checks that a plan survives save and load unchanged, and that load keeps only well-formed plans,
 * in their stored order. The helper builds a plan from (builder, minY, maxY) triples, so each
 * broken case differs from a valid two-band plan in one value.
 */
package com.minecolonies.parallelconstruction.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Bounds;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Plan;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Region;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Status;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class ParallelConstructionSavedDataTest
{
    /** A plan over Y 0..9 with bands given as (builder, minY, maxY) triples. */
    private static Plan plan(final String key, final long primary, final int... bands)
    {
        final Plan plan = new Plan(key, 1, 7, "pack", "path", new BlockPos(0, 0, 0), 0, false, 1200, new Bounds(0, 3, 0, 9, 0, 3));
        plan.primaryBuilderPos = primary;
        for (int index = 0; index < bands.length; index += 3)
        {
            plan.regions.add(new Region(bands[index], bands[index + 1], bands[index + 2], false, false));
        }
        return plan;
    }

    @Test
    void planSurvivesSaveAndLoad()
    {
        // Builder 1 takes Y 0..4 and builder 2 takes Y 5..9, covering the range once; one band is
        // marked complete and the other as having its materials requested, so both flags must come
        // back.
        final Plan plan = plan("kept", 1, 1, 0, 4, 2, 5, 9);
        plan.status = Status.RUNNING;
        plan.regions.get(0).complete = true;
        plan.regions.get(1).materialsRequested = true;
        final ParallelConstructionSavedData data = new ParallelConstructionSavedData();
        data.put(plan);
        // Compares the tags the plan saves to, before and after passing through m_7176_ and load.
        assertEquals(plan.save(), ParallelConstructionSavedData.load(data.m_7176_(new CompoundTag())).get("kept").save());
    }

    @Test
    void brokenPlansAreDroppedAndTheOthersKept()
    {
        final ListTag plans = new ListTag();
        plans.add(plan("good", 1, 1, 0, 4, 2, 5, 9).save());
        // Each of these breaks one rule: a band past Y 9, Y 4 in two bands, Y 4 in none, Y 9 in
        // none, and a primary at 3 that builds no band.
        plans.add(plan("outside", 1, 1, 0, 4, 2, 5, 10).save());
        plans.add(plan("twice", 1, 1, 0, 4, 1, 5, 9).save());
        plans.add(plan("gap", 1, 1, 0, 3, 2, 5, 9).save());
        plans.add(plan("short", 1, 1, 0, 4, 2, 5, 8).save());
        plans.add(plan("primary", 3, 1, 0, 4, 2, 5, 9).save());
        final CompoundTag unknown = plan("unknown", 1, 1, 0, 9).save();
        // A status name that is no Status constant drops the plan.
        unknown.m_128359_("status", "LOST");
        plans.add(unknown);
        // Format 3 with primary 3 and a single band ending at Y 4 would fail the primary and
        // coverage rules, yet this plan is kept.
        final CompoundTag legacy = plan("legacy", 3, 1, 0, 4).save();
        legacy.m_128405_("regionFormatVersion", 3);
        plans.add(legacy);
        final CompoundTag root = new CompoundTag();
        root.m_128365_("plans", plans);
        assertEquals(List.of("good", "legacy"), ParallelConstructionSavedData.load(root).plans().stream().map(plan -> plan.key).toList());
    }
}
