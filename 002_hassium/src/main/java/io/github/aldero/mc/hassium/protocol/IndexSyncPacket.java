/*
 * Carries a serialized namespace index between peers. The sender builds it from a
 * NamespaceIndexManager and calls `encode`; the receiver calls `decode` and then `applyTo` to load
 * the bytes into its own manager.
 */
package io.github.aldero.mc.hassium.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IndexSyncPacket {

    private final byte[] indexData;

    public IndexSyncPacket(NamespaceIndexManager indexManager) {
        this.indexData = indexManager.serialize();
    }

    public IndexSyncPacket(byte[] indexData) {
        this.indexData = indexData;
    }

    public byte[] getIndexData() {
        return indexData;
    }

    /**
     * The wire form is a big-endian 4-byte length followed by the data, so a 3-byte index encodes
     * to 7 bytes starting 00 00 00 03.
     */
    public byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(4 + indexData.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(indexData.length);
        buffer.put(indexData);
        return buffer.array();
    }

    public static IndexSyncPacket decode(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        int dataLength = buffer.getInt();
        // A negative or oversized length is rejected before allocating; input shorter than 4 bytes
        // already fails in `getInt`, and bytes after the declared length are ignored.
        if (dataLength < 0 || dataLength > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] indexData = new byte[dataLength];
        buffer.get(indexData);

        return new IndexSyncPacket(indexData);
    }

    public void applyTo(NamespaceIndexManager indexManager) {
        indexManager.deserialize(indexData);
    }
}
