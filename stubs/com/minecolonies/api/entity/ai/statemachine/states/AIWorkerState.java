package com.minecolonies.api.entity.ai.statemachine.states;

/** Stand-in for MineColonies' AIWorkerState: the states the stand-in Builder goes through. */
public enum AIWorkerState implements IAIState {
    IDLE, REQUEST_MATERIALS, BUILDING_STEP
}
