package io.github.aldero.mc.hassium.compression;

/**
 * 压缩编解码器接口
 */
public interface CompressionCodec {

    /**
     * 获取算法 ID
     */
    CompressionAlgorithmId id();

    /**
     * 压缩数据
     *
     * @param data 原始数据
     * @param options 压缩选项
     * @return 压缩后的数据
     */
    byte[] compress(byte[] data, CompressionOptions options) throws CompressionException;

    /**
     * 解压数据
     *
     * @param data 压缩后的数据
     * @param options 压缩选项
     * @return 解压后的原始数据
     */
    byte[] decompress(byte[] data, CompressionOptions options) throws CompressionException;

    /**
     * 是否需要字典
     */
    default boolean requiresDictionary() {
        // Defers to the algorithm id, so codecs sharing an id agree on whether a dictionary is
        // needed.
        return id().requiresDictionary();
    }

    /**
     * 获取建议的压缩级别范围
     */
    default int[] getSupportedLevels() {
        // Two elements as {min, max}, inclusive.
        return new int[]{1, 22};
    }

    /**
     * 获取压缩速度建议的级别
     */
    default int getRecommendedLevel() {
        // Same level as CompressionOptions.DEFAULT.
        return 3;
    }
}
