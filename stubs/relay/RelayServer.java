/*
 * Relays over MockWebServer: a join adds the socket to the room named room: plus the server
 * address and replies joined with that id; an emote goes to the named room's other sockets.
 */
package relay;

import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Stand-in for the emote relay: a room per server address; emotes go to its other sockets. */
public class RelayServer extends Dispatcher {
    private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();

    public static MockWebServer start(int port) throws Exception {
        var server = new MockWebServer();
        server.setDispatcher(new RelayServer());
        server.start(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                var json = JsonParser.parseString(text).getAsJsonObject();
                switch (json.get("type").getAsString()) {
                    case "join" -> {
                        var roomId = "room:" + json.get("serverAddress").getAsString();
                        rooms.computeIfAbsent(roomId, id -> ConcurrentHashMap.newKeySet()).add(socket);
                        socket.send("{\"type\":\"joined\",\"roomId\":\"" + roomId + "\"}");
                    }
                    case "emote" -> rooms.getOrDefault(json.get("roomId").getAsString(), Set.of()).stream()
                            .filter(other -> other != socket).forEach(other -> other.send(text));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
                rooms.values().forEach(room -> room.remove(socket));
            }
        });
    }
}
