package com.minecolonies.core.entity.ai.workers;

/** Stand-in for MineColonies' AbstractEntityAIBasic: an AI of a job {@code J} that works for a building {@code B}. */
public abstract class AbstractEntityAIBasic<J, B> extends AbstractAISkeleton {
    public final B building;

    protected AbstractEntityAIBasic(final B building) {
        this.building = building;
    }
}
