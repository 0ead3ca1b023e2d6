/*
 * The client's empty reply on the handshake acknowledgement channel. The codec writes no bytes,
 * and decoding reads none and returns the shared INSTANCE, so every decoded acknowledgement is
 * that same object. Its channel id is built from HassiumChannels.HANDSHAKE_ACK_C2S through
 * ResourceLocationCompat.vanilla.
 */
package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.HassiumChannels;
import io.github.aldero.mc.hassium.compat.ResourceLocationCompat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's empty answer to the hello, sent once its inbound handler is in place. */
public record HandshakeAckPayload() implements CustomPacketPayload {
    public static final HandshakeAckPayload INSTANCE = new HandshakeAckPayload();
    public static final Type<HandshakeAckPayload> TYPE = new Type<>(ResourceLocationCompat.vanilla(HassiumChannels.HANDSHAKE_ACK_C2S));
    public static final StreamCodec<FriendlyByteBuf, HandshakeAckPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> { }, buf -> INSTANCE);

    @Override
    public Type<HandshakeAckPayload> type() {
        return TYPE;
    }
}
