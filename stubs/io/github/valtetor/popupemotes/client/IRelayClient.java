package io.github.valtetor.popupemotes.client;

import java.util.UUID;

/**
 * Stand-in for the base emote mod's relay interface: only the members its host calls.
 */
public interface IRelayClient {
    void connectToRelay(String relayUrl, String serverAddress);

    void sendEmoteEvent(String emoteId, UUID senderUUID, String soundId, float heightOffset);

    void disconnect();
}
