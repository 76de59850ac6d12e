package com.minecolonies.api.util;

/** Stand-in for MineColonies' Tuple: a pair. */
public record Tuple<A, B>(A getA, B getB) {
}
