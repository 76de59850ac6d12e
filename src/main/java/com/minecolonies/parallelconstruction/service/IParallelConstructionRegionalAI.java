/*
 * Declares one hook for resetting a regional AI's request state.
 */
package com.minecolonies.parallelconstruction.service;

public interface IParallelConstructionRegionalAI {
    void parallelConstruction$resetRegionalRequestState();
}
