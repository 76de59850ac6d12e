/*
 * Divides the inclusive Y window from minY to maxY into consecutive, non-overlapping ranges and
 * assigns one builder to each range, so that each range's workload comes as close as possible to
 * an equal share. It first builds prefix sums of the per-level workload. A dynamic program then
 * picks split points that minimize the worst range deviation, breaking ties first by the total
 * deviation and then by the earliest split. Backtracking through the stored split points rebuilds
 * the ranges from the bottom up. Finally each range is checked against the tolerance.
 */
package com.minecolonies.parallelconstruction.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Splits a Y window into contiguous builder ranges with near-equal workload.
 */
public final class RegionWorkloadBalancer {
    /**
     * A range passes when its scaled deviation is at most a fifth of the total; with total 100 and
     * 4 groups, |4w - 100| <= 20 means w from 20 to 30.
     */
    private static final int TOLERANCE_PERCENT = 20;
    /**
     * Sentinel for (group, end) cells that no partition reaches yet.
     */
    private static final long INF = Long.MAX_VALUE / 4L;

    private RegionWorkloadBalancer() {
    }

    /**
     * Partition the Y window into one contiguous range per builder, using at most as many builders as there are Y
     * levels. Levels with zero workload are kept, so the ranges together cover the whole window. A single Y level is
     * never split across builders.
     */
    public static Result partition(final int minY, final int maxY, final List<Long> builderPositions, final Map<Integer, Long> workloadByY) {
        if (maxY < minY) {
            throw new IllegalArgumentException("maxY must not be below minY");
        }
        if (builderPositions == null || builderPositions.isEmpty()) {
            throw new IllegalArgumentException("at least one builder is required");
        }

        final int levels = maxY - minY + 1;
        // Capping groups at the number of levels gives every group at least one level; builders
        // after the first groups entries get no range.
        final int groups = Math.min(builderPositions.size(), levels);
        // prefix[i] holds the workload of the first i levels, so levels start through end-1 weigh
        // prefix[end] - prefix[start].
        final long[] prefix = new long[levels + 1];

        for (int i = 0; i < levels; i++) {
            final int y = minY + i;
            // A null map or an absent Y counts as zero workload.
            final long weight = workloadByY == null ? 0L : workloadByY.getOrDefault(y, 0L);
            if (weight < 0L) {
                throw new IllegalArgumentException("negative workload at y=" + y);
            }
            prefix[i + 1] = prefix[i] + weight;
        }

        final long total = prefix[levels];
        // best, bestSum and split describe the first end levels cut into group ranges: the worst
        // deviation, the deviation sum, and where the last range starts.
        final long[][] best = new long[groups + 1][levels + 1];
        final long[][] bestSum = new long[groups + 1][levels + 1];
        final int[][] split = new int[groups + 1][levels + 1];

        for (long[] row : best) {
            Arrays.fill(row, INF);
        }
        for (long[] row : bestSum) {
            Arrays.fill(row, INF);
        }
        for (int[] row : split) {
            Arrays.fill(row, -1);
        }

        best[0][0] = 0L;
        bestSum[0][0] = 0L;
        for (int group = 1; group <= groups; group++) {
            // Bounds keep at least one level per earlier group and at least one in the current
            // range.
            for (int end = group; end <= levels; end++) {
                for (int start = group - 1; start < end; start++) {
                    if (best[group - 1][start] == INF) {
                        continue;
                    }
                    final long workload = prefix[end] - prefix[start];
                    final long groupScore = scaledDeviation(workload, total, groups);
                    final long candidateMax = Math.max(best[group - 1][start], groupScore);
                    final long candidateSum = bestSum[group - 1][start] + groupScore;
                    // Primary: minimize worst group deviation. Tie-break: minimize total deviation, then earliest splits.
                    if (candidateMax < best[group][end]
                        || (candidateMax == best[group][end] && (candidateSum < bestSum[group][end]
                            || (candidateSum == bestSum[group][end] && (split[group][end] < 0 || start < split[group][end]))))) {
                        best[group][end] = candidateMax;
                        bestSum[group][end] = candidateSum;
                        split[group][end] = start;
                    }
                }
            }
        }

        // split[groups][levels] holds -1 here only if no partition reached the full window.
        if (split[groups][levels] < 0) {
            throw new IllegalStateException("unable to reconstruct contiguous workload partition");
        }

        final List<Range> ranges = new ArrayList<>(groups);
        int end = levels;
        // Walks back from the top range, assigning builder group-1 to the group-th range from the
        // bottom.
        for (int group = groups; group >= 1; group--) {
            final int start = split[group][end];
            final long workload = prefix[end] - prefix[start];
            ranges.add(new Range(builderPositions.get(group - 1), minY + start, minY + end - 1, workload));
            end = start;
        }
        // Backtracking collected the ranges top-down, so reversing puts them in ascending Y order.
        Collections.reverse(ranges);

        final boolean withinTolerance = withinTolerance(ranges, total, groups);
        return new Result(List.copyOf(ranges), total, best[groups][levels], bestSum[groups][levels], withinTolerance);
    }

    /**
     * Equals groups times the distance from the ideal share total/groups, with no division; for
     * total 10, groups 3 and w 4 it gives |12 - 10| = 2.
     */
    private static long scaledDeviation(final long rangeWorkload, final long total, final int groups) {
        return Math.abs(rangeWorkload * groups - total);
    }

    private static boolean withinTolerance(final List<Range> ranges, final long total, final int groups) {
        // With zero total, every range has zero deviation.
        if (total == 0L) {
            return true;
        }
        for (final Range range : ranges) {
            final long dev = scaledDeviation(range.workload(), total, groups);
            if (dev * 100L > total * TOLERANCE_PERCENT) {
                return false;
            }
        }
        return true;
    }

    public record Range(long builderPos, int minY, int maxY, long workload) {
    }

    /**
     * The two deviation figures are in the same scaled units as scaledDeviation, which means they
     * are groups times the real distance from the ideal share.
     */
    public record Result(List<Range> ranges, long totalWorkload, long maximumScaledDeviation, long sumScaledDeviation, boolean withinTolerance) {
    }
}
