/*
 * Sends one epoch's trained dictionary with its hash on hassium:dictionary_sync_s2c. Writing
 * builds the body in a separate heap buffer, then emits its bytes as one varint-length array, so
 * the whole body is length-prefixed. Reading takes that array capped at MAX_FRAME_BYTES, rejects
 * every format octet but 1, and caps the dictionary at MAX_DICTIONARY_BYTES.
 */
package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.ResourceLocationCompat;
import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The trained dictionary of one epoch. Body, sent as a varint-length byte array: the format octet,
 * the dictionary as varint-length bytes, the epoch as a varint, the 64-bit hash big-endian.
 */
public record DictionarySyncPayload(int epoch, byte[] dictionary, long hash) implements CustomPacketPayload {
    static final int FORMAT = 1;
    public static final Type<DictionarySyncPayload> TYPE =
            new Type<>(ResourceLocationCompat.tryCreate(HassiumPacketIds.DICTIONARY_SYNC_S2C));
    public static final StreamCodec<FriendlyByteBuf, DictionarySyncPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        var body = Unpooled.buffer();
        new FriendlyByteBuf(body).writeByte(FORMAT).writeByteArray(payload.dictionary).writeVarInt(payload.epoch).writeLong(payload.hash);
        buf.writeByteArray(ByteBufUtil.getBytes(body));
    }, buf -> {
        var body = new FriendlyByteBuf(Unpooled.wrappedBuffer(buf.readByteArray(EgressFrameCodec.MAX_FRAME_BYTES)));
        // Any other format octet throws, so a body of an unknown layout is refused rather than
        // misread.
        if (body.readUnsignedByte() != FORMAT) throw new IllegalArgumentException("Unknown dictionary sync format");
        byte[] dictionary = body.readByteArray(DictionaryManager.MAX_DICTIONARY_BYTES);
        // Java evaluates arguments left to right, so readVarInt takes the epoch before readLong
        // takes the hash, matching the write order. The dictionary comes first on the wire, so it
        // is read into a local before them.
        return new DictionarySyncPayload(body.readVarInt(), dictionary, body.readLong());
    });

    static DictionarySyncPayload of(DictionarySnapshot snapshot) {
        // The snapshot's id travels as the hash, and DictionaryManager.receiveSync compares it
        // with DictionarySnapshot.hash of the received bytes.
        return new DictionarySyncPayload(snapshot.epoch(), snapshot.data(), snapshot.id());
    }

    @Override
    public Type<DictionarySyncPayload> type() {
        return TYPE;
    }
}
