/*
 * Keeps one WebSocket link to a relay server so that emotes shown by one player reach others on
 * the same game server. connectToRelay opens the socket, and once it is open it sends a join for
 * the server address. The relay's joined reply supplies the room id that sendEmoteEvent needs, and
 * emote messages from the relay are handed to EmoteRenderer. The singleton's socket, listener,
 * room id and connecting flag are written both by callers and by socket callbacks. Lost sockets
 * and failed sends go through reconnect, which reuses the last relay URL and server address.
 */
package io.github.valtetor.popupemotesonline;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.valtetor.popupemotes.client.EmoteRenderer;
import io.github.valtetor.popupemotes.client.IRelayClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Handles WebSockets connection
 */
public class PopUpEmotesRelayClient implements IRelayClient {

    private final OkHttpClient client;
    private volatile WebSocket webSocket;
    // Set before the socket connects, so its callbacks can tell it is the current one; null after
    // disconnect(), so a send does not reconnect.
    private volatile WebSocketListener listener;
    private volatile String roomId;

    /**
     * Time in milliseconds of the last reconnect attempt; starting at 0 lets the first one
     * through.
     */
    private long lastReconnect = 0;
    public volatile boolean connecting = false;

    public static final PopUpEmotesRelayClient INSTANCE = new PopUpEmotesRelayClient();

    private PopUpEmotesRelayClient() {
        client = new OkHttpClient();
    }

    /**
     * Remembered by connectToRelay so reconnect can repeat the last connection; both stay null
     * until the first connect.
     */
    private String lastRelayUrl;
    private String lastServerAddress;

    public void reconnect() {
        if (lastRelayUrl == null || lastServerAddress == null) return;

        // Throttles attempts to one per 3000 ms: after a reconnect at 10000, a call at 12500
        // returns (2500 < 3000), while one at 13000 proceeds.
        if (System.currentTimeMillis() - lastReconnect < 3000) return;

        lastReconnect = System.currentTimeMillis();
        connectToRelay(lastRelayUrl, lastServerAddress);
    }

    public void connectToRelay(String relayUrl, String serverAddress) {
        // A connect to the same server under way is not started again; the flag is cleared only in
        // onOpen, onClosing or onFailure.
        if (connecting && serverAddress.equals(lastServerAddress)) return;

        lastRelayUrl = relayUrl;
        lastServerAddress = serverAddress;
        connecting = true;

        // Closes any earlier socket and clears the listener and room id before the new socket
        // exists, so an old room id is never sent on the new link.
        disconnect();

        var request = new Request.Builder()
                .url(relayUrl)
                .build();

        // The listener is stored at the moment it is passed in, so the callbacks can compare
        // themselves against the field and ignore events from a replaced socket.
        webSocket = client.newWebSocket(request, listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connecting = false;
                joinServerRoom(webSocket, serverAddress);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleRelayMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with normal closure code 1000 to finish the close
                // handshake, even when this socket has been replaced.
                webSocket.close(1000, null);
                if (listener != null && this != listener) return;
                connecting = false;
                roomId = null;
                PopUpEmotesRelayClient.this.webSocket = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                t.printStackTrace();
                if (listener != null && this != listener) return;
                connecting = false;
                roomId = null;
                // Clearing the field makes isConnected false, and the next sendEmoteEvent reconnects.
                PopUpEmotesRelayClient.this.webSocket = null;
            }
        });
    }

    /**
     * No room id exists until the relay replies to this join with a joined message.
     */
    private void joinServerRoom(WebSocket webSocket, String serverAddress) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "join");
        json.addProperty("serverAddress", serverAddress);
        try {
            webSocket.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRelayMessage(String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String type = json.get("type").getAsString();

        // Message types other than joined and emote are ignored.
        switch (type) {
            case "joined" -> {
                roomId = json.get("roomId").getAsString();
            }
            case "emote" -> {
                String emoteId = json.get("emoteId").getAsString();
                String senderUUID = json.get("senderUUID").getAsString();
                // A missing or JSON-null soundId becomes "default", and a missing heightOffset
                // becomes 0.
                String soundId = json.has("soundId") && !json.get("soundId").isJsonNull()
                        ? json.get("soundId").getAsString()
                        : "default";
                float heightOffset = json.has("heightOffset")
                        ? json.get("heightOffset").getAsFloat()
                        : 0;

                // A malformed senderUUID throws here, before anything is scheduled.
                UUID uuid = UUID.fromString(senderUUID);
                // The render call is passed to execute rather than being called directly inside
                // this socket callback.
                Minecraft.m_91087_().execute(() -> {
                    EmoteRenderer.showEmoteOnPlayer(uuid, emoteId, soundId, heightOffset);
                });
            }
        }
    }

    public void sendEmoteEvent(String emoteId, UUID senderUUID, String soundId, float heightOffset) {
        // Events before the relay confirms the join are dropped, not queued; one after the socket
        // was lost reconnects.
        if (roomId == null || webSocket == null) {
            if (webSocket == null && listener != null) reconnect();
            return;
        }

        var json = new JsonObject();
        json.addProperty("type", "emote");
        json.addProperty("roomId", roomId);
        json.addProperty("emoteId", emoteId);
        json.addProperty("senderUUID", senderUUID.toString());
        // A null soundId is left out of the message, and handleRelayMessage on a receiving client
        // turns the absent field into "default".
        if (soundId != null) json.addProperty("soundId", soundId);
        json.addProperty("heightOffset", heightOffset);

        boolean sent = false;
        try {
            sent = webSocket.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // send returns false when the message cannot be queued, for example after the socket has
        // begun closing; the reconnect this triggers is still throttled.
        if (!sent) {
            reconnect();
        }
    }

    public void disconnect() {
        if (webSocket != null) {
            // Code 1000 is normal closure, and the reason string tells the relay why the socket
            // was closed.
            webSocket.close(1000, "client_switch_server");
            webSocket = null;
        }
        listener = null;
        roomId = null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * True as soon as a socket object exists, which includes while it is still connecting and
     * before a room is joined.
     */
    public boolean isConnected() {
        return webSocket != null;
    }
}
