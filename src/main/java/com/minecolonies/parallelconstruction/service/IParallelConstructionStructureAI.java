/*
 * Declares three reset hooks that each return a boolean, and a lookup that maps a local progress
 * position to a world position, which may be null.
 */
package com.minecolonies.parallelconstruction.service;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public interface IParallelConstructionStructureAI {
    boolean parallelConstruction$resetForNativeFinalization();
    boolean parallelConstruction$resetForRegionalResume();
    boolean parallelConstruction$resetFinalizationRuntimePreservingProgress();

    @Nullable
    BlockPos parallelConstruction$getProgressPosInWorld(BlockPos localProgress);
}
