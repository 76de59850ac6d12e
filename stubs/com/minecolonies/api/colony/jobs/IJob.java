package com.minecolonies.api.colony.jobs;

import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractAISkeleton;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;

/** Stand-in for MineColonies' builder job: makes its worker AI when first asked, and forgets it when the server stops. */
public class IJob {
    private final AbstractBuildingStructureBuilder building;
    private AbstractAISkeleton workerAI;

    public IJob(final AbstractBuildingStructureBuilder building) {
        this.building = building;
    }

    public AbstractAISkeleton getWorkerAI() {
        if (this.workerAI == null) {
            this.workerAI = new EntityAIStructureBuilder(this.building);
        }
        return this.workerAI;
    }

    public void unload() {
        this.workerAI = null;
    }
}
