/*
 * Holds a build order's blueprint, location, id, claiming hut and requested flag.
 */
package com.minecolonies.api.colony.workorders;

import com.ldtteam.structurize.blueprints.v1.Blueprint;

import net.minecraft.core.BlockPos;

/** Stand-in for MineColonies' IBuilderWorkOrder: a build order for a blueprint at a location, unrotated and unmirrored. */
public class IBuilderWorkOrder {
    private final String structurePack;
    private final String structurePath;
    private final BlockPos location;
    private final Blueprint blueprint;
    private int id;
    private BlockPos claimedBy;
    private boolean requested;

    public IBuilderWorkOrder(final String structurePack, final String structurePath, final BlockPos location, final Blueprint blueprint) {
        this.structurePack = structurePack;
        this.structurePath = structurePath;
        this.location = location;
        this.blueprint = blueprint;
    }

    public int getID() {
        return this.id;
    }

    void setID(final int id) {
        this.id = id;
    }

    public BlockPos getClaimedBy() {
        return this.claimedBy;
    }

    public void setClaimedBy(final BlockPos claimedBy) {
        this.claimedBy = claimedBy;
    }

    public boolean isRequested() {
        return this.requested;
    }

    public void setRequested(final boolean requested) {
        this.requested = requested;
    }

    public String getStructurePack() {
        return this.structurePack;
    }

    public String getStructurePath() {
        return this.structurePath;
    }

    public BlockPos getLocation() {
        return this.location;
    }

    /**
     * Always 0 and unmirrored here, whereas MineColonies keeps each order's placed rotation and
     * mirror.
     */
    public int getRotation() {
        return 0;
    }

    public boolean isMirrored() {
        return false;
    }

    public Blueprint getBlueprint() {
        return this.blueprint;
    }
}
