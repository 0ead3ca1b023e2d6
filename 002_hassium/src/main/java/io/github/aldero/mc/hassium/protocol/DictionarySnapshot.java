/*
 * Immutable dictionary snapshot pairing an epoch with a 64-bit FNV-1a content id over its own copy
 * of the bytes. `of` derives the id from the data, and `matches` lets a caller check a peer's
 * epoch and id against this snapshot.
 */
package io.github.aldero.mc.hassium.protocol;

/** 字典 epoch + 内容 id（FNV-1a 哈希）+ 原始字节的拷贝。 */
public record DictionarySnapshot(int epoch, long id, byte[] data) {
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    /**
     * The clone keeps later edits to the caller's array out of the snapshot; null becomes an empty
     * array.
     */
    public DictionarySnapshot {
        data = data == null ? new byte[0] : data.clone();
    }

    public boolean isEmpty() {
        return data.length == 0;
    }

    public static long hash(byte[] data) {
        long h = FNV_OFFSET_BASIS;
        if (data == null) {
            return h;
        }
        for (byte b : data) {
            // Masking stops sign extension, so byte -1 is mixed in as 255 rather than as all ones.
            h ^= b & 0xffL;
            h *= FNV_PRIME;
        }
        return h;
    }

    public static DictionarySnapshot of(int epoch, byte[] data) {
        // Empty input gets id 0 and epoch 0, not the offset basis that `hash` returns for no
        // bytes, so every empty snapshot compares equal.
        if (data == null || data.length == 0) {
            return new DictionarySnapshot(0, 0L, new byte[0]);
        }
        return new DictionarySnapshot(epoch, hash(data), data);
    }

    public boolean matches(int otherEpoch, long otherId) {
        return this.epoch == otherEpoch && this.id == otherId;
    }
}
