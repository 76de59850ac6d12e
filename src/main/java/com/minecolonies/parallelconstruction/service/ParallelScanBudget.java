/*
 * Shares a per-tick budget of scan steps among participants identified by string keys. tryConsume
 * registers the caller and lets prepare rebuild the quotas whenever the tick or the limits change.
 * It then grants one step only if both the participant's quota and the global total have room.
 * Quotas are dealt out in sorted key order, starting at a rotation based on the tick, so the spare
 * steps move between participants from tick to tick. snapshot reports the same counters without
 * consuming a step or registering the caller.
 */
package com.minecolonies.parallelconstruction.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ParallelScanBudget {
    /**
     * Registered keys persist across ticks, while quotas and consumed are rebuilt by prepare each
     * tick.
     */
    private final Set<String> registeredParticipants = new HashSet<>();
    private final Map<String, Integer> quotas = new HashMap<>();
    private final Map<String, Integer> consumed = new HashMap<>();

    /**
     * Long.MIN_VALUE marks that no tick has been prepared yet, which forces the first call to
     * compute quotas.
     */
    private long preparedTick = Long.MIN_VALUE;
    private int configuredPerParticipant;
    private int configuredGlobal;
    private int globalConsumed;

    void register(final String participantKey) {
        this.registeredParticipants.add(participantKey);
    }

    void unregister(final String participantKey) {
        this.registeredParticipants.remove(participantKey);
        this.quotas.remove(participantKey);
        this.consumed.remove(participantKey);
    }

    /**
     * Participant keys for an order start with the order key followed by '|', so every participant
     * of that order is dropped at once.
     */
    void unregisterOrder(final String orderKey) {
        final String prefix = orderKey + "|";
        this.registeredParticipants.removeIf(key -> key.startsWith(prefix));
        this.quotas.keySet().removeIf(key -> key.startsWith(prefix));
        this.consumed.keySet().removeIf(key -> key.startsWith(prefix));
    }

    boolean tryConsume(
            final String participantKey,
            final long currentTick,
            final int perParticipantLimit,
            final int globalLimit) {
        // A participant registered after the quotas were computed this tick has no quota entry, so
        // it is refused until the next tick or a change of limits.
        register(participantKey);
        prepare(currentTick, perParticipantLimit, globalLimit);

        final int quota = this.quotas.getOrDefault(participantKey, 0);
        final int used = this.consumed.getOrDefault(participantKey, 0);
        // Reaching either limit refuses the step without changing any counter.
        if (used >= quota || this.globalConsumed >= this.configuredGlobal) {
            return false;
        }

        this.consumed.put(participantKey, used + 1);
        this.globalConsumed++;
        return true;
    }

    Snapshot snapshot(
            final String participantKey,
            final long currentTick,
            final int perParticipantLimit,
            final int globalLimit) {
        prepare(currentTick, perParticipantLimit, globalLimit);
        return new Snapshot(
                this.consumed.getOrDefault(participantKey, 0),
                this.quotas.getOrDefault(participantKey, 0),
                this.globalConsumed,
                this.configuredGlobal);
    }

    void clear() {
        this.registeredParticipants.clear();
        this.quotas.clear();
        this.consumed.clear();
        // The configured limits are kept, but resetting preparedTick forces the next call to
        // recompute.
        this.preparedTick = Long.MIN_VALUE;
        this.globalConsumed = 0;
    }

    /**
     * Recomputes the per-participant quotas once per tick, rotating who receives the remainder.
     */
    private void prepare(
            final long currentTick,
            final int perParticipantLimit,
            final int globalLimit) {
        // Limits below 1 are raised to 1, both in this comparison and when they are stored.
        if (this.preparedTick == currentTick
                && this.configuredPerParticipant == Math.max(1, perParticipantLimit)
                && this.configuredGlobal == Math.max(1, globalLimit)) {
            return;
        }

        this.preparedTick = currentTick;
        this.configuredPerParticipant = Math.max(1, perParticipantLimit);
        this.configuredGlobal = Math.max(1, globalLimit);
        this.quotas.clear();
        this.consumed.clear();
        this.globalConsumed = 0;

        final List<String> participants = new ArrayList<>(this.registeredParticipants);
        Collections.sort(participants);
        if (participants.isEmpty()) {
            return;
        }

        final int count = participants.size();
        // Example: with global 10, per-participant 4 and participants a, b, c at tick 5, base is
        // min(4, 3) = 3, remainder is 1 and rotation is 2, so c gets 4 while a and b get 3 each.
        final int base = Math.min(this.configuredPerParticipant, this.configuredGlobal / count);
        int remainder = this.configuredGlobal - base * count;
        final int rotation = Math.floorMod(currentTick, count);
        for (int offset = 0; offset < count; offset++) {
            final String key = participants.get((rotation + offset) % count);
            int quota = base;
            // A participant already at the per-participant cap gets no extra, so the remainder can
            // go unused; with cap 2, global 10 and three participants, each gets 2 and 4 steps
            // stay unassigned.
            if (quota < this.configuredPerParticipant && remainder > 0) {
                quota++;
                remainder--;
            }
            this.quotas.put(key, quota);
        }
    }

    record Snapshot(
            int participantConsumed,
            int participantQuota,
            int globalConsumed,
            int globalQuota) {
    }
}
