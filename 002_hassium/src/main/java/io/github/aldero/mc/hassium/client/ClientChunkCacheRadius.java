/*
 * Pushes a target view radius to the client chunk cache, ignoring a null cache or a radius of zero
 * or less.
 */
package io.github.aldero.mc.hassium.client;

import net.minecraft.client.multiplayer.ClientChunkCache;

/**
 * 应用 Hassium adaptive 目标半径到客户端 ChunkCache。
 */
final class ClientChunkCacheRadius {
    private ClientChunkCacheRadius() {
    }

    static void apply(ClientChunkCache cache, int radius) {
        if (cache == null || radius <= 0) {
            return;
        }
        cache.updateViewRadius(radius);
    }
}
