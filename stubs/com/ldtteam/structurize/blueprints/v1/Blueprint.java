package com.ldtteam.structurize.blueprints.v1;

import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.BlueprintPositionInfo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Structurize's Blueprint: a box of the given size filled with one block. */
public class Blueprint {
    private final BlockPos size;
    private final Map<BlockPos, BlockInfo> blocks = new HashMap<>();

    public Blueprint(final BlockPos size, final BlockState block) {
        this.size = size;
        for (int x = 0; x < size.m_123341_(); x++) {
            for (int y = 0; y < size.m_123342_(); y++) {
                for (int z = 0; z < size.m_123343_(); z++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    this.blocks.put(pos, new BlockInfo(pos, block));
                }
            }
        }
    }

    public BlockPos getSize() {
        return this.size;
    }

    public Map<BlockPos, BlockInfo> getBlockInfoAsMap() {
        return this.blocks;
    }

    /**
     * Ignores includeEntities and always returns an empty entity array, whereas Structurize's
     * Blueprint returns the entities at that position when they are requested.
     */
    public BlueprintPositionInfo getBluePrintPositionInfo(final BlockPos pos, final boolean includeEntities) {
        return new BlueprintPositionInfo(this.blocks.get(pos), new CompoundTag[0]);
    }
}
