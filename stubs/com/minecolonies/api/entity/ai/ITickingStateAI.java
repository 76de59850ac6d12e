package com.minecolonies.api.entity.ai;

import com.minecolonies.api.entity.ai.statemachine.states.IAIState;

/** Stand-in for MineColonies' ITickingStateAI: an AI that is ticked and has a state. */
public interface ITickingStateAI {
    void tick();

    IAIState getState();
}
