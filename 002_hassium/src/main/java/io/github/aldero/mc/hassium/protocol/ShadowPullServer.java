/*
 * Server entry point for ShadowPull requests. `handleRequest` first checks authorization, then
 * finds or replaces the player's session in the static SESSIONS registry, then lets that session's
 * handler answer using the player's dimension, chunk position and radius. Entries are resolved
 * through ServerChunkPushManager. `removePlayer` and `clear` drop session state, and
 * `isCurrentSession` lets callers check that a connection still belongs to the live, registered
 * session.
 */
package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.LevelCompat;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.server.ServerChunkPushManager;
import io.github.aldero.mc.hassium.server.ServerNetworkGate;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** 服务器侧 ShadowPull 请求管线：每个连接一个处理器。 */
public final class ShadowPullServer {

    /** 服务器字典始终使用 epoch 0。 */
    public static final long WIRE_EPOCH = 0L;

    private ShadowPullServer() {
    }

    private static final ShadowPullSessions SESSIONS = new ShadowPullSessions();

    /**
     * 网关接管该玩家的区块，且玩家存活、未移除、未断开并且连接仍处于连接状态时返回 true。
     */
    public static boolean isAuthorized(ServerPlayer player) {
        // The player is checked before the connection is looked up, so a player the gate does not
        // take over never reaches `getConnection`.
        if (!ServerNetworkGate.shouldTakeOverChunks(player)
                || player.connection == null
                || !player.isAlive()
                || player.isRemoved()
                || player.hasDisconnected()) {
            return false;
        }
        Connection connection = PlayerCompat.getConnection(player);
        return connection != null && connection.isConnected();
    }

    /**
     * 仅当给定连接就是玩家当前的连接、且与已登记的会话一致并通过授权时返回 true。
     */
    public static boolean isCurrentSession(ServerPlayer player, Object connection) {
        // The connection is compared by identity, so an equal but different connection object does
        // not count as the current session.
        if (player == null || player.connection != connection) {
            return false;
        }
        return SESSIONS.matches(player.getUUID(), connection) && isAuthorized(player);
    }

    public static void removePlayer(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    public static void clear() {
        SESSIONS.clear();
    }

    /** 处理 C2S 请求；未授权时用一次性的处理器生成拒绝响应。 */
    public static ShadowPullResponseS2CPacket handleRequest(ServerPlayer player, ShadowPullRequestC2SPacket request) {
        if (!isAuthorized(player)) {
            // The throwaway handler and ledger build the rejection without creating or changing
            // the player's registered session; the resolver always returns null and the radius is
            // 0.
            return new ShadowPullHandler(new ShadowPullRequestLedger())
                    .handle(player == null ? null : player.getUUID(), request, null, 0L, 0, 0, 0, false, false,
                            (req, entry) -> null);
        }
        // 连接被替换时，丢弃该玩家之前排期的推送，并换用新的会话处理器。
        boolean newConnection = !SESSIONS.matches(player.getUUID(), player.connection);
        if (newConnection) {
            ServerChunkPushManager.getInstance().removePlayer(player.getUUID());
        }
        ShadowPullHandler handler = SESSIONS.handler(player.getUUID(), player.connection);
        String dimension = LevelCompat.getDimensionId(player.level());
        // The radius adds the margin to the view distance; for example, a view distance of 10
        // gives a radius of 12 chunks.
        return handler.handle(
                player.getUUID(),
                request,
                dimension,
                WIRE_EPOCH,
                player.chunkPosition().x(),
                player.chunkPosition().z(),
                PlayerCompat.getViewDistance(player) + ShadowPullRadii.AUTHORITY_MARGIN,
                true,
                true,
                (req, entry) -> ServerChunkPushManager.getInstance()
                        .resolveShadowPull(player, req, entry, dimension));
    }
}
