/*
 * Chunk persistence roles; the only declared constant is VISIBLE_FULL_LIGHT.
 */
package io.github.aldero.mc.hassium.shadow.server;

public enum ShadowChunkPersistenceRole {
    VISIBLE_FULL_LIGHT;

}
