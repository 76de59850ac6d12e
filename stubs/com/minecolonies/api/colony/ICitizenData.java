package com.minecolonies.api.colony;

import com.minecolonies.api.colony.jobs.IJob;

/** Stand-in for MineColonies' ICitizenData: a worker with its job; a sleeping citizen's AI does not tick. */
public class ICitizenData {
    private final IJob job;
    public boolean asleep;

    public ICitizenData(final IJob job) {
        this.job = job;
    }

    public IJob getJob() {
        return this.job;
    }
}
