/*
 * Describes a stored compression dictionary and answers whether it fits a given dimension and data
 * version. A null dimension or a data version of 0 acts as a wildcard; otherwise the values must
 * match exactly.
 */
package io.github.aldero.mc.hassium.compression;

/**
 * 字典元数据
 */
public record DictionaryDescriptor(
        /**
         * 字典唯一标识符
         */
        String dictionaryId,

        /**
         * 压缩算法 ID
         */
        CompressionAlgorithmId algorithmId,

        /**
         * 创建时间戳
         */
        long createdAt,

        /**
         * Minecraft 版本
         */
        String minecraftVersion,

        /**
         * 数据版本（0 表示适用于任意版本）
         */
        int dataVersion,

        /**
         * 关联的维度（null 表示全局字典）
         */
        String dimension,

        /**
         * 训练样本数量
         */
        int sampleCount,

        /**
         * 字典数据的校验和
         */
        long dictionaryChecksum,

        /**
         * 来源配置档案
         */
        String sourceProfile
) {
    /**
     * 检查字典是否适用于指定维度
     */
    public boolean isApplicableFor(String dimension) {
        // A global dictionary matches any argument, including null, while a dimension-scoped one
        // never matches a null argument.
        return this.dimension == null || this.dimension.equals(dimension);
    }

    /**
     * 检查字典是否适用于指定数据版本
     */
    public boolean isApplicableForDataVersion(int dataVersion) {
        return this.dataVersion == 0 || this.dataVersion == dataVersion;
    }

    /**
     * 获取字典文件名
     */
    public String getFileName() {
        // For example, the ID "overworld_v1" gives "overworld_v1.dict".
        return dictionaryId + ".dict";
    }
}
