package io.github.valtetor.popupemotes.client;

import java.util.UUID;

/** Stand-in for the base mod's relay interface: the members its host calls. */
public interface IRelayClient {
    void connectToRelay(String relayUrl, String serverAddress);

    void sendEmoteEvent(String emoteId, UUID senderUUID, String soundId, float heightOffset);

    void disconnect();
}
