/*
 * Each server tick first advances budgeted workload scans of large build orders, then moves every
 * saved plan through PENDING, RUNNING, FINALIZING and an ending status. A scan is queued the first
 * time a hut asks createStructureIterator for an order that has no plan. When the scan ends, the
 * order is either marked native or gets a saved Plan, a runtime context and a block count per
 * world Y. Starting a plan gives each idle, staffed Builder hut a Y band and the same order. While
 * the plan is RUNNING, the mixin hooks read each hut's band through band(). The static maps hold
 * runtime state keyed by plan key and are cleared when the server stops, while the plans
 * themselves stay in the saved data.
 */
package com.minecolonies.parallelconstruction.service;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.parallelconstruction.config.ParallelConstructionConfig;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Plan;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Region;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinates parallel construction: it scans the workload of a build order, plans its Y bands, and answers the
 * hooks that the mixins place in MineColonies. An order without a plan keeps MineColonies' own behaviour.
 */
public final class ParallelConstructionService {
    private static final Logger LOGGER = LogManager.getLogger("Parallel Construction");
    /**
     * Shared answer for every case that leaves MineColonies' own iterator in place.
     */
    private static final IteratorSelection NATIVE = new IteratorSelection(null, "native");
    /**
     * Per-tick scan allowance shared by the scan and builder iterators; each token draws on it
     * under a per-participant limit and a global limit.
     */
    private static final ParallelScanBudget BUDGET = new ParallelScanBudget();
    /**
     * Running workload scans keyed by plan key; onServerTick drops a scan once advance reports
     * that it has finished.
     */
    private static final Map<String, WorkloadScan> SCANS = new HashMap<>();
    /**
     * Block counts per world Y from a finished scan, kept only until start partitions the bands; a
     * plan rebuilt by restore has no entry here, so start falls back to configureRegions.
     */
    private static final Map<String, Map<Integer, Long>> WORKLOADS = new HashMap<>();
    /**
     * Runtime context per live plan key; after a restart, restore fills it again lazily from the
     * saved data.
     */
    private static final Map<String, PlanRuntimeContext> CONTEXTS = new HashMap<>();
    /**
     * Plan keys that must stay native and are never scanned again: set when a scan finds the order
     * too small or reassigned, and when a running plan is cancelled.
     */
    private static final Set<String> NATIVE_ORDERS = new HashSet<>();
    /**
     * Participant keys whose next start message is swallowed; the service adds one whenever it
     * resets a primary's AI, and consumeSuppressedStartMessage removes each entry once.
     */
    private static final Set<String> SUPPRESSED_START_MESSAGES = new HashSet<>();
    /**
     * Last iterator kind and tick reported per hut object; it is read only by the finalization
     * diagnostics.
     */
    private static final Map<AbstractBuildingStructureBuilder, Activation> ACTIVATIONS = new HashMap<>();
    private static final Map<String, Diagnostics> DIAGNOSTICS = new HashMap<>();
    /**
     * Captured at the start of each tick; while it is null, createStructureIterator answers native
     * and every token refuses budget.
     */
    private static MinecraftServer server;

    private ParallelConstructionService() {
    }

    /** The iterator handed to MineColonies; a null iterator keeps MineColonies' own. */
    public record IteratorSelection(@Nullable AbstractBlueprintIterator iterator, String kind) {
    }

    /**
     * Kind as the caller passed it, plus the server tick it was recorded at (0 before the first
     * tick).
     */
    record Activation(String kind, long tick) {
    }

    /**
     * Stall tracking for one finalizing plan: the last cursor text seen, the tick it last changed,
     * the tick of the last snapshot, and whether the single allowed reset has been used.
     */
    private static final class Diagnostics {
        private String progress;
        private long lastMove;
        private long lastSnapshot;
        private boolean recovered;

        private Diagnostics(final long tick) {
            this.lastMove = tick;
            this.lastSnapshot = tick;
        }
    }

    /**
     * Counts an order's actionable blocks per world Y by walking the native iterator under its own
     * budget participant, key plus "|scan", so a large blueprint is counted over several ticks.
     */
    private static final class WorkloadScan {
        private final String key;
        private final AbstractBuildingStructureBuilder primary;
        private final IBuilderWorkOrder workOrder;
        private final IStructureHandler handler;
        private final BudgetedBlueprintIterator iterator;
        private final Map<Integer, Long> workloadByY = new HashMap<>();
        /**
         * Number of NEW_BLOCK results; advance compares it with the block threshold.
         */
        private int actionableBlocks;

        private WorkloadScan(final String key, final AbstractBuildingStructureBuilder primary, final IBuilderWorkOrder workOrder,
                final IStructureHandler handler, final String iteratorType) {
            this.key = key;
            this.primary = primary;
            this.workOrder = workOrder;
            this.handler = handler;
            this.iterator = new BudgetedBlueprintIterator(handler, RegionFilteringBlueprintIterator.nativeIterator(handler, iteratorType),
                    token(key + "|scan"));
        }
    }

    /**
     * Runs only in the START phase, so scans and plan updates happen once per tick. Scans run
     * first, so a plan created by a finishing scan is updated in that same tick.
     */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        server = event.getServer();
        final ParallelConstructionSavedData data = ParallelConstructionSavedData.get(server);
        // removeIf drops each scan whose advance returned true, meaning its iterator stopped for a
        // reason other than the budget.
        SCANS.values().removeIf(scan -> advance(scan, data));
        // Iterates over a copy because end removes plans from the saved data during the loop.
        for (final Plan plan : List.copyOf(data.plans())) {
            update(plan, data);
        }
    }

    /**
     * Drops all runtime state; the saved plans are rebuilt by restore on the next server's ticks.
     */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        SCANS.clear();
        WORKLOADS.clear();
        CONTEXTS.clear();
        NATIVE_ORDERS.clear();
        SUPPRESSED_START_MESSAGES.clear();
        ACTIVATIONS.clear();
        DIAGNOSTICS.clear();
        BUDGET.clear();
        server = null;
    }

    /**
     * True only while the plan is RUNNING and the hut owns a band, the primary included.
     */
    public static boolean isParticipantOrder(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        return band(building, workOrderId) != null;
    }

    /**
     * True when the hut's band is complete while the plan is still RUNNING.
     */
    public static boolean isPrimaryRegionWaiting(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        final Region region = band(building, workOrderId);
        return region != null && region.complete;
    }

    /**
     * Skips positions outside the hut's inclusive Y band: for band 64..71, world Y 63 and 72 are
     * skipped but 64 and 71 are kept. Without a running band, nothing is skipped.
     */
    public static boolean shouldSkip(final AbstractBuildingStructureBuilder building, final int workOrderId, final BlockPos worldPos) {
        final Region region = band(building, workOrderId);
        return region != null && (worldPos.m_123342_() < region.minY || worldPos.m_123342_() > region.maxY);
    }

    /**
     * While a band exists, its own requested flag replaces the order-wide one; otherwise the
     * native value passes through unchanged.
     */
    public static boolean hasRequestedRegionalMaterials(final AbstractBuildingStructureBuilder building, final int workOrderId,
            final boolean nativeRequested) {
        final Region region = band(building, workOrderId);
        return region == null ? nativeRequested : region.materialsRequested;
    }

    /**
     * With a band, the flag goes to the band and the saved data is marked dirty; without one, it
     * falls back to the work order's own flag.
     */
    public static void setRegionalMaterialsRequested(final AbstractBuildingStructureBuilder building, final int workOrderId,
            final boolean requested, final IBuilderWorkOrder workOrder) {
        final Region region = band(building, workOrderId);
        if (region == null) {
            workOrder.setRequested(requested);
            return;
        }
        region.materialsRequested = requested;
        ParallelConstructionSavedData.get(server).changed();
    }

    public static void markRegionalMaterialsRequested(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        final Region region = band(building, workOrderId);
        if (region != null) {
            region.materialsRequested = true;
            ParallelConstructionSavedData.get(server).changed();
        }
    }

    /**
     * Returns true once per entry and removes it, so each reset swallows exactly one start
     * message.
     */
    public static boolean consumeSuppressedStartMessage(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        return SUPPRESSED_START_MESSAGES.remove(participant(planKey(building.getColony(), workOrderId), building.getID()));
    }

    public static void recordStructurePlacerActivation(final AbstractBuildingStructureBuilder building, final String kind) {
        ACTIVATIONS.put(building, new Activation(kind, server == null ? 0L : server.m_129921_()));
    }

    public static IteratorSelection createStructureIterator(final AbstractBuildingStructureBuilder building, final IStructureHandler handler) {
        return createStructureIterator(building, handler, null);
    }

    /**
     * Chooses the iterator a hut walks. An unplanned order queues a workload scan and stays
     * native. A running band gets a Y-bounded, budgeted iterator. During finalization, only the
     * primary gets a full budgeted iterator. Every other case stays native.
     */
    public static IteratorSelection createStructureIterator(final AbstractBuildingStructureBuilder building, final IStructureHandler handler,
            @Nullable final String iteratorType) {
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        if (workOrder == null || server == null) {
            return NATIVE;
        }
        final String key = planKey(building.getColony(), workOrder.getID());
        final PlanRuntimeContext context = context(building, workOrder.getID());
        if (context == null) {
            // At most one scan runs per order, and none for orders already judged native; the hut
            // that asks first becomes the scan's primary.
            if (!NATIVE_ORDERS.contains(key) && !SCANS.containsKey(key)) {
                SCANS.put(key, new WorkloadScan(key, building, workOrder, handler, iteratorType));
            }
            return NATIVE;
        }
        final Plan plan = context.plan();
        final Region region = band(building, workOrder.getID());
        final BooleanSupplier token = token(participant(key, building.getID()));
        if (region != null) {
            // Band iterators both limit Y and draw on this hut's own share of the budget.
            return new IteratorSelection(new BudgetedBlueprintIterator(handler, RegionFilteringBlueprintIterator.nativeIterator(handler, iteratorType), token,
                    region.minY, region.maxY, false), "regional");
        }
        // Only the primary runs the final pass over the whole structure; any other hut asking here
        // gets native.
        if (plan.status == Status.FINALIZING && plan.primaryBuilderPos == building.getID().m_121878_()) {
            return new IteratorSelection(new BudgetedBlueprintIterator(handler, RegionFilteringBlueprintIterator.nativeIterator(handler, iteratorType),
                    token), "finalization");
        }
        return NATIVE;
    }

    /**
     * Only huts with a running band get a filtered iterator, so resource requests cover just that
     * band; the filter wraps the budgeted native iterator.
     */
    public static IteratorSelection createResourceIterator(final AbstractBuildingStructureBuilder building, final IStructureHandler handler,
            final String iteratorType) {
        final IBuilderWorkOrder workOrder = building.getWorkOrder();
        final Region region = workOrder == null ? null : band(building, workOrder.getID());
        if (region == null) {
            return NATIVE;
        }
        final BooleanSupplier token = token(participant(planKey(building.getColony(), workOrder.getID()), building.getID()));
        return new IteratorSelection(new RegionFilteringBlueprintIterator(handler,
                new BudgetedBlueprintIterator(handler, RegionFilteringBlueprintIterator.nativeIterator(handler, iteratorType), token), region), "regional-resources");
    }

    /**
     * Marks the hut's band complete and returns true; returns false when no band is running, which
     * leaves MineColonies' own handling in place. Helpers give up the order and their budget
     * share, while the primary keeps its order for finalization.
     */
    public static boolean completeRegion(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        final PlanRuntimeContext context = context(building, workOrderId);
        final Region region = band(building, workOrderId);
        if (region == null) {
            return false;
        }
        region.complete = true;
        if (region.builderPos != context.plan().primaryBuilderPos) {
            building.setWorkOrder(null);
            BUDGET.unregister(participant(context.plan().key, building.getID()));
        }
        ParallelConstructionSavedData.get(server).changed();
        LOGGER.info("Builder at {} completed band {}..{} of {}", building.getID(), region.minY, region.maxY, context.plan().key);
        return true;
    }

    /**
     * Runs the scan until the budget stops it, which gives CONFIG_LIMIT and false so it resumes
     * next tick, or until the iterator stops for another reason. Each NEW_BLOCK adds one to its
     * world Y, so three blocks at Y 70 give {70=3}. At the end it returns true and either marks
     * the order native or creates the plan.
     */
    private static boolean advance(final WorkloadScan scan, final ParallelConstructionSavedData data) {
        AbstractBlueprintIterator.Result result;
        while ((result = scan.iterator.increment()) == AbstractBlueprintIterator.Result.NEW_BLOCK) {
            scan.workloadByY.merge(scan.handler.getProgressPosInWorld(scan.iterator.getProgressPos()).m_123342_(), 1L, Long::sum);
            scan.actionableBlocks++;
        }
        if (result == AbstractBlueprintIterator.Result.CONFIG_LIMIT) {
            return false;
        }
        BUDGET.unregister(scan.key + "|scan");
        final IColony colony = scan.primary.getColony();
        // An order the primary no longer holds, or one with fewer actionable blocks than the
        // configured threshold, stays native for good.
        if (scan.primary.getWorkOrder() != scan.workOrder
                || scan.actionableBlocks < ParallelConstructionConfig.MULTI_BUILDER_BLOCK_THRESHOLD.get()) {
            NATIVE_ORDERS.add(scan.key);
            return true;
        }
        final Plan plan = new Plan(scan.key, colony.getID(), scan.workOrder.getID(), scan.workOrder.getStructurePack(),
                scan.workOrder.getStructurePath(), scan.workOrder.getLocation(), scan.workOrder.getRotation(), scan.workOrder.isMirrored(),
                scan.actionableBlocks, bounds(scan.handler));
        // Builder positions in the plan are stored as packed longs and unpacked with
        // BlockPos.m_122022_.
        plan.primaryBuilderPos = scan.primary.getID().m_121878_();
        data.put(plan);
        // The context and workload are stored right away, so band() and start can use them without
        // waiting for restore.
        CONTEXTS.put(plan.key, new PlanRuntimeContext(plan, colony, (ServerLevel) colony.getWorld()));
        WORKLOADS.put(plan.key, scan.workloadByY);
        LOGGER.info("Parallel plan {} created for {} actionable blocks", plan.key, plan.actionableBlocks);
        return true;
    }

    /**
     * Advances a saved plan by one step per tick. It does nothing while restore finds no colony. A
     * missing root order or a terminal status ends the plan. PENDING tries to start. RUNNING
     * cancels when a helper with an unfinished band no longer carries the order, and moves to
     * FINALIZING once every band is complete. FINALIZING is watched by diagnose.
     */
    private static void update(final Plan plan, final ParallelConstructionSavedData data) {
        final PlanRuntimeContext context = CONTEXTS.containsKey(plan.key) ? CONTEXTS.get(plan.key) : restore(plan, data);
        if (context == null) {
            return;
        }
        final IBuilderWorkOrder workOrder = context.colony().getWorkManager().getWorkOrder(plan.rootOrderId);
        if (workOrder == null || plan.status == Status.COMPLETE || plan.status == Status.CANCELLED) {
            // An order that vanishes during FINALIZING counts as COMPLETE; one that vanishes in
            // any other status counts as CANCELLED.
            end(context, data, plan.status == Status.FINALIZING || plan.status == Status.COMPLETE ? Status.COMPLETE : Status.CANCELLED);
        } else if (plan.status == Status.PENDING) {
            start(context, workOrder, data);
        } else if (plan.status == Status.RUNNING && plan.regions.stream().anyMatch(region -> !region.complete
                && region.builderPos != plan.primaryBuilderPos && !carriesOrder(hut(context, region.builderPos), plan.rootOrderId))) {
            // The cancelled order is marked native so no new scan starts, and the primary is reset
            // to finish the whole order natively.
            end(context, data, Status.CANCELLED);
            NATIVE_ORDERS.add(plan.key);
            resetPrimary(context, IParallelConstructionStructureAI::parallelConstruction$resetForNativeFinalization);
        } else if (plan.status == Status.RUNNING && plan.allRegionsComplete()) {
            // The primary's AI is reset with the finalization variant, and its next start message
            // is suppressed.
            plan.status = Status.FINALIZING;
            data.changed();
            LOGGER.info("Parallel plan {} is finalizing", plan.key);
            resetPrimary(context, IParallelConstructionStructureAI::parallelConstruction$resetForNativeFinalization);
        } else if (plan.status == Status.FINALIZING) {
            diagnose(context, workOrder);
        }
    }

    /**
     * Looks for the plan's colony in each loaded level and accepts it only when the rebuilt key
     * matches, which checks the dimension. It returns null while the colony is absent, so update
     * retries on the next tick.
     */
    @Nullable
    private static PlanRuntimeContext restore(final Plan plan, final ParallelConstructionSavedData data) {
        for (final ServerLevel level : server.m_129785_()) {
            final IColony colony = IColonyManager.getInstance().getColonyByWorld(plan.colonyId, level);
            if (colony == null || !plan.key.equals(planKey(colony, plan.rootOrderId))) {
                continue;
            }
            // Plans saved in a format below 4, with a cached workload, or while still scanning
            // keep their builders but get new bands from configureRegions; the primary comes
            // first, and CACHE_BUILDING resumes as PENDING.
            if (plan.legacyCachePresent || plan.regionFormatVersion < 4 || plan.status == Status.CACHE_BUILDING) {
                final List<Long> builders = new ArrayList<>(List.of(plan.primaryBuilderPos));
                plan.regions.stream().map(region -> region.builderPos).filter(pos -> pos != plan.primaryBuilderPos).forEach(builders::add);
                plan.configureRegions(builders);
                plan.regionFormatVersion = 4;
                plan.legacyCachePresent = false;
                plan.status = plan.status == Status.CACHE_BUILDING ? Status.PENDING : plan.status;
                data.changed();
                LOGGER.info("Parallel plan {} of an old format got {} equal bands", plan.key, plan.regions.size());
            }
            final PlanRuntimeContext context = new PlanRuntimeContext(plan, colony, level);
            CONTEXTS.put(plan.key, context);
            return context;
        }
        return null;
    }

    /** Logs a rate-limited snapshot of a finalizing plan, and recovers its stalled primary once. */
    private static void diagnose(final PlanRuntimeContext context, final IBuilderWorkOrder workOrder) {
        final Plan plan = context.plan();
        final AbstractBuildingStructureBuilder primary = hut(context, plan.primaryBuilderPos);
        final IParallelConstructionStructureAI ai = primary == null ? null : ai(primary);
        if (ai == null) {
            return;
        }
        final long tick = server.m_129921_();
        // The entry is created on the first finalizing tick that finds an AI, so the stall timer
        // starts there.
        final Diagnostics diagnostics = DIAGNOSTICS.computeIfAbsent(plan.key, key -> new Diagnostics(tick));
        final Tuple<BlockPos, String> progress = primary.getProgress();
        final String position = progress == null ? "none" : progress.getA() + " stage " + progress.getB();
        // Any change of cursor position or stage text restarts the stall timer.
        if (!position.equals(diagnostics.progress)) {
            diagnostics.progress = position;
            diagnostics.lastMove = tick;
        }
        // Seconds are converted at 20 ticks each, so an interval of 30 seconds waits 600 ticks
        // between snapshots.
        if (tick - diagnostics.lastSnapshot >= ParallelConstructionConfig.FINAL_VERIFICATION_DIAGNOSTICS_INTERVAL_SECONDS.get() * 20L) {
            diagnostics.lastSnapshot = tick;
            final Activation activation = ACTIVATIONS.get(primary);
            final ParallelScanBudget.Snapshot budget = BUDGET.snapshot(participant(plan.key, primary.getID()), tick,
                    ParallelConstructionConfig.SCAN_BLOCKS_PER_PARTICIPANT_PER_TICK.get(), ParallelConstructionConfig.SCAN_GLOBAL_BLOCKS_PER_TICK.get());
            LOGGER.info("Finalizing {} (root order {}): iterator {}, cursor {} (local {}), scan budget {}/{} of {}/{} this tick", plan.key,
                    plan.rootOrderId, activation, progress == null ? null : ai.parallelConstruction$getProgressPosInWorld(progress.getA()), position,
                    budget.participantConsumed(), budget.participantQuota(), budget.globalConsumed(), budget.globalQuota());
        }
        // Recovery happens at most once per plan, only when enabled, only after the cursor has not
        // moved for the stall time, and only once materials count as requested. While finalizing,
        // band() is null, so the work order's own flag decides.
        if (!diagnostics.recovered && ParallelConstructionConfig.FINAL_VERIFICATION_AUTO_RESET.get()
                && tick - diagnostics.lastMove >= ParallelConstructionConfig.FINAL_VERIFICATION_STALL_SECONDS.get() * 20L
                && hasRequestedRegionalMaterials(primary, plan.rootOrderId, workOrder.isRequested())) {
            diagnostics.recovered = true;
            // The primary's next start message is swallowed after this reset.
            SUPPRESSED_START_MESSAGES.add(participant(plan.key, primary.getID()));
            ai.parallelConstruction$resetFinalizationRuntimePreservingProgress();
            LOGGER.warn("Finalizing {} stalled at {}: the primary Builder's AI was reset once, keeping its progress", plan.key, position);
        }
    }

    /**
     * Needs the primary plus at least one other staffed Builder hut without an order; with fewer,
     * the plan stays PENDING and start is retried next tick. The workload is taken out only after
     * that check, so a waiting plan keeps its scan counts.
     */
    private static void start(final PlanRuntimeContext context, final IBuilderWorkOrder workOrder, final ParallelConstructionSavedData data) {
        final Plan plan = context.plan();
        final List<Long> builders = new ArrayList<>(List.of(plan.primaryBuilderPos));
        for (final IBuilding building : context.colony().getServerBuildingManager().getBuildings().values()) {
            if (building instanceof AbstractBuildingStructureBuilder hut && hut.getID().m_121878_() != plan.primaryBuilderPos
                    && !hut.getAllAssignedCitizen().isEmpty() && !hut.hasWorkOrder()) {
                builders.add(hut.getID().m_121878_());
            }
        }
        if (builders.size() < 2) {
            return;
        }
        final Map<Integer, Long> workload = WORKLOADS.remove(plan.key);
        if (workload == null) {
            plan.configureRegions(builders);
        } else {
            // The builder list, primary first, is split over the plan's Y range according to the
            // scanned block counts.
            plan.configureBalancedRegions(RegionWorkloadBalancer.partition(plan.bounds.minY(), plan.bounds.maxY(), builders, workload).ranges());
        }
        plan.status = Status.RUNNING;
        // Refreshes the context's lookup once the bands have changed, since band() reads it
        // through regionFor.
        context.rebuildRegionMap();
        data.changed();
        for (final Region region : plan.regions) {
            LOGGER.info("Parallel plan {}: Builder at {} takes Y {}..{}", plan.key, BlockPos.m_122022_(region.builderPos), region.minY, region.maxY);
            if (region.builderPos != plan.primaryBuilderPos) {
                // Each helper receives the same order object that the primary holds.
                hut(context, region.builderPos).setWorkOrder(workOrder);
            }
        }
        // Resets the primary's AI with the regional variant and suppresses its next start message.
        resetPrimary(context, IParallelConstructionStructureAI::parallelConstruction$resetForRegionalResume);
    }

    /**
     * Frees helpers that still carry this order, then removes the plan from the saved data and
     * from every runtime map, including all budget participants of the key. Because the plan is
     * dropped, the status set here shows up only in the log.
     */
    private static void end(final PlanRuntimeContext context, final ParallelConstructionSavedData data, final Status status) {
        final Plan plan = context.plan();
        plan.status = status;
        for (final Region region : plan.regions) {
            final AbstractBuildingStructureBuilder hut = hut(context, region.builderPos);
            if (region.builderPos != plan.primaryBuilderPos && carriesOrder(hut, plan.rootOrderId)) {
                hut.setWorkOrder(null);
            }
        }
        data.remove(plan.key);
        CONTEXTS.remove(plan.key);
        WORKLOADS.remove(plan.key);
        DIAGNOSTICS.remove(plan.key);
        BUDGET.unregisterOrder(plan.key);
        LOGGER.info("Parallel plan {} ended as {}", plan.key, status);
    }

    /**
     * Does nothing when the primary hut is gone; otherwise the start message is suppressed even if
     * no AI is found.
     */
    private static void resetPrimary(final PlanRuntimeContext context, final Consumer<IParallelConstructionStructureAI> reset) {
        final AbstractBuildingStructureBuilder primary = hut(context, context.plan().primaryBuilderPos);
        if (primary == null) {
            return;
        }
        SUPPRESSED_START_MESSAGES.add(participant(context.plan().key, primary.getID()));
        final IParallelConstructionStructureAI ai = ai(primary);
        if (ai != null) {
            reset.accept(ai);
        }
    }

    /**
     * Returns the first assigned citizen's worker AI that implements the mixin interface, or null.
     */
    @Nullable
    private static IParallelConstructionStructureAI ai(final AbstractBuildingStructureBuilder hut) {
        for (final ICitizenData citizen : hut.getAllAssignedCitizen()) {
            if (citizen.getJob().getWorkerAI() instanceof IParallelConstructionStructureAI ai) {
                return ai;
            }
        }
        return null;
    }

    /**
     * Linear search by root order id and then by colony and level, because huts know only order
     * ids; the first match wins.
     */
    @Nullable
    private static PlanRuntimeContext context(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        final IColony colony = building.getColony();
        for (final PlanRuntimeContext context : CONTEXTS.values()) {
            if (context.plan().rootOrderId == workOrderId && context.belongsTo(colony, (ServerLevel) colony.getWorld())) {
                return context;
            }
        }
        return null;
    }

    /**
     * Null unless the plan is RUNNING, so PENDING and FINALIZING plans leave every band hook
     * native.
     */
    @Nullable
    private static Region band(final AbstractBuildingStructureBuilder building, final int workOrderId) {
        final PlanRuntimeContext context = context(building, workOrderId);
        return context == null || context.plan().status != Status.RUNNING ? null : context.regionFor(building.getID().m_121878_());
    }

    /**
     * Null when the position no longer holds a Builder hut.
     */
    @Nullable
    private static AbstractBuildingStructureBuilder hut(final PlanRuntimeContext context, final long builderPos) {
        return context.colony().getServerBuildingManager().getBuildings().get(BlockPos.m_122022_(builderPos))
                instanceof AbstractBuildingStructureBuilder hut ? hut : null;
    }

    /**
     * False for a null hut or a hut without the mixin interface.
     */
    private static boolean carriesOrder(@Nullable final AbstractBuildingStructureBuilder hut, final int workOrderId) {
        return hut instanceof IParallelConstructionStoredWorkOrder stored && stored.parallelConstruction$carriesOrder(workOrderId);
    }

    /**
     * Maps the blueprint's two opposite corners into the world and takes the min and max on each
     * axis, because rotation or mirroring can swap them. For example, a height of 10 with corners
     * at Y 64 and 73 gives minY 64 and maxY 73.
     */
    private static ParallelConstructionSavedData.Bounds bounds(final IStructureHandler handler) {
        final BlockPos size = handler.getBluePrint().getSize();
        final BlockPos first = handler.getProgressPosInWorld(BlockPos.ZERO);
        final BlockPos last = handler.getProgressPosInWorld(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1));
        return new ParallelConstructionSavedData.Bounds(Math.min(first.m_123341_(), last.m_123341_()), Math.max(first.m_123341_(), last.m_123341_()),
                Math.min(first.m_123342_(), last.m_123342_()), Math.max(first.m_123342_(), last.m_123342_()),
                Math.min(first.m_123343_(), last.m_123343_()), Math.max(first.m_123343_(), last.m_123343_()));
    }

    /**
     * Dimension id, colony id and order id joined by slashes, such as minecraft:overworld/1/42;
     * restore rebuilds this key to find the colony's level.
     */
    static String planKey(final IColony colony, final int workOrderId) {
        return colony.getDimension().m_135782_() + "/" + colony.getID() + "/" + workOrderId;
    }

    /**
     * Budget and message key for one hut in a plan: the plan key, a bar, and the packed hut
     * position.
     */
    private static String participant(final String planKey, final BlockPos builder) {
        return planKey + "|" + builder.m_121878_();
    }

    /**
     * Each call asks the shared budget for this participant at the current tick, under both
     * configured per-tick limits; it refuses while no server is known.
     */
    private static BooleanSupplier token(final String participant) {
        return () -> server != null && BUDGET.tryConsume(participant, server.m_129921_(),
                ParallelConstructionConfig.SCAN_BLOCKS_PER_PARTICIPANT_PER_TICK.get(), ParallelConstructionConfig.SCAN_GLOBAL_BLOCKS_PER_TICK.get());
    }
}
