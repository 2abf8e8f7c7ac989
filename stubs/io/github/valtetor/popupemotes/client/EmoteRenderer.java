package io.github.valtetor.popupemotes.client;

import java.util.UUID;

/** Stand-in for the base mod's renderer: prints each emote it would show. */
public class EmoteRenderer {
    public static void showEmoteOnPlayer(UUID player, String emoteId, String soundId, float heightOffset) {
        System.out.println(player + " shows " + emoteId + " (sound " + soundId + ", height " + heightOffset + ")");
    }
}
