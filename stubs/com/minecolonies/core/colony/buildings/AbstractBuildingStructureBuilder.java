package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for MineColonies' builder hut: one builder, its order, progress and delivered materials, and what it requested and placed. */
public abstract class AbstractBuildingStructureBuilder implements IBuilding {
    private final IColony colony;
    private final BlockPos id;
    private final List<ICitizenData> citizens = new ArrayList<>();
    private final Map<BlockState, Integer> materials = new HashMap<>();
    public final List<BlockPos> requested = new ArrayList<>();
    public final List<BlockPos> placed = new ArrayList<>();
    private int workOrderId;
    private Tuple<BlockPos, String> progress;

    protected AbstractBuildingStructureBuilder(final IColony colony, final BlockPos id) {
        this.colony = colony;
        this.id = id;
        this.citizens.add(new ICitizenData(new IJob(this)));
    }

    public BlockPos getID() {
        return this.id;
    }

    public IColony getColony() {
        return this.colony;
    }

    public List<ICitizenData> getAllAssignedCitizen() {
        return this.citizens;
    }

    /** The order this hut works on; an order that is gone, or claimed by another hut, is dropped. */
    public IBuilderWorkOrder getWorkOrder() {
        final IBuilderWorkOrder workOrder = this.workOrderId == 0 ? null : this.colony.getWorkManager().getWorkOrder(this.workOrderId);
        if (workOrder == null || !this.id.equals(workOrder.getClaimedBy())) {
            this.workOrderId = 0;
            return null;
        }
        return workOrder;
    }

    public void setWorkOrder(final IBuilderWorkOrder workOrder) {
        this.workOrderId = workOrder == null ? 0 : workOrder.getID();
        this.progress = null;
    }

    public boolean hasWorkOrder() {
        return getWorkOrder() != null;
    }

    public Tuple<BlockPos, String> getProgress() {
        return this.progress;
    }

    public void setProgressPos(final BlockPos localPos, final String stage) {
        this.progress = localPos == null ? null : new Tuple<>(localPos, stage);
    }

    /** Requests the block for a world position; the colony delivers it at once. */
    public void requestMaterial(final BlockState block, final BlockPos worldPos) {
        this.requested.add(worldPos);
        this.materials.merge(block, 1, Integer::sum);
    }

    /** Takes one delivered block, if there is one. */
    public boolean takeMaterial(final BlockState block) {
        final int count = this.materials.getOrDefault(block, 0);
        this.materials.put(block, Math.max(0, count - 1));
        return count > 0;
    }

    /** Deliveries are made at once, so no request is ever open to cancel. */
    public void cancelAllRequestsOfCitizenOrBuilding(final ICitizenData citizen) {
    }
}
