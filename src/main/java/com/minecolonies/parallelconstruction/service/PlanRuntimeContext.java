/*
 * Bundles a saved construction plan with the colony and server level it runs in, and indexes the
 * plan's regions by builder position for lookup. The dimension key is read from the level once, at
 * construction.
 */
package com.minecolonies.parallelconstruction.service;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PlanRuntimeContext {
    private final ParallelConstructionSavedData.Plan plan;
    private final IColony colony;
    private final ServerLevel level;
    private final ResourceKey<Level> dimension;
    /**
     * Keyed by each region's builderPos; if two regions share one, the later one in plan.regions
     * wins.
     */
    private final Map<Long, ParallelConstructionSavedData.Region> regionsByBuilder = new HashMap<>();

    public PlanRuntimeContext(
            final ParallelConstructionSavedData.Plan plan,
            final IColony colony,
            final ServerLevel level) {
        this.plan = plan;
        this.colony = colony;
        this.level = level;
        this.dimension = level.m_46472_();
        rebuildRegionMap();
    }

    public ParallelConstructionSavedData.Plan plan() {
        return plan;
    }

    public IColony colony() {
        return colony;
    }

    public ServerLevel level() {
        return level;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Matches on colony ID and dimension key rather than on object identity.
     */
    public boolean belongsTo(final IColony candidate, final ServerLevel candidateLevel) {
        return colony.getID() == candidate.getID() && dimension.equals(candidateLevel.m_46472_());
    }

    /**
     * Must be called again after plan.regions changes, since this map is filled only here and from
     * the constructor.
     */
    public void rebuildRegionMap() {
        regionsByBuilder.clear();
        for (final ParallelConstructionSavedData.Region region : plan.regions) {
            regionsByBuilder.put(region.builderPos, region);
        }
    }

    @Nullable
    public ParallelConstructionSavedData.Region regionFor(final long builderPosition) {
        return regionsByBuilder.get(builderPosition);
    }
}
