package net.minecraftforge.common.util;

/** Stand-in for Forge's TriPredicate. */
@FunctionalInterface
public interface TriPredicate<T, U, V> {
    boolean test(T first, U second, V third);
}
