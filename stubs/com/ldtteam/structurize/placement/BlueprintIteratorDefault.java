/*
 * Walks the blueprint as one flat index, x fastest, then z, then y upward; stepping past either
 * end resets progress and returns AT_END.
 */
package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.placement.structure.IStructureHandler;

import net.minecraft.core.BlockPos;

/** Stand-in for Structurize's default iterator: row by row, layer by layer from the bottom. */
public class BlueprintIteratorDefault extends AbstractBlueprintIterator {
    public BlueprintIteratorDefault(final IStructureHandler handler) {
        super(handler, handler.getBluePrint().getSize());
    }

    @Override
    public Result increment() {
        return moveTo(this.progressPos.equals(NULL_POS) ? 0 : index() + 1);
    }

    @Override
    public Result decrement() {
        return moveTo(this.progressPos.equals(NULL_POS) ? volume() - 1 : index() - 1);
    }

    private int volume() {
        return getSize().m_123341_() * getSize().m_123342_() * getSize().m_123343_();
    }

    private int index() {
        final int width = getSize().m_123341_();
        return this.progressPos.m_123341_() + width * (this.progressPos.m_123343_() + getSize().m_123343_() * this.progressPos.m_123342_());
    }

    private Result moveTo(final int index) {
        this.prevProgressPos.m_122190_(this.progressPos);
        if (index < 0 || index >= volume()) {
            reset();
            return Result.AT_END;
        }
        final int width = getSize().m_123341_();
        final int layer = width * getSize().m_123343_();
        this.progressPos.m_122190_(new BlockPos(index % width, index / layer, index % layer / width));
        return Result.NEW_BLOCK;
    }
}
