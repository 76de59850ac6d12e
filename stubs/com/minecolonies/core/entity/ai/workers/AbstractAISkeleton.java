/*
 * One decide() per tick replaces MineColonies' registered AI targets here.
 */
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.api.entity.ai.ITickingStateAI;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;

/** Stand-in for MineColonies' AbstractAISkeleton: each tick decides the next state. */
public abstract class AbstractAISkeleton implements ITickingStateAI {
    private IAIState state = AIWorkerState.IDLE;

    @Override
    public IAIState getState() {
        return this.state;
    }

    @Override
    public void tick() {
        this.state = decide();
    }

    protected abstract IAIState decide();
}
