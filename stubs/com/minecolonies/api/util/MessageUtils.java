/*
 * Formats the text with String.format and adds it to each player's messages list.
 */
package com.minecolonies.api.util;

import java.util.Collection;

import net.minecraft.world.entity.player.Player;

/** Stand-in for MineColonies' MessageUtils: formats a chat message and sends it to players. */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static MessageBuilder format(final String format, final Object... args) {
        return new MessageBuilder(String.format(format, args));
    }

    public static final class MessageBuilder {
        private final String text;

        private MessageBuilder(final String text) {
            this.text = text;
        }

        public void sendTo(final Collection<Player> players) {
            players.forEach(player -> player.messages.add(this.text));
        }
    }
}
