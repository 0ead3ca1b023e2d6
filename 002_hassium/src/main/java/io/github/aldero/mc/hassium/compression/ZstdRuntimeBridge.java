/*
 * Wraps zstd-jni's compression and decompression contexts in small classes that pass each call
 * straight through. Both contexts hold native resources, so each implements AutoCloseable for
 * try-with-resources; settings such as level, magicless framing and a loaded dictionary stay on
 * the context across calls.
 */
package io.github.aldero.mc.hassium.compression;

import com.github.luben.zstd.ZstdCompressCtx;
import com.github.luben.zstd.ZstdDecompressCtx;

/** Zstd contexts on zstd-jni; loading an empty dictionary clears the loaded one. */
public final class ZstdRuntimeBridge {
    private ZstdRuntimeBridge() {
    }

    public static CompressCtx newCompressCtx() {
        return new CompressCtx();
    }

    public static DecompressCtx newDecompressCtx() {
        return new DecompressCtx();
    }

    public static final class CompressCtx implements AutoCloseable {
        private final ZstdCompressCtx ctx = new ZstdCompressCtx();

        public void setLevel(int level) {
            ctx.setLevel(level);
        }

        public void setMagicless(boolean magicless) {
            // Magicless frames omit the four-byte Zstd magic number, so the decompressing context
            // must set the same flag to read them.
            ctx.setMagicless(magicless);
        }

        public void loadDict(byte[] dictionary) {
            ctx.loadDict(dictionary);
        }

        public byte[] compress(byte[] data) {
            return ctx.compress(data);
        }

        @Override
        public void close() {
            ctx.close();
        }
    }

    public static final class DecompressCtx implements AutoCloseable {
        private final ZstdDecompressCtx ctx = new ZstdDecompressCtx();

        public void setMagicless(boolean magicless) {
            ctx.setMagicless(magicless);
        }

        public void loadDict(byte[] dictionary) {
            ctx.loadDict(dictionary);
        }

        /**
         * The output buffer is sized from originalSize, so the caller must know the exact
         * uncompressed length, for example by sending it with the compressed bytes.
         */
        public byte[] decompress(byte[] data, int originalSize) {
            return ctx.decompress(data, originalSize);
        }

        @Override
        public void close() {
            ctx.close();
        }
    }
}
