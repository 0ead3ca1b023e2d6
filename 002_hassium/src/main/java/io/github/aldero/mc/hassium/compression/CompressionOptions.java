/*
 * Bundles a compression level with an optional dictionary ID. The factories give level 3 with no
 * dictionary for DEFAULT, take a caller-chosen level, or attach a dictionary ID.
 */
package io.github.aldero.mc.hassium.compression;

import java.util.Optional;

/**
 * 压缩选项
 */
public record CompressionOptions(
        /**
         * 压缩级别（默认为 3）
         */
        int level,

        /**
         * 字典 ID（可选）
         */
        Optional<String> dictionaryId
) {
    public static final CompressionOptions DEFAULT = new CompressionOptions(3, Optional.empty());

    public static CompressionOptions withLevel(int level) {
        return new CompressionOptions(level, Optional.empty());
    }

    public static CompressionOptions withDictionary(String dictionaryId, int level) {
        // Optional.of rejects a null dictionaryId with a NullPointerException.
        return new CompressionOptions(level, Optional.of(dictionaryId));
    }

    /**
     * 迁移模式：不使用字典 + 高压缩级别
     */
    public static CompressionOptions migration() {
        return new CompressionOptions(9, Optional.empty());
    }
}
