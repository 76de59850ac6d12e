package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.placement.structure.IStructureHandler;

/** Stand-in for Structurize's StructurePlacer: holds the iterator that a builder walks; every iterator type is the default one. */
public class StructurePlacer {
    private final AbstractBlueprintIterator iterator;

    public StructurePlacer(final IStructureHandler handler) {
        this(handler, new BlueprintIteratorDefault(handler));
    }

    public StructurePlacer(final IStructureHandler handler, final String iteratorType) {
        this(handler, new BlueprintIteratorDefault(handler));
    }

    public StructurePlacer(final IStructureHandler handler, final AbstractBlueprintIterator iterator) {
        this.iterator = iterator;
    }

    public AbstractBlueprintIterator getIterator() {
        return this.iterator;
    }
}
