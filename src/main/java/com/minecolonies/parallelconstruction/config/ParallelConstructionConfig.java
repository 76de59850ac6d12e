package com.minecolonies.parallelconstruction.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-authoritative startup thresholds and lifecycle limits for optional parallel construction.
 */
public final class ParallelConstructionConfig
{
    public static final ForgeConfigSpec SPEC;

    /** Actionable block count that first enables more than one Builder. */
    public static final ForgeConfigSpec.IntValue MULTI_BUILDER_BLOCK_THRESHOLD;

    /** Per-participant scan cap for one tick. */
    public static final ForgeConfigSpec.IntValue SCAN_BLOCKS_PER_PARTICIPANT_PER_TICK;

    /** Shared scan cap across all dimensions for one tick. */
    public static final ForgeConfigSpec.IntValue SCAN_GLOBAL_BLOCKS_PER_TICK;

    /** Interval between FINALIZING diagnostic snapshots. */
    public static final ForgeConfigSpec.IntValue FINAL_VERIFICATION_DIAGNOSTICS_INTERVAL_SECONDS;

    /** Inactivity interval before a safe FINALIZING AI recovery can be considered. */
    public static final ForgeConfigSpec.IntValue FINAL_VERIFICATION_STALL_SECONDS;

    /** Allows one runtime-only AI recovery during stalled final verification. */
    public static final ForgeConfigSpec.BooleanValue FINAL_VERIFICATION_AUTO_RESET;

    /**
     * Every field must be assigned before SPEC is built. Values can be read only after Forge loads
     * the config file, not during class initialisation.
     */
    static
    {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push and pop put every key under the parallelConstruction section. pop must come before
        // build.
        builder.push("parallelConstruction");
        MULTI_BUILDER_BLOCK_THRESHOLD = builder
            .comment("Actual blocks that must be placed, replaced, or cleared before parallel construction starts.")
            .defineInRange("multiBuilderBlockThreshold", 1_000, 1_000, 1_000_000);
        SCAN_BLOCKS_PER_PARTICIPANT_PER_TICK = builder
            .comment("Maximum blueprint positions one workload scan or eligible Builder may inspect per server tick.")
            .defineInRange("scanBlocksPerParticipantPerTick", 32_768, 1_000, 262_144);
        SCAN_GLOBAL_BLOCKS_PER_TICK = builder
            .comment("Shared per-tick blueprint-position budget for workload, material, regional, accelerated-native and final scans "
                + "across every dimension.")
            .defineInRange("scanGlobalBlocksPerTick", 98_304, 1_000, 1_048_576);
        FINAL_VERIFICATION_DIAGNOSTICS_INTERVAL_SECONDS = builder
            .comment("Seconds between rate-limited FINALIZING progress snapshots in the server log.")
            .defineInRange("finalVerificationDiagnosticsIntervalSeconds", 90, 10, 600);
        FINAL_VERIFICATION_STALL_SECONDS = builder
            .comment("Seconds without stage or cursor progress before one safe FINALIZING AI recovery is considered.")
            .defineInRange("finalVerificationStallSeconds", 300, 60, 1800);
        FINAL_VERIFICATION_AUTO_RESET = builder
            .comment("Allow one runtime-only AI recovery when final verification is active, stalled, and not waiting for materials.")
            .define("finalVerificationAutoReset", true);
        builder.pop();
        SPEC = builder.build();
    }

    private ParallelConstructionConfig()
    {
    }
}
