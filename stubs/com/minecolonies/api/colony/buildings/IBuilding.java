package com.minecolonies.api.colony.buildings;

/** Stand-in for MineColonies' IBuilding: a hut of a colony. */
public interface IBuilding {
}
