/*
 * Ids start at 1, so 0 never names an order, and removed ids are never reused.
 */
package com.minecolonies.api.colony.workorders;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for MineColonies' IWorkManager: a colony's build orders by id. */
public class IWorkManager {
    private final Map<Integer, IBuilderWorkOrder> workOrders = new LinkedHashMap<>();
    private int nextId = 1;

    public void addWorkOrder(final IBuilderWorkOrder workOrder) {
        workOrder.setID(this.nextId++);
        this.workOrders.put(workOrder.getID(), workOrder);
    }

    public IBuilderWorkOrder getWorkOrder(final int id) {
        return this.workOrders.get(id);
    }

    public void removeWorkOrder(final int id) {
        this.workOrders.remove(id);
    }
}
