package io.github.aldero.mc.hassium.compat;

public final class HassiumChannels {
    /** In the minecraft namespace, as the hello payload states. */
    public static final PacketId PRE_HANDSHAKE_HELLO_S2C = new PacketId("minecraft", "hassium_pre_handshake_hello");
    public static final PacketId HANDSHAKE_ACK_C2S = new PacketId("hassium", "handshake_ack_c2s");

    private HassiumChannels() {
    }
}
