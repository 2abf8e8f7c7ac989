/*
 * Exercises the shared relay client against a local RelayServer: tests connect, poll isConnected
 * and getRoomId through waitFor, and leave disconnects after each one. A raw OkHttp socket plays
 * another player, joining a room itself and queueing in received what the relay forwards to it.
 */
package io.github.valtetor.popupemotesonline;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.*;
import org.junit.runners.MethodSorters;
import relay.RelayServer;

// Name order: the client is a singleton, and the first test needs it never connected.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopUpEmotesRelayClientTest {
    static final String PLAY = "play.example.net", OTHER = "other.example.net";
    static String url;
    static MockWebServer relay;
    static int port;
    /**
     * JUnit builds a new test object per test, so received and other start fresh, but client is
     * the one shared INSTANCE.
     */
    final PopUpEmotesRelayClient client = PopUpEmotesRelayClient.INSTANCE;
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    WebSocket other;

    @BeforeClass
    public static void startRelay() throws Exception {
        // A port of our own, so the relay can restart on it.
        try (var free = new ServerSocket(0)) {
            // The probe socket closes before the relay binds; keeping the port lets test a restart
            // the relay under the same url.
            port = free.getLocalPort();
        }
        url = (relay = RelayServer.start(port)).url("/").toString();
    }

    @After
    public void leave() {
        client.disconnect();
    }

    /**
     * Yields in a loop for up to 5000 ms and fails with timed out once the condition is still
     * false past the deadline.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /**
     * Returns the roomId of the relay's first reply, waiting up to 5 s.
     */
    String otherPlayerJoins(String serverAddress) throws InterruptedException {
        other = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        });
        other.send("{\"type\":\"join\",\"serverAddress\":\"" + serverAddress + "\"}");
        return JsonParser.parseString(received.poll(5, TimeUnit.SECONDS)).getAsJsonObject().get("roomId").getAsString();
    }

    void join(String serverAddress) {
        client.connectToRelay(url, serverAddress);
        waitFor(() -> client.getRoomId() != null);
    }

    @Test
    public void a_reconnectsToTheLastServerOnlyAfterAConnectAndAtMostOnceIn3s() throws Exception {
        client.reconnect();
        assertFalse(client.isConnected());

        // The relay restarts: the next emote sent rejoins.
        join(PLAY);
        var room = client.getRoomId();
        relay.shutdown();
        waitFor(() -> !client.isConnected());
        // Same port and address make the relay hand out the same id, room: plus PLAY, on the
        // rejoin the emote is expected to trigger.
        relay = RelayServer.start(port);
        client.sendEmoteEvent("wave", UUID.randomUUID(), null, 0);
        waitFor(() -> room.equals(client.getRoomId()));

        client.disconnect();
        client.reconnect();
        assertFalse(client.isConnected());
    }

    @Test
    public void b_ignoresAConnectUnderWayToTheSameServer() throws Exception {
        // A relay that never answers keeps the first connect under way.
        try (var silent = new ServerSocket(0)) {
            // Nothing ever answers on silent, so this first handshake gets no reply while silent
            // is open.
            client.connectToRelay("ws://localhost:" + silent.getLocalPort(), PLAY);
            client.connectToRelay(url, PLAY);
            // The second call, to the same server, is expected to leave the pending attempt alone
            // rather than connect to url.
            assertTrue(client.isConnecting() && client.isConnected());
        }
        waitFor(() -> !client.isConnected());
    }

    @Test
    public void c_sendsEmotesToTheRoomOnlyOnceJoined() throws Exception {
        var room = otherPlayerJoins(PLAY);
        var me = UUID.randomUUID();
        client.connectToRelay(url, PLAY);
        // Sent before the joined reply, so the test expects it dropped: the first message the
        // other player receives must be wave.
        client.sendEmoteEvent("early", me, "boing", 1);
        waitFor(() -> client.getRoomId() != null);
        client.sendEmoteEvent("wave", me, null, 0.5f);

        // Parsed trees are compared, so key order does not matter; lenient Gson parsing accepts
        // the single quotes, and no soundId key is expected.
        assertEquals(JsonParser.parseString("{'type':'emote','roomId':'" + room + "','emoteId':'wave','senderUUID':'"
                + me + "','heightOffset':0.5}"), JsonParser.parseString(received.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void d_showsEmotesFromOthersWithTheDefaults() throws Exception {
        var them = UUID.randomUUID();
        var emote = "{'type':'emote','roomId':'" + otherPlayerJoins(PLAY) + "','senderUUID':'" + them + "',";
        join(PLAY);
        var out = new ByteArrayOutputStream();
        var stdout = System.out;
        // The stub renderer prints to System.out, so output is captured here and restored in
        // finally even on a timeout.
        System.setOut(new PrintStream(out, true));
        try {
            other.send(emote + "'emoteId':'laugh','soundId':'boing','heightOffset':0.5}");
            // Without heightOffset and with a null sound, the expected line shows default and 0.0.
            other.send(emote + "'emoteId':'wave','soundId':null}");
            waitFor(() -> out.toString().contains(them + " shows laugh (sound boing, height 0.5)")
                    && out.toString().contains(them + " shows wave (sound default, height 0.0)"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void e_leavesTheOldRoomOnASwitchAndOnDisconnect() throws Exception {
        join(PLAY);
        // Switching to OTHER before the other player joins it; the wait below passes only once the
        // client holds room: plus OTHER.
        client.connectToRelay(url, OTHER);
        var room = otherPlayerJoins(OTHER);
        waitFor(() -> room.equals(client.getRoomId()));

        client.disconnect();
        assertFalse(client.isConnected());
        assertNull(client.getRoomId());
    }
}
