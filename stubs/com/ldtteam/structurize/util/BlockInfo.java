package com.ldtteam.structurize.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Structurize's BlockInfo: a blueprint position and its block. */
public record BlockInfo(BlockPos getPos, BlockState getState) {
}
