package com.ldtteam.structurize.placement.structure;

import com.ldtteam.structurize.blueprints.v1.Blueprint;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for Structurize's IStructureHandler: a blueprint anchored at a world position, without rotation. */
public class IStructureHandler {
    private final Level world;
    private final BlockPos worldPos;
    private final Blueprint blueprint;

    public IStructureHandler(final Level world, final BlockPos worldPos, final Blueprint blueprint) {
        this.world = world;
        this.worldPos = worldPos;
        this.blueprint = blueprint;
    }

    public Level getWorld() {
        return this.world;
    }

    public Blueprint getBluePrint() {
        return this.blueprint;
    }

    public BlockPos getProgressPosInWorld(final BlockPos localPos) {
        return this.worldPos.offset(localPos);
    }

    /** Told when a position needs no work; the stand-in's builders keep their progress themselves. */
    public void triggerSuccess(final BlockPos localPos, final List<?> requiredItems, final boolean placement) {
    }
}
