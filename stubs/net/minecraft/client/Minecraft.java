/*
 * A stdin-driven player; execute runs tasks at once on the caller's thread, whereas the game
 * queues tasks from other threads.
 */
package net.minecraft.client;

import io.github.valtetor.popupemotes.client.IRelayClient;
import io.github.valtetor.popupemotesonline.PopUpEmotesRelayClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

/** Stand-in for the game. Its main is one player; arguments relay URL and server address. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public synchronized void execute(Runnable task) {
        task.run();
    }

    public static void main(String[] args) throws Exception {
        var player = UUID.randomUUID();
        System.out.println("Player " + player);
        IRelayClient relay = PopUpEmotesRelayClient.INSTANCE;
        relay.connectToRelay(args[0], args[1]);

        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            var parts = line.trim().split("\\s+");
            if (parts[0].isEmpty()) continue;
            relay.sendEmoteEvent(parts[0], player, parts.length > 1 ? parts[1] : null,
                    parts.length > 2 ? Float.parseFloat(parts[2]) : 0);
        }
        relay.disconnect();
        System.exit(0);
    }
}
