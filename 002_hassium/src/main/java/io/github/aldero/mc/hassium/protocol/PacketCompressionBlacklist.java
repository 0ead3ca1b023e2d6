package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.HassiumChannels;

import java.util.Set;

public final class PacketCompressionBlacklist {
    /**
     * Control payloads that never travel inside a frame: a dictionary sync must reach the client
     * before any frame that needs it, and the handshake runs before aggregation.
     */
    private static final Set<String> CONTROL = Set.of(HassiumPacketIds.DICTIONARY_SYNC_S2C,
            HassiumChannels.PRE_HANDSHAKE_HELLO_S2C.toString(), HassiumChannels.HANDSHAKE_ACK_C2S.toString());

    private PacketCompressionBlacklist() {
    }

    public static boolean shouldAggregate(String key) {
        return !CONTROL.contains(key);
    }
}
