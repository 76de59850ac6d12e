package com.ldtteam.structurize.util;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for Structurize's BlueprintPositionInfo: a position's block and entities (the stand-in blueprints have none). */
public record BlueprintPositionInfo(BlockInfo getBlockInfo, CompoundTag[] getEntities) {
}
