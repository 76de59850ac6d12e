package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's Player: keeps the chat messages it was sent. */
public class Player {
    public final List<String> messages = new ArrayList<>();
}
