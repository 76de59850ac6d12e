package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.workorders.IWorkManager;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' IColony: huts, build orders and one player, in one level. */
public class IColony {
    private final int id;
    private final ServerLevel world;
    private final IWorkManager workManager = new IWorkManager();
    private final IRegisteredStructureManager buildingManager = new IRegisteredStructureManager();
    /**
     * Message recipients are fixed to one new player, whereas MineColonies lists the colony's
     * online players who receive messages.
     */
    private final List<Player> players = List.of(new Player());

    IColony(final int id, final ServerLevel world) {
        this.id = id;
        this.world = world;
    }

    public int getID() {
        return this.id;
    }

    public Level getWorld() {
        return this.world;
    }

    public ResourceKey<Level> getDimension() {
        return this.world.m_46472_();
    }

    public IWorkManager getWorkManager() {
        return this.workManager;
    }

    public IRegisteredStructureManager getServerBuildingManager() {
        return this.buildingManager;
    }

    public List<Player> getMessagePlayerEntities() {
        return this.players;
    }

    /** Builds a Builder's hut at the position, with one builder citizen. */
    public BuildingBuilder addBuilder(final BlockPos pos) {
        final BuildingBuilder hut = new BuildingBuilder(this, pos);
        this.buildingManager.getBuildings().put(pos, hut);
        return hut;
    }

    /** Ticks the AI of every citizen that is awake; with {@code unload}, forgets the AIs instead. */
    void tick(final boolean unload) {
        // This stub casts every building to a Builder hut, so only Builder huts can be ticked
        // here.
        for (final IBuilding building : this.buildingManager.getBuildings().values()) {
            for (final ICitizenData citizen : ((AbstractBuildingStructureBuilder) building).getAllAssignedCitizen()) {
                if (unload) {
                    citizen.getJob().unload();
                } else if (!citizen.asleep) {
                    citizen.getJob().getWorkerAI().tick();
                }
            }
        }
    }
}
