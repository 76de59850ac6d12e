package example;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.parallelconstruction.data.ParallelConstructionSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The example: Builder huts of one colony and a box-shaped order; arguments: Builders, box size, optional restart tick. */
public final class Example {
    public final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    public final IColony colony = IColonyManager.getInstance().createColony(this.level);
    public final List<AbstractBuildingStructureBuilder> huts = new ArrayList<>();
    public final IBuilderWorkOrder order;
    public MinecraftServer server = new MinecraftServer(this.level);
    private final Map<String, String> seen = new HashMap<>();

    public Example(final int builders, final int size) {
        for (int index = 0; index < builders; index++) {
            this.huts.add(this.colony.addBuilder(new BlockPos(index * 3, 64, -8)));
        }
        this.order = new IBuilderWorkOrder("example", "box" + size, new BlockPos(0, 64, 0),
            new Blueprint(new BlockPos(size, size, size), new BlockState("stone")));
        this.colony.getWorkManager().addWorkOrder(this.order);
        this.order.setClaimedBy(this.huts.get(0).getID());
        this.huts.get(0).setWorkOrder(this.order);
    }

    public ParallelConstructionSavedData plans() {
        return ParallelConstructionSavedData.get(this.server);
    }

    public boolean orderOpen() {
        return this.colony.getWorkManager().getWorkOrder(this.order.getID()) != null;
    }

    /** Ticks the server once and prints each change of a plan's status, with its bands when it runs. */
    public void tick() {
        this.server.tick();
        final Map<String, String> now = new HashMap<>();
        for (final ParallelConstructionSavedData.Plan plan : plans().plans()) {
            now.put(plan.key, plan.status.name());
            if (!plan.status.name().equals(this.seen.get(plan.key))) {
                System.out.printf("tick %d: plan %s %s, %d blocks to work%n", this.server.m_129921_(), plan.key, plan.status, plan.actionableBlocks);
                plan.regions.forEach(band -> System.out.printf("  Y %d..%d: Builder at %s%n", band.minY, band.maxY, BlockPos.m_122022_(band.builderPos)));
            }
        }
        this.seen.keySet().stream().filter(key -> !now.containsKey(key))
            .forEach(key -> System.out.printf("tick %d: plan %s removed%n", this.server.m_129921_(), key));
        this.seen.clear();
        this.seen.putAll(now);
    }

    public void restart() {
        this.server.stop();
        this.server = new MinecraftServer(this.level);
    }

    public boolean worldMatches() {
        return this.order.getBlueprint().getBlockInfoAsMap().values().stream()
            .allMatch(info -> info.getState().equals(this.level.m_8055_(this.order.getLocation().offset(info.getPos()))));
    }

    public static void main(final String[] args) {
        final Example example = new Example(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (int tick = 1; (example.orderOpen() || !example.plans().plans().isEmpty()) && tick < 100_000; tick++) {
            if (args.length > 2 && tick == Integer.parseInt(args[2])) {
                System.out.printf("tick %d: server restarts%n", tick);
                example.restart();
            }
            example.tick();
        }
        for (final AbstractBuildingStructureBuilder hut : example.huts) {
            final IntSummaryStatistics y = hut.placed.stream().mapToInt(BlockPos::m_123342_).summaryStatistics();
            System.out.printf("Builder at %s placed %d blocks%s%n", hut.getID(), y.getCount(), y.getCount() == 0 ? "" : " in Y " + y.getMin() + ".." + y.getMax());
        }
        System.out.printf("order complete: %s; world matches blueprint: %s%n", !example.orderOpen(), example.worldMatches());
        example.server.stop();
    }
}
