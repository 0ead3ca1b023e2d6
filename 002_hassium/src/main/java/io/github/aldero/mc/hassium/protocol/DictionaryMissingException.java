/*
 * Unchecked exception signalled when a dictionary patch's base is absent or mismatched.
 */
package io.github.aldero.mc.hassium.protocol;

/**
 * 字典补丁请求的 base 缺失或不匹配时抛出。
 */
public class DictionaryMissingException extends IllegalStateException {
    public DictionaryMissingException(String message) {
        super(message);
    }
}
