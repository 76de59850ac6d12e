/*
 * Persists one coordination plan per parallel-construction order in world saved data, keyed by
 * plan key and kept in insertion order. Each Plan carries its structure placement, inclusive
 * Bounds and a list of Regions, each a contiguous Y band owned by one Builder position. Plans are
 * built at runtime with configureRegions or configureBalancedRegions, then stored through put;
 * in-place edits must be followed by changed() so the data is written. On load, plans with an
 * unrecognised status are skipped, and plans that fail bounds or region checks are logged and
 * dropped without touching anything else.
 */
package com.minecolonies.parallelconstruction.data;

import com.minecolonies.parallelconstruction.service.RegionWorkloadBalancer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Persistent coordination state that mirrors, but does not replace, native work order state.
 */
public final class ParallelConstructionSavedData extends SavedData
{
    /**
     * Name under which get looks up and creates this data; plans saved under another name would
     * not be read.
     */
    private static final String DATA_NAME = "parallel_construction_plans";
    private static final Logger LOGGER = LogManager.getLogger("Parallel Construction");

    /** Lifecycle owned by the parallel accelerator. */
    public enum Status
    {
        /**
         * Stored by name and read back with valueOf, so renaming a constant makes saved plans with
         * the old name be skipped on load; CACHE_BUILDING plans also skip region validation.
         */
        CACHE_BUILDING, PENDING, RUNNING, FINALIZING, PAUSED, CANCELLED, COMPLETE
    }

    /** Inclusive world-space bounds used for work, indexing and distance decisions. */
    public record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ)
    {
        public Bounds
        {
            // Equal min and max pass, so a one-block box is valid; an inverted axis throws, and
            // during load that exception drops the whole plan.
            if (minX > maxX || minY > maxY || minZ > maxZ)
            {
                throw new IllegalArgumentException("parallel plan bounds are inverted");
            }
        }

        /**
         * Keys written here must match those read by load below.
         */
        CompoundTag save()
        {
            final CompoundTag tag = new CompoundTag();
            tag.m_128405_("minX", minX);
            tag.m_128405_("maxX", maxX);
            tag.m_128405_("minY", minY);
            tag.m_128405_("maxY", maxY);
            tag.m_128405_("minZ", minZ);
            tag.m_128405_("maxZ", maxZ);
            return tag;
        }

        static Bounds load(final CompoundTag tag)
        {
            return new Bounds(
                tag.m_128451_("minX"),
                tag.m_128451_("maxX"),
                tag.m_128451_("minY"),
                tag.m_128451_("maxY"),
                tag.m_128451_("minZ"),
                tag.m_128451_("maxZ"));
        }
    }

    /** Vertical ownership range assigned to an active worker. */
    public static final class Region
    {
        /**
         * Packed long form of the owning Builder's position, the same form regionFor compares
         * against; it is the only Region field not fixed, so an owner can change while the band
         * stays.
         */
        public long builderPos;
        public final int minY;
        public final int maxY;
        public boolean complete;
        public boolean materialsRequested;

        public Region(final long builderPos, final int minY, final int maxY,
            final boolean complete, final boolean materialsRequested)
        {
            this.builderPos = builderPos;
            this.minY = minY;
            this.maxY = maxY;
            this.complete = complete;
            this.materialsRequested = materialsRequested;
        }

        CompoundTag save()
        {
            final CompoundTag tag = new CompoundTag();
            tag.m_128356_("builder", builderPos);
            tag.m_128405_("minY", minY);
            tag.m_128405_("maxY", maxY);
            tag.m_128379_("complete", complete);
            tag.m_128379_("materialsRequested", materialsRequested);
            return tag;
        }

        static Region load(final CompoundTag tag)
        {
            return new Region(
                tag.m_128454_("builder"),
                tag.m_128451_("minY"),
                tag.m_128451_("maxY"),
                tag.m_128471_("complete"),
                tag.m_128471_("materialsRequested"));
        }
    }

    /** Persistent state for a single parallel construction order. */
    public static final class Plan
    {
        /**
         * Map key in the saved data; put with an existing key replaces the earlier plan.
         */
        public final String key;
        public final int colonyId;
        public final int rootOrderId;
        public final String structurePack;
        public final String structurePath;
        public final BlockPos location;
        public final int rotation;
        public final boolean mirrored;
        public int actionableBlocks;
        public final Bounds bounds;
        public long primaryBuilderPos;
        /** Current assignment format. Persisted regions are validated only at this version. */
        public int regionFormatVersion = 4;
        public Status status = Status.PENDING;
        public final List<Region> regions = new ArrayList<>();
        /** True when the loaded NBT still carried an old cache compound. */
        public boolean legacyCachePresent;

        public Plan(final String key, final int colonyId, final int rootOrderId,
            final String structurePack, final String structurePath, final BlockPos location,
            final int rotation, final boolean mirrored, final int actionableBlocks, final Bounds bounds)
        {
            this.key = key;
            this.colonyId = colonyId;
            this.rootOrderId = rootOrderId;
            this.structurePack = structurePack;
            this.structurePath = structurePath;
            this.location = location;
            this.rotation = rotation;
            this.mirrored = mirrored;
            this.actionableBlocks = actionableBlocks;
            this.bounds = bounds;
        }

        /** True once every region is marked complete and at least one region exists. */
        public boolean allRegionsComplete()
        {
            return !regions.isEmpty() && regions.stream().allMatch(region -> region.complete);
        }

        /**
         * Clears any previous regions first, so calling it again reassigns every band from scratch
         * and resets completion and material flags.
         */
        public void configureRegions(final List<Long> assignedBuilders)
        {
            regions.clear();
            final long totalYRange = (long) bounds.maxY - bounds.minY + 1L;
            // Caps the band count at the number of Y layers so no band is empty; builders beyond
            // that count get no region, and an empty list leaves none.
            final int count = (int) Math.min(assignedBuilders.size(), totalYRange);
            if (count <= 0)
            {
                return;
            }

            // Split the Y range into equal contiguous bands, one per Builder.
            for (int index = 0; index < count; index++)
            {
                // Integer division spreads the remainder over the upper bands; for Y 0 to 9 with
                // three Builders this gives 0 to 2, 3 to 5 and 6 to 9, and the long product avoids
                // int overflow on tall bounds.
                final int minY = bounds.minY + (int) (totalYRange * index / count);
                final int maxY = bounds.minY + (int) (totalYRange * (index + 1) / count) - 1;
                regions.add(new Region(assignedBuilders.get(index), minY, maxY, false, false));
            }
        }

        /** Installs the bands produced by {@link com.minecolonies.parallelconstruction.service.RegionWorkloadBalancer}. */
        public void configureBalancedRegions(final List<RegionWorkloadBalancer.Range> ranges)
        {
            // Ranges are installed as given and in the given order; every region starts incomplete
            // with no material request.
            regions.clear();
            for (final var range : ranges)
            {
                regions.add(new Region(range.builderPos(), range.minY(), range.maxY(), false, false));
            }
        }

        /** Returns the region owned by the worker, or null if it owns none. */
        public Region regionFor(final BlockPos builderPos)
        {
            // The first region with a matching packed position wins.
            return regions.stream().filter(region -> region.builderPos == builderPos.m_121878_()).findFirst().orElse(null);
        }

        /**
         * legacyCachePresent is not written, so once a plan is saved again it no longer carries
         * the old cache compound.
         */
        public CompoundTag save()
        {
            final CompoundTag tag = new CompoundTag();
            tag.m_128359_("key", key);
            tag.m_128405_("colony", colonyId);
            tag.m_128405_("rootOrder", rootOrderId);
            tag.m_128359_("pack", structurePack);
            tag.m_128359_("path", structurePath);
            tag.m_128356_("location", location.m_121878_());
            tag.m_128405_("rotation", rotation);
            tag.m_128379_("mirrored", mirrored);
            tag.m_128405_("actionableBlocks", actionableBlocks);
            tag.m_128365_("bounds", bounds.save());
            tag.m_128356_("primaryBuilder", primaryBuilderPos);
            tag.m_128405_("regionFormatVersion", regionFormatVersion);
            tag.m_128359_("status", status.name());

            final ListTag regionList = new ListTag();
            regions.forEach(region -> regionList.add(region.save()));
            tag.m_128365_("regions", regionList);
            return tag;
        }

        static Plan load(final CompoundTag tag)
        {
            final Status status;
            try
            {
                // A status name that matches no constant makes valueOf throw; the plan is then
                // returned as null and skipped without a log entry.
                status = Status.valueOf(tag.m_128461_("status"));
            }
            catch (final IllegalArgumentException ignored)
            {
                return null;
            }

            // Without a bounds compound the plan gets a one-block box at the origin, so any
            // validated regions would have to lie at Y 0.
            final Bounds bounds = tag.m_128441_("bounds")
                ? Bounds.load(tag.m_128469_("bounds")) : new Bounds(0, 0, 0, 0, 0, 0);
            final Plan plan = new Plan(
                tag.m_128461_("key"),
                tag.m_128451_("colony"),
                tag.m_128451_("rootOrder"),
                tag.m_128461_("pack"),
                tag.m_128461_("path"),
                BlockPos.m_122022_(tag.m_128454_("location")),
                tag.m_128451_("rotation"),
                tag.m_128471_("mirrored"),
                tag.m_128451_("actionableBlocks"),
                bounds);
            plan.primaryBuilderPos = tag.m_128454_("primaryBuilder");
            // A missing version reads as 0, which counts as legacy below, so those regions are
            // kept without validation.
            plan.regionFormatVersion = tag.m_128441_("regionFormatVersion")
                ? tag.m_128451_("regionFormatVersion") : 0;
            plan.status = status;
            // 10 is the NBT compound tag type.
            plan.legacyCachePresent = tag.m_128425_("cache", 10);

            final ListTag regionList = tag.m_128437_("regions", 10);
            for (int index = 0; index < regionList.size(); index++)
            {
                plan.regions.add(Region.load(regionList.m_128728_(index)));
            }
            // Regions are only checked for the current format; old-cache, older-version and
            // CACHE_BUILDING plans load their regions as stored.
            final boolean legacyFormat = plan.legacyCachePresent || plan.regionFormatVersion < 4
                || status == Status.CACHE_BUILDING;
            if (!legacyFormat)
            {
                // Failures throw IllegalArgumentException, which the outer load catches to discard
                // just this plan.
                plan.validateLoadedRegions();
            }
            return plan;
        }

        /** Validates the persisted regions against the plan bounds and primary Builder. */
        private void validateLoadedRegions()
        {
            // An empty region list passes without any further checks.
            if (regions.isEmpty())
            {
                return;
            }
            final long totalHeight = (long) bounds.maxY - bounds.minY + 1L;
            if (totalHeight <= 0L)
            {
                throw new IllegalArgumentException("parallel plan bounds height is invalid");
            }

            final Set<Long> builders = new HashSet<>();
            final List<Region> orderedRegions = new ArrayList<>(regions);
            // Sorting a copy by minY lets the walk check continuity without reordering the live
            // list.
            orderedRegions.sort(Comparator.comparingInt(region -> region.minY));
            // Each region must start exactly where the previous ended plus one; for bounds Y 0 to
            // 9, bands 0 to 4 and 5 to 9 move nextY through 5 and 10, while a band starting at 6
            // after 0 to 4 fails.
            long nextY = bounds.minY;
            for (final Region region : orderedRegions)
            {
                if (region.minY > region.maxY
                    || region.minY < bounds.minY
                    || region.maxY > bounds.maxY)
                {
                    throw new IllegalArgumentException("parallel plan contains an out-of-bounds region");
                }
                if (!builders.add(region.builderPos))
                {
                    throw new IllegalArgumentException("parallel plan contains duplicate Builder positions");
                }
                if (region.minY != nextY)
                {
                    throw new IllegalArgumentException("parallel plan regions are not continuous from the lower bound");
                }
                // Widening to long keeps the step correct when maxY is Integer.MAX_VALUE.
                nextY = (long) region.maxY + 1L;
            }
            if (nextY != (long) bounds.maxY + 1L)
            {
                throw new IllegalArgumentException("parallel plan regions do not cover the complete Y bounds");
            }
            // The primary Builder must own one of the bands, so a plan whose primary has no region
            // is rejected.
            if (regions.stream().noneMatch(region -> region.builderPos == primaryBuilderPos))
            {
                throw new IllegalArgumentException("parallel plan primary Builder is not one of its persisted regions");
            }
        }
    }

    /**
     * Insertion order is kept, so plans are saved and iterated in the order they were first added.
     */
    private final Map<String, Plan> plans = new LinkedHashMap<>();

    public static ParallelConstructionSavedData get(@NotNull final MinecraftServer server)
    {
        // Passes load as the reader for existing data and the constructor as the factory for a
        // fresh, empty instance.
        return server.m_129783_().m_8895_().m_164861_(
            ParallelConstructionSavedData::load, ParallelConstructionSavedData::new, DATA_NAME);
    }

    public static ParallelConstructionSavedData load(final CompoundTag tag)
    {
        final ParallelConstructionSavedData data = new ParallelConstructionSavedData();
        // Type 10 limits the list to compound entries.
        final ListTag planList = tag.m_128437_("plans", 10);
        for (int index = 0; index < planList.size(); index++)
        {
            try
            {
                final Plan plan = Plan.load(planList.m_128728_(index));
                // A null plan means its status was unrecognised; it is left out without logging.
                if (plan != null)
                {
                    data.plans.put(plan.key, plan);
                }
            }
            catch (final IllegalArgumentException exception)
            {
                // Malformed entries are dropped; native work orders are left as they are.
                LOGGER.error("Discarding malformed parallel-construction SavedData entry; native work orders are unchanged.",
                    exception);
            }
        }
        return data;
    }

    public boolean contains(final String key)
    {
        return plans.containsKey(key);
    }

    public Plan get(final String key)
    {
        return plans.get(key);
    }

    public void put(final Plan plan)
    {
        plans.put(plan.key, plan);
        // Flags the data for saving; edits to a plan's fields do not change the map, so they rely
        // on changed() instead.
        m_77762_();
    }

    public void remove(final String key)
    {
        // Removing an absent key leaves the data unflagged.
        if (plans.remove(key) != null)
        {
            m_77762_();
        }
    }

    public Collection<Plan> plans()
    {
        // Returns the live map view, so removing through it changes the stored plans without
        // flagging the data for saving.
        return plans.values();
    }

    /** Marks nested plan data dirty after an in-place state change. */
    public void changed()
    {
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag)
    {
        // Rebuilds the whole plans list on every save from the current map contents.
        final ListTag planList = new ListTag();
        plans.values().forEach(plan -> planList.add(plan.save()));
        tag.m_128365_("plans", planList);
        return tag;
    }
}
