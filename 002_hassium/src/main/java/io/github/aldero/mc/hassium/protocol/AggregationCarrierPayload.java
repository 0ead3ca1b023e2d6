/*
 * Carries one aggregated frame as a custom payload on the hassium:aggregation_s2c channel. The
 * codec writes the frame as a varint-length byte array. On reading it refuses a length above
 * EgressFrameCodec.MAX_FRAME_BYTES, so an oversized length prefix fails decoding instead of being
 * allocated.
 */
package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.ResourceLocationCompat;
import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries one v3 frame; its body is the frame as a varint-length byte array. */
public record AggregationCarrierPayload(byte[] frame) implements CustomPacketPayload {
    public static final Type<AggregationCarrierPayload> TYPE =
            new Type<>(ResourceLocationCompat.tryCreate(HassiumPacketIds.AGGREGATION_S2C));
    public static final StreamCodec<FriendlyByteBuf, AggregationCarrierPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeByteArray(payload.frame), buf -> new AggregationCarrierPayload(buf.readByteArray(EgressFrameCodec.MAX_FRAME_BYTES)));

    @Override
    public Type<AggregationCarrierPayload> type() {
        return TYPE;
    }
}
