/*
 * Holds one ShadowPull handler per player, keyed by UUID and tied to the connection object that
 * created it. A new connection for the same player replaces the handler and its ledger.
 */
package io.github.aldero.mc.hassium.protocol;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** 按玩家 UUID 保存会话；连接变化时换用新的处理器与请求账本。 */
public final class ShadowPullSessions {
    private record Session(Object connection, ShadowPullHandler handler) {}
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();

    public ShadowPullHandler handler(UUID playerId, Object connection) {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(connection);
        // `compute` does the check and the replace atomically for each key; a connection that
        // differs by identity gets a new handler with an empty ledger.
        return sessions.compute(playerId, (id, old) -> old != null && old.connection() == connection
                ? old : new Session(connection, new ShadowPullHandler(new ShadowPullRequestLedger()))).handler();
    }

    public boolean matches(UUID playerId, Object connection) {
        var session = sessions.get(playerId);
        // An unknown player or a replaced connection gives false.
        return session != null && session.connection() == connection;
    }

    public void remove(UUID playerId) { sessions.remove(playerId); }
    public void clear() { sessions.clear(); }
}
