package io.github.aldero.mc.hassium.compression;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/**
 * 字典注册表接口
 */
public interface DictionaryRegistry {

    /**
     * 注册字典
     *
     * @param descriptor 字典元数据
     * @param dictionaryData 字典数据
     */
    void register(DictionaryDescriptor descriptor, byte[] dictionaryData) throws CompressionException;

    /**
     * 查找字典
     *
     * @param dictionaryId 字典 ID
     * @return 字典数据（如果未找到则为空）
     */
    Optional<byte[]> findDictionary(String dictionaryId);

    /**
     * 获取字典元数据
     */
    Optional<DictionaryDescriptor> getDescriptor(String dictionaryId);

    /**
     * 检查字典是否存在
     */
    boolean hasDictionary(String dictionaryId);

    /**
     * 验证字典完整性
     */
    boolean verify(String dictionaryId) throws CompressionException;

    /**
     * 获取所有已注册的字典描述符
     */
    Collection<DictionaryDescriptor> getAllDescriptors();

    /**
     * 从目录加载字典
     */
    void loadFromDirectory(Path directory) throws CompressionException;

    /**
     * 删除字典
     */
    boolean unregister(String dictionaryId);
}
