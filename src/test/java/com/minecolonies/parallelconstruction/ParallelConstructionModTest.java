package com.minecolonies.parallelconstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractAISkeleton;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Plan;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Region;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Status;
import com.minecolonies.parallelconstruction.service.ParallelConstructionService;

import example.Example;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Runs each case inside the stand-in host, with the mod loaded and its mixins applied. */
class ParallelConstructionModTest {
    @Test
    void modLoads() throws Throwable {
        FMLLoader.run(getClass().getName() + "$ModLoads");
    }

    @Test
    void smallOrderIsBuiltNatively() throws Throwable {
        FMLLoader.run(getClass().getName() + "$SmallOrder");
    }

    @Test
    void largeOrderIsSplitIntoBands() throws Throwable {
        FMLLoader.run(getClass().getName() + "$LargeOrder");
    }

    @Test
    void cancelledPlansEnd() throws Throwable {
        FMLLoader.run(getClass().getName() + "$Cancelled");
    }

    static void tickUntil(final Example example, final BooleanSupplier done) {
        for (int tick = 0; !done.getAsBoolean(); tick++) {
            assertTrue(tick < 20_000, "gave up waiting");
            example.tick();
        }
    }

    static Plan plan(final Example example) {
        return example.plans().plans().stream().findFirst().orElse(null);
    }

    static boolean planIs(final Example example, final Status status) {
        return plan(example) != null && plan(example).status == status;
    }

    public static final class ModLoads {
        public static void main(final String[] args) throws Exception {
            final Set<String> applied = new HashSet<>();
            for (final Class<?> target : List.of(AbstractAISkeleton.class, AbstractBuildingStructureBuilder.class, AbstractEntityAIStructure.class,
                AbstractEntityAIStructureWithWorkOrder.class, EntityAIStructureBuilder.class)) {
                Stream.concat(Arrays.stream(target.getDeclaredMethods()), Arrays.stream(target.getDeclaredConstructors()))
                    .map(method -> method.getAnnotation(MixinMerged.class)).filter(merged -> merged != null)
                    .forEach(merged -> applied.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1)));
            }
            assertEquals(Set.of("AbstractAISkeletonMixin", "AbstractBuildingStructureBuilderMixin", "AbstractEntityAIStructureMixin",
                "AbstractEntityAIStructureWithWorkOrderMixin", "EntityAIStructureBuilderMixin"), applied);

            final ModConfig config = ModLoadingContext.get().getConfigs().stream()
                .filter(candidate -> candidate.getType() == ModConfig.Type.SERVER).findFirst().orElseThrow();
            assertEquals("parallel_construction-server.toml", config.getFileName());
            assertEquals(Set.of("multiBuilderBlockThreshold", "scanBlocksPerParticipantPerTick", "scanGlobalBlocksPerTick",
                "finalVerificationDiagnosticsIntervalSeconds", "finalVerificationStallSeconds", "finalVerificationAutoReset"),
                config.getSpec().getValues().keySet().stream().map(path -> path.substring(path.indexOf('.') + 1)).collect(Collectors.toSet()));

            final Field listeners = IEventBus.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            assertTrue(((List<?>) listeners.get(MinecraftForge.EVENT_BUS)).stream()
                .anyMatch(listener -> ((Method) listener).getDeclaringClass() == ParallelConstructionService.class));
        }
    }

    public static final class SmallOrder {
        public static void main(final String[] args) {
            final Example example = new Example(2, 6);
            tickUntil(example, () -> !example.orderOpen());
            example.tick();
            assertTrue(example.worldMatches());
            assertTrue(example.plans().plans().isEmpty());
            assertEquals(216, example.huts.get(0).placed.size());
            assertTrue(example.huts.get(1).placed.isEmpty() && !example.huts.get(1).hasWorkOrder());
            example.server.stop();
        }
    }

    public static final class LargeOrder {
        public static void main(final String[] args) {
            final Example example = new Example(3, 12);
            tickUntil(example, () -> planIs(example, Status.RUNNING));
            final List<Region> bands = List.copyOf(plan(example).regions);
            assertEquals(3, bands.size());
            for (int index = 0; index < 3; index++) {
                assertEquals(index == 0 ? 64 : bands.get(index - 1).maxY + 1, bands.get(index).minY);
                assertEquals(example.huts.get(index).getID().m_121878_(), bands.get(index).builderPos);
            }
            assertEquals(75, bands.get(2).maxY);

            final AbstractBuildingStructureBuilder primary = example.huts.get(0);
            int held = -1;
            while (planIs(example, Status.RUNNING)) {
                if (bands.get(0).complete && held < 0) {
                    held = primary.placed.size();
                }
                example.tick();
            }
            assertEquals(held, primary.placed.size(), "the primary holds after its own band");
            assertTrue(planIs(example, Status.FINALIZING));
            tickUntil(example, () -> !example.orderOpen() && example.plans().plans().isEmpty());

            final Set<BlockPos> requested = new HashSet<>();
            for (int index = 0; index < 3; index++) {
                final Region band = bands.get(index);
                final AbstractBuildingStructureBuilder hut = example.huts.get(index);
                assertEquals(576, hut.placed.size());
                assertTrue(Stream.concat(hut.placed.stream(), hut.requested.stream()).allMatch(pos -> pos.m_123342_() >= band.minY && pos.m_123342_() <= band.maxY));
                requested.addAll(hut.requested);
                assertFalse(hut.hasWorkOrder());
            }
            assertEquals(1728, requested.size());
            assertEquals(1728, example.huts.stream().mapToInt(hut -> hut.requested.size()).sum(), "each band's materials requested once");
            assertEquals(3, example.colony.getMessagePlayerEntities().get(0).messages.stream().filter(text -> text.contains("started")).count());
            assertTrue(example.worldMatches());
            example.server.stop();
        }
    }

    public static final class Cancelled {
        public static void main(final String[] args) {
            final Example cancelled = new Example(3, 12);
            tickUntil(cancelled, () -> planIs(cancelled, Status.RUNNING) && cancelled.huts.get(2).placed.size() > 20);
            cancelled.colony.getWorkManager().removeWorkOrder(cancelled.order.getID());
            cancelled.tick();
            assertTrue(cancelled.plans().plans().isEmpty());
            final int placed = cancelled.huts.stream().mapToInt(hut -> hut.placed.size()).sum();
            for (int tick = 0; tick < 50; tick++) {
                cancelled.tick();
            }
            assertEquals(placed, cancelled.huts.stream().mapToInt(hut -> hut.placed.size()).sum());
            cancelled.server.stop();

            final Example helperLost = new Example(3, 12);
            tickUntil(helperLost, () -> planIs(helperLost, Status.RUNNING) && helperLost.huts.get(2).placed.size() > 20);
            helperLost.huts.get(1).setWorkOrder(null);
            helperLost.tick();
            assertTrue(helperLost.plans().plans().isEmpty());
            assertFalse(helperLost.huts.get(2).hasWorkOrder());
            tickUntil(helperLost, () -> !helperLost.orderOpen());
            assertTrue(helperLost.worldMatches());
            assertTrue(helperLost.huts.get(0).placed.stream().anyMatch(pos -> pos.m_123342_() > 67), "the primary finished the other bands");
            helperLost.server.stop();
        }
    }
}
