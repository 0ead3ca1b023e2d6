/*
 * Server-to-client handshake greeting with no fields. It is registered on a channel in the vanilla
 * namespace, so its type id and codec identify it entirely.
 */
package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.HassiumChannels;
import io.github.aldero.mc.hassium.compat.ResourceLocationCompat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 无内容的 S2C 握手问候包，使用原版命名空间下的频道。 */
public record PreHandshakeHelloPayload() implements CustomPacketPayload {
    public static final PreHandshakeHelloPayload INSTANCE = new PreHandshakeHelloPayload();
    public static final Type<PreHandshakeHelloPayload> TYPE =
            new Type<>(ResourceLocationCompat.vanilla(HassiumChannels.PRE_HANDSHAKE_HELLO_S2C));
    /**
     * The encoder writes nothing and the decoder reads nothing and always returns the shared
     * INSTANCE, so every decoded hello is the same object.
     */
    public static final StreamCodec<FriendlyByteBuf, PreHandshakeHelloPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> { }, buf -> INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
