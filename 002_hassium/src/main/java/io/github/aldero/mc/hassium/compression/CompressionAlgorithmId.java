/*
 * Names the two compression modes and records that ZSTD_DICTIONARY, unlike plain ZSTD, needs a
 * dictionary.
 */
package io.github.aldero.mc.hassium.compression;

public enum CompressionAlgorithmId {
    ZSTD(false),
    ZSTD_DICTIONARY(true);

    private final boolean requiresDictionary;

    CompressionAlgorithmId(boolean requiresDictionary) {
        this.requiresDictionary = requiresDictionary;
    }

    public boolean requiresDictionary() {
        return requiresDictionary;
    }
}
