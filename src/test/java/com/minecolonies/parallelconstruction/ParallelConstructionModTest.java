/*
 * Each JUnit case passes the binary name of one nested class to FMLLoader.run, and that class's
 * main holds the whole scenario, so any assertion failing there fails the case. The scenarios
 * drive an Example tick by tick through small static helpers. tickUntil advances until a condition
 * holds, plan and planIs read the first stored plan and its status, and finish waits for the order
 * and every plan to end before it checks the world and stops the server. The large cases expect
 * 1728 blocks over Y 64..75, in three bands of 576 blocks each.
 */
package com.minecolonies.parallelconstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractAISkeleton;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;
import com.minecolonies.parallelconstruction.config.ParallelConstructionConfig;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Plan;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Region;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Status;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import example.Example;

import java.io.StringWriter;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Each case runs inside the stand-in host, with the mod loaded and its mixins applied. */
class ParallelConstructionModTest
{
    @Test
    void modLoads() throws Throwable
    {
        // The $ joins outer and nested class in the binary name, which is the form that lookup of
        // a class by name expects.
        FMLLoader.run(getClass().getName() + "$ModLoads");
    }

    @Test
    void smallOrderIsBuiltNatively() throws Throwable
    {
        FMLLoader.run(getClass().getName() + "$SmallOrder");
    }

    @Test
    void largeOrderIsSplitIntoBands() throws Throwable
    {
        FMLLoader.run(getClass().getName() + "$LargeOrder");
    }

    @Test
    void cancelledPlansEnd() throws Throwable
    {
        FMLLoader.run(getClass().getName() + "$Cancelled");
    }

    @Test
    void stalledFinalizationIsRecoveredOnce() throws Throwable
    {
        FMLLoader.run(getClass().getName() + "$Stall");
    }

    @Test
    void plansSurviveRestart() throws Throwable
    {
        FMLLoader.run(getClass().getName() + "$Restart");
    }

    /**
     * The condition is checked before each tick, so nothing ticks if it already holds; after
     * 20,000 ticks without it the case fails instead of hanging.
     */
    static void tickUntil(final Example example, final BooleanSupplier done)
    {
        for (int tick = 0; !done.getAsBoolean(); tick++)
        {
            assertTrue(tick < 20_000, "gave up waiting");
            example.tick();
        }
    }

    static Plan plan(final Example example)
    {
        // The first plan the stored collection yields, or null when none is stored.
        return example.plans().plans().stream().findFirst().orElse(null);
    }

    static boolean planIs(final Example example, final Status status)
    {
        // A missing plan counts as being in no status, so this is safe to poll before the plan
        // exists and after it is removed.
        return plan(example) != null && plan(example).status == status;
    }

    static void finish(final Example example)
    {
        // Waits until the order is closed and every plan is gone, then checks the world against
        // the blueprint with worldMatches and stops the server.
        tickUntil(example, () -> !example.orderOpen() && example.plans().plans().isEmpty());
        assertTrue(example.worldMatches());
        example.server.stop();
    }

    public static final class ModLoads
    {
        public static void main(final String[] args) throws Exception
        {
            // A Set, so a mixin merged into several members or classes counts only once.
            final Set<String> applied = new HashSet<>();
            for (final Class<?> target : List.of(AbstractAISkeleton.class, AbstractBuildingStructureBuilder.class, AbstractEntityAIStructure.class,
                AbstractEntityAIStructureWithWorkOrder.class, EntityAIStructureBuilder.class))
            {
                // Mixin marks each merged method and constructor with MixinMerged, and its mixin()
                // names the mixin class.
                Stream.<Executable>concat(Stream.of(target.getDeclaredMethods()), Stream.of(target.getDeclaredConstructors()))
                    .filter(member -> member.isAnnotationPresent(MixinMerged.class))
                    .forEach(member -> applied.add(member.getAnnotation(MixinMerged.class).mixin()));
            }
            // Five distinct mixins across all five targets, not necessarily one per class; the
            // message lists the names found.
            assertEquals(5, applied.size(), applied.toString());

            // Takes the first config in the loading context, so the mod's server config has to be
            // the one registered first.
            final ModConfig config = ModLoadingContext.get().getConfigs().get(0);
            assertEquals(ModConfig.Type.SERVER, config.getType());
            assertEquals("parallel_construction-server.toml", config.getFileName());
            assertEquals(6, config.getSpec().getValues().size());

            // Reads the bus's listener list by reflection; each listener is cast to Method, and
            // one declared by ParallelConstructionService shows that the service's handlers are
            // subscribed.
            final Field listeners = IEventBus.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            assertTrue(((List<?>) listeners.get(MinecraftForge.EVENT_BUS)).stream()
                .anyMatch(listener -> ((Method) listener).getDeclaringClass() == ParallelConstructionService.class));
        }
    }

    public static final class SmallOrder
    {
        public static void main(final String[] args)
        {
            // Two huts and a smaller order: all 216 blocks come from the first hut and the second
            // places none, so this order is not split into bands.
            final Example example = new Example(2, 6);
            finish(example);
            assertEquals(216, example.huts.get(0).placed.size());
            assertTrue(example.huts.get(1).placed.isEmpty());
        }
    }

    public static final class LargeOrder
    {
        public static void main(final String[] args)
        {
            final Example example = new Example(3, 12);
            // Bands are only read once the plan is RUNNING.
            tickUntil(example, () -> planIs(example, Status.RUNNING));
            // List.copyOf copies the list only; the loop below reads complete from these Region
            // objects while the plan runs.
            final List<Region> bands = List.copyOf(plan(example).regions);
            assertEquals(3, bands.size());
            for (int index = 0; index < 3; index++)
            {
                // Contiguous bands: the first starts at Y 64 and each later one at the previous
                // maxY + 1; together with the check on the last maxY, they cover Y 64..75.
                assertEquals(index == 0 ? 64 : bands.get(index - 1).maxY + 1, bands.get(index).minY);
                // Band i belongs to hut i, and its builderPos is the hut position in the long form
                // that m_121878_ gives.
                assertEquals(example.huts.get(index).getID().m_121878_(), bands.get(index).builderPos);
            }
            assertEquals(75, bands.get(2).maxY);

            final AbstractBuildingStructureBuilder primary = example.huts.get(0);
            int held = -1;
            while (planIs(example, Status.RUNNING))
            {
                // Set only once, on the first tick where band 0 is complete; if band 0 never
                // completes while RUNNING, held stays -1 and the assertion after the loop fails.
                held = bands.get(0).complete && held < 0 ? primary.placed.size() : held;
                example.tick();
            }
            // Between finishing band 0 and the plan leaving RUNNING, the primary places nothing
            // more, so it takes no work from the other bands.
            assertEquals(held, primary.placed.size(), "the primary holds after its own band");
            // Leaving RUNNING has to mean FINALIZING, not removal of the plan.
            assertTrue(planIs(example, Status.FINALIZING));
            finish(example);

            final Set<BlockPos> requested = new HashSet<>();
            for (int index = 0; index < 3; index++)
            {
                final Region band = bands.get(index);
                final AbstractBuildingStructureBuilder hut = example.huts.get(index);
                // Each hut placed exactly 576 blocks, a third of 1728.
                assertEquals(576, hut.placed.size());
                // Every position a hut placed or requested lies inside its own band's Y range.
                assertTrue(Stream.concat(hut.placed.stream(), hut.requested.stream()).allMatch(pos -> pos.m_123342_() >= band.minY && pos.m_123342_() <= band.maxY));
                requested.addAll(hut.requested);
            }
            // There are 1728 distinct positions and 1728 requests in total, so every position was
            // requested and none of them twice.
            assertEquals(1728, requested.size());
            assertEquals(1728, example.huts.stream().mapToInt(hut -> hut.requested.size()).sum(), "each band's materials are requested once");
            // Three messages containing "started", one for each of the three bands and huts.
            assertEquals(3, example.colony.getMessagePlayerEntities().get(0).messages.stream().filter(text -> text.contains("started")).count());
        }
    }

    public static final class Cancelled
    {
        public static void main(final String[] args)
        {
            final Example cancelled = new Example(3, 12);
            // The order is removed once the third hut has placed more than 20 blocks, so all bands
            // are under way.
            tickUntil(cancelled, () -> cancelled.huts.get(2).placed.size() > 20);
            cancelled.colony.getWorkManager().removeWorkOrder(cancelled.order.getID());
            cancelled.tick();
            // One tick after the order is gone, its plan is gone too.
            assertTrue(cancelled.plans().plans().isEmpty());
            cancelled.tick();
            // The total is taken one tick later and must not grow while the server's m_129921_
            // counter runs past 100.
            final int placed = cancelled.huts.stream().mapToInt(hut -> hut.placed.size()).sum();
            tickUntil(cancelled, () -> cancelled.server.m_129921_() > 100);
            assertEquals(placed, cancelled.huts.stream().mapToInt(hut -> hut.placed.size()).sum());

            // Here the second hut drops its order instead; one tick later the plan is gone and the
            // third hut holds the order no longer, yet the order still completes.
            final Example helperLost = new Example(3, 12);
            tickUntil(helperLost, () -> helperLost.huts.get(2).placed.size() > 20);
            helperLost.huts.get(1).setWorkOrder(null);
            helperLost.tick();
            assertTrue(helperLost.plans().plans().isEmpty());
            assertFalse(helperLost.huts.get(2).hasWorkOrder());
            finish(helperLost);
            // Y above 67 lies outside the primary's band 64..67, so the primary built the other
            // bands itself after the plan ended.
            assertTrue(helperLost.huts.get(0).placed.stream().anyMatch(pos -> pos.m_123342_() > 67), "the primary finished the other bands");
        }
    }

    public static final class Stall
    {
        public static void main(final String[] args)
        {
            // Captures what the logger named "Parallel Construction" writes, so log lines can be
            // counted.
            final StringWriter log = new StringWriter();
            final Appender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "test", false, true);
            appender.start();
            ((LoggerContext) LogManager.getContext(false)).getConfiguration()
                .addLoggerAppender((org.apache.logging.log4j.core.Logger) LogManager.getLogger("Parallel Construction"), appender);

            final Example recovered = stall(true, false, log);
            // split with limit -1 keeps trailing empty parts, so parts minus one is the number of
            // matches; 1400 ticks at 20 per second is 70 seconds, and a 10-second interval gives 7
            // snapshots.
            assertEquals(7, log.toString().split("Finalizing .* iterator", -1).length - 1, "one snapshot each 200 ticks");
            // Passing the 60-second stall limit triggers the reset exactly once within the 70
            // seconds.
            assertEquals(1, log.toString().split("reset once", -1).length - 1);
            // Waking the primary lets finalization go on; the case then waits only for the order
            // to close, since the hole at Y 64 below the cursor is expected to stay.
            recovered.huts.get(0).getAllAssignedCitizen().get(0).asleep = false;
            tickUntil(recovered, () -> !recovered.orderOpen());
            assertEquals(BlockState.AIR, recovered.level.m_8055_(new BlockPos(0, 64, 0)), "resumed from its cursor, not from the start");
            // Y 74, above the cursor, was refilled.
            assertEquals(new BlockState("stone"), recovered.level.m_8055_(new BlockPos(0, 74, 0)));

            // Auto-reset off, then waiting for materials; each call clears the log before its 1400
            // ticks, so the check below sees only the last run, where no reset may happen.
            stall(false, false, log);
            stall(true, true, log);
            assertFalse(log.toString().contains("reset once"));
        }

        /** Lets a finalizing primary repair one block, then sleep for 1400 ticks with a hole below its cursor. */
        static Example stall(final boolean autoReset, final boolean waitingForMaterials, final StringWriter log)
        {
            final Example example = new Example(3, 12);
            // At 20 ticks a second, diagnostics come every 200 ticks and a stall is counted after
            // 1200 ticks, both inside the 1400 ticks below.
            ParallelConstructionConfig.FINAL_VERIFICATION_DIAGNOSTICS_INTERVAL_SECONDS.set(10);
            ParallelConstructionConfig.FINAL_VERIFICATION_STALL_SECONDS.set(60);
            ParallelConstructionConfig.FINAL_VERIFICATION_AUTO_RESET.set(autoReset);
            tickUntil(example, () -> planIs(example, Status.FINALIZING));
            // Two holes in the finished build, a low one at Y 65 and a high one at Y 74, made with
            // m_7731_ and flag 3.
            example.level.m_7731_(new BlockPos(0, 65, 0), BlockState.AIR, 3);
            example.level.m_7731_(new BlockPos(0, 74, 0), BlockState.AIR, 3);
            final AbstractBuildingStructureBuilder primary = example.huts.get(0);
            final int placed = primary.placed.size();
            // Waits until the primary repairs one block; the Y 64 hole made after this lies below
            // its cursor.
            tickUntil(example, () -> primary.placed.size() > placed);
            // A sleeping citizen's AI does not tick, so finalization makes no progress and the
            // stall time keeps growing.
            primary.getAllAssignedCitizen().get(0).asleep = true;
            example.level.m_7731_(new BlockPos(0, 64, 0), BlockState.AIR, 3);
            // When waitingForMaterials is true, the order is set as not requested, and the case
            // expects no auto-reset then.
            example.order.setRequested(!waitingForMaterials);
            // Drops everything logged so far, so only these 1400 ticks are counted.
            log.getBuffer().setLength(0);
            for (int tick = 0; tick < 1400; tick++)
            {
                example.tick();
            }
            return example;
        }
    }

    public static final class Restart
    {
        public static void main(final String[] args)
        {
            final Example restarted = new Example(3, 12);
            tickUntil(restarted, () -> restarted.huts.get(2).placed.size() > 100);
            // A restart in the middle of the bands; the order still completes with 1728 requests
            // in total, so the request state survived the restart.
            restarted.restart();
            finish(restarted);
            assertEquals(1728, restarted.huts.stream().mapToInt(hut -> hut.requested.size()).sum(), "no band's materials are requested twice");

            final Example old = new Example(3, 12);
            tickUntil(old, () -> old.huts.get(2).placed.size() > 100);
            final Plan plan = plan(old);
            // Rewrites the live plan as format 3 with the first two bands moved to Y 64..65 and
            // 66..71, each with its last flag set, and calls changed() before restarting.
            plan.regionFormatVersion = 3;
            plan.regions.set(0, new Region(plan.regions.get(0).builderPos, 64, 65, false, true));
            plan.regions.set(1, new Region(plan.regions.get(1).builderPos, 66, 71, false, true));
            old.plans().changed();
            old.restart();
            old.tick();
            // After one tick the plan is at format 4 and its bands end at 67, 71 and 75 again, so
            // the format-3 band edges were not kept.
            assertEquals(4, plan(old).regionFormatVersion);
            assertEquals(List.of(67, 71, 75), plan(old).regions.stream().map(region -> region.maxY).toList());
            finish(old);
        }
    }
}
