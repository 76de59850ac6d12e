/*
 * Exposes a stored work order ID and checks it against a given order ID.
 */
package com.minecolonies.parallelconstruction.service;

public interface IParallelConstructionStoredWorkOrder {
    int parallelConstruction$getStoredWorkOrderId();

    default boolean parallelConstruction$carriesOrder(final int orderId) {
        return parallelConstruction$getStoredWorkOrderId() == orderId;
    }
}
