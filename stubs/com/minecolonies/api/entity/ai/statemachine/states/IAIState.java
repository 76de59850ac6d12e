package com.minecolonies.api.entity.ai.statemachine.states;

/** Stand-in for MineColonies' IAIState: a state of a worker's AI. */
public interface IAIState {
}
