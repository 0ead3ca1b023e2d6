/*
 * Keeps the client-side state for one server connection: where the chunk cache lives, content and
 * section hashes waiting to be matched with incoming chunks, the seed data from the Hassium
 * handshake, and the shadow server status flags. A single lazily created instance registers itself
 * with ShadowClientBridge and acts as its ShadowClientApi, forwarding most bridge calls to static
 * client helpers. setServerSeedInfo marks the handshake done, tries to start the shadow server,
 * passes the seed and dimension ids to ShadowServerRegistry and marks the shadow server's storage
 * dimensions cacheable. Pending hashes are keyed per dimension and chunk, read by peek or removed
 * by consume, and swept by age when new ones are stored. resetStorage clears this connection state
 * before the next session.
 */
package io.github.aldero.mc.hassium.client;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.platform.client.ShadowClientApi;
import io.github.aldero.mc.hassium.platform.client.ShadowClientBridge;
import io.github.aldero.mc.hassium.platform.client.TraceOrigin;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;
import io.github.aldero.mc.hassium.shadow.server.ShadowServerRegistry;
import io.github.aldero.mc.hassium.utils.DimensionKey;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Hassium chunk pipeline core.
 *
 * <p>Holds all Hassium-specific state: cache location, pending hashes,
 * server seed info, and handshake flags. Use {@link #getInstance()}
 * to access.</p>
 */
public final class ClientChunkPipeline implements ShadowClientApi {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    private static volatile ClientChunkPipeline INSTANCE;

    // ── Cache storage ──
    private volatile Path gameDir;
    private volatile String serverId;
    /**
     * Keys come from DimensionKey.key(dimension, chunkX, chunkZ), so the same chunk coordinates in
     * different dimensions use separate entries; each value carries the time it was stored so the
     * sweep can age it out.
     */
    private final Map<Long, PendingHash> pendingContentHashes = new ConcurrentHashMap<>();
    private final Map<Long, PendingSectionHashes> pendingSectionHashes = new ConcurrentHashMap<>();

    // Stale entries older than 30 s are evicted; throttled to avoid an O(n) scan on every store.
    private static final long PENDING_HASH_TTL_MS = 30_000L;
    /**
     * Starting at 0 means the first store after creation always runs a sweep; resetStorage does
     * not reset it.
     */
    private volatile long lastPendingCleanupTime = 0;
    private static final long PENDING_CLEANUP_INTERVAL_MS = 5_000L;

    // ── Server seed info (received from server via Hassium handshake) ──
    private volatile long serverSeed = 0;
    /**
     * Kept as the array passed to setServerSeedInfo and returned as is by getServerLevelStemNbt,
     * without a copy.
     */
    private volatile byte[] serverLevelStemNbt = null;
    private volatile boolean serverSeedGenEnabled = false;
    private volatile boolean serverSeedAvailable = false;
    private volatile List<String> serverDimensionIds = List.of();
    /**
     * Masks serverSeedAvailable in isServerSeedAvailable; set by disableSeedGen and cleared again
     * by the next setServerSeedInfo or resetStorage.
     */
    private volatile boolean seedGenHardDisabled = false;
    private volatile boolean hassiumHandshakeDone = false;

    // ── Shadow server readiness ──
    private volatile boolean shadowServerReady = false;

    // ── Shadow server start failed ──
    private volatile boolean shadowServerFailed = false;

    // ── Applying Shadow chunk data ──
    private final ThreadLocal<Boolean> hassiumApplyInProgress = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // ─── Pending hash record types ───
    private record PendingHash(long hash, long timestamp) {}
    /**
     * The section hash array is held by reference, so peek and consume return the same array the
     * caller stored.
     */
    private record PendingSectionHashes(long[] hashes, long timestamp) {}

    // ─── Constructor ───
    private ClientChunkPipeline() {
    }

    /**
     * The instance is registered with ShadowClientBridge only at creation, inside the lock, so
     * registration happens once per process.
     */
    public static ClientChunkPipeline getInstance() {
        if (INSTANCE == null) {
            synchronized (ClientChunkPipeline.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ClientChunkPipeline();
                    ShadowClientBridge.register(INSTANCE);
                }
            }
        }
        return INSTANCE;
    }

    // ─── Lifecycle ───

    public void setCacheLocation(Path gameDir, String serverId) {
        // Only records the values; pending hashes and seed state are cleared separately by
        // resetStorage.
        this.gameDir = gameDir;
        this.serverId = serverId;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    /**
     * Clears every per-connection field except gameDir and serverId, the cleanup timestamp and the
     * per-thread apply flag; cacheable dimension marks are dropped here and set again on the next
     * setServerSeedInfo.
     */
    public void resetStorage() {
        pendingContentHashes.clear();
        pendingSectionHashes.clear();
        serverSeed = 0;
        serverLevelStemNbt = null;
        serverSeedGenEnabled = false;
        serverSeedAvailable = false;
        serverDimensionIds = List.of();
        seedGenHardDisabled = false;
        hassiumHandshakeDone = false;
        shadowServerReady = false;
        shadowServerFailed = false;
        DimensionKey.resetCacheable();
    }

    public void setServerSeedInfo(long seed, byte[] levelStemNbt, boolean enabled) {
        // Passes an empty dimension list, so the registry gets no dimension ids and
        // serverDimensionIds stays empty.
        setServerSeedInfo(seed, levelStemNbt, enabled, List.of());
    }

    public void setServerSeedInfo(long seed, byte[] levelStemNbt, boolean enabled, List<String> dimensionIds) {
        this.serverSeed = seed;
        this.serverLevelStemNbt = levelStemNbt;
        this.serverSeedGenEnabled = enabled;
        // Local generation needs both the flag and non-empty LevelStem data: enabled=true with a
        // zero-length array gives false and triggers the warning below.
        this.serverSeedAvailable = enabled && levelStemNbt != null && levelStemNbt.length > 0;
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // show here; it throws on null elements.
        this.serverDimensionIds = dimensionIds != null ? List.copyOf(dimensionIds) : List.of();
        this.seedGenHardDisabled = false;
        // From here isShadowEngineActive is true unless the shadow server has been marked failed.
        this.hassiumHandshakeDone = true;
        if (enabled && !serverSeedAvailable) {
            Constants.LOG.warn("Hassium: SeedGen enabled but LevelStem missing; local worldgen gated off");
        }
        // Hassium handshake has completed; start the Shadow server if configured.
        try { ClientLifecycleHelper.startShadowIfConfigured(); } catch (Throwable t) {
            // Any Throwable from the start attempt is logged at debug level and swallowed so the
            // seed and dimension hand-off below still runs.
            Constants.LOG.debug("Hassium: post-handshake shadow start skipped", t);
        }
        // Pass the server seed and dimension ids on to the Shadow server registry.
        try {
            // The registry gets the seed before the dimension ids; a failure in either call is
            // silently ignored.
            ShadowServerRegistry.getInstance().onServerSeedArrived(seed);
            ShadowServerRegistry.getInstance().onServerDimensionIdsArrived(serverDimensionIds);
        } catch (Throwable ignored) {
            // Shadow server may not be available
        }
        // Only dimensions stored by the Shadow server are marked cacheable.
        try {
            // With no shadow server in the registry, no dimension is marked cacheable for this
            // connection.
            ShadowSeedServer shadow = ShadowServerRegistry.getInstance().get();
            if (shadow != null) {
                for (String dim : shadow.storageDimensions()) {
                    DimensionKey.markCacheable(dim);
                }
            }
        } catch (Throwable ignored) {
        }
        if (enabled) {
            Constants.LOG.info("Hassium: Server SeedGen enabled; world seed will be saved in shadow level.dat");
        }
    }

    @Override
    public boolean isHassiumHandshakeDone() { return hassiumHandshakeDone; }

    @Override
    public void setShadowServerReady(boolean ready) { this.shadowServerReady = ready; }
    @Override
    public boolean isShadowServerReady() { return shadowServerReady; }

    /** 标记 shadow service 不可用。 */
    @Override
    public void setShadowServerFailed(boolean failed) { this.shadowServerFailed = failed; }

    /**
     * Returns whether the Shadow service is currently available for use.
     * Requires all of: handshake done, shadow service ready, not failed.
     */
    public boolean isShadowEngineAvailable() {
        // Example: handshake done, not failed but shadow not yet ready gives false here, while
        // isShadowEngineActive already returns true.
        return hassiumHandshakeDone && shadowServerReady && !shadowServerFailed;
    }

    /**
     * Returns whether the Shadow service is active (handshake done, not failed).
     */
    @Override
    public boolean isShadowEngineActive() {
        return hassiumHandshakeDone && !shadowServerFailed;
    }

    /** Returns whether the shadow service failed to start. */
    @Override
    public boolean isShadowServerFailed() { return shadowServerFailed; }

    @Override
    public long getServerSeed() { return serverSeed; }
    @Override
    public byte[] getServerLevelStemNbt() { return serverLevelStemNbt; }
    @Override
    public boolean isServerSeedGenEnabled() { return serverSeedGenEnabled; }
    @Override
    public boolean isServerSeedAvailable() { return serverSeedAvailable && !seedGenHardDisabled; }
    @Override
    public List<String> getServerDimensionIds() { return serverDimensionIds; }
    @Override
    public void disableSeedGen(String reason) {
        // Both flags are set so the gate holds until a new handshake calls setServerSeedInfo or
        // resetStorage runs.
        seedGenHardDisabled = true;
        serverSeedAvailable = false;
        Constants.LOG.warn("Hassium: SeedGen disabled (cache-only): {}", reason);
    }
    @Override
    public boolean isSeedGenHardDisabled() { return seedGenHardDisabled; }

    // ─── Pending content hashes ───

    public void storePendingContentHash(String dimension, int chunkX, int chunkZ, long contentHash) {
        // Expired entries are swept only on stores; peeks and consumes never evict, so a
        // peek can return an entry older than the TTL.
        evictExpiredEntries();
        // A second store for the same chunk replaces the earlier hash and refreshes its timestamp.
        pendingContentHashes.put(DimensionKey.key(dimension, chunkX, chunkZ),
            new PendingHash(contentHash, System.currentTimeMillis()));
    }

    public void storePendingContentHash(int chunkX, int chunkZ, long contentHash) {
        // The coordinate-only overloads all use the overworld dimension id.
        storePendingContentHash("minecraft:overworld", chunkX, chunkZ, contentHash);
    }

    public long consumePendingContentHash(String dimension, int chunkX, int chunkZ) {
        // Removing the entry means only the first consumer sees the hash; 0L signals no entry, so
        // a stored hash of 0 reads the same as a missing one.
        PendingHash entry = pendingContentHashes.remove(DimensionKey.key(dimension, chunkX, chunkZ));
        return entry != null ? entry.hash() : 0L;
    }

    public long consumePendingContentHash(int chunkX, int chunkZ) {
        return consumePendingContentHash("minecraft:overworld", chunkX, chunkZ);
    }

    @Override
    public long peekPendingContentHash(String dimension, int chunkX, int chunkZ) {
        PendingHash entry = pendingContentHashes.get(DimensionKey.key(dimension, chunkX, chunkZ));
        return entry != null ? entry.hash() : 0L;
    }

    public long peekPendingContentHash(int chunkX, int chunkZ) {
        return peekPendingContentHash("minecraft:overworld", chunkX, chunkZ);
    }

    public void storePendingSectionHashes(String dimension, int chunkX, int chunkZ, long[] sectionHashes) {
        evictExpiredEntries();
        // Shares the throttled sweep with content hashes, so a store to either map can evict stale
        // entries from both.
        pendingSectionHashes.put(DimensionKey.key(dimension, chunkX, chunkZ),
            new PendingSectionHashes(sectionHashes, System.currentTimeMillis()));
    }

    public long[] consumePendingSectionHashes(String dimension, int chunkX, int chunkZ) {
        PendingSectionHashes entry = pendingSectionHashes.remove(DimensionKey.key(dimension, chunkX, chunkZ));
        // Returns null rather than an empty array when nothing is pending for that chunk.
        return entry != null ? entry.hashes() : null;
    }

    public long[] consumePendingSectionHashes(int chunkX, int chunkZ) {
        return consumePendingSectionHashes("minecraft:overworld", chunkX, chunkZ);
    }

    public long[] peekPendingSectionHashes(String dimension, int chunkX, int chunkZ) {
        PendingSectionHashes entry = pendingSectionHashes.get(DimensionKey.key(dimension, chunkX, chunkZ));
        return entry != null ? entry.hashes() : null;
    }

    public long[] peekPendingSectionHashes(int chunkX, int chunkZ) {
        return peekPendingSectionHashes("minecraft:overworld", chunkX, chunkZ);
    }

    // ─── Shadow apply flag ───

    public boolean isApplyInProgress() { return hassiumApplyInProgress.get(); }
    /**
     * The flag lives in a ThreadLocal, so setting it changes isApplyInProgress only on the calling
     * thread and starts false on every other thread.
     */
    @Override
    public void setApplyInProgress(boolean inProgress) { hassiumApplyInProgress.set(inProgress); }

    // ─── Bridge: implementation of ShadowClientApi ───

    @Override
    public String currentServerIp() { return ClientLifecycleHelper.currentServerIp(); }
    /**
     * These overrides hold no state of their own; each forwards straight to a static helper such
     * as ClientMainThreadBudget, JoinWorldFocus, ClientChunkHandler, ClientMetadataHandler or
     * ChunkMeshCompileLog.
     */
    @Override
    public boolean tryAcquireCacheRead() { return ClientMainThreadBudget.tryAcquireCacheRead(); }
    @Override
    public void refundCacheRead() { ClientMainThreadBudget.refundCacheRead(); }
    @Override
    public boolean isJoinBoostActive() { return ClientMainThreadBudget.isJoinBoostActive(); }
    @Override
    public long joinBoostRemainingMs() { return ClientMainThreadBudget.joinBoostRemainingMs(); }
    @Override
    public long getBudgetNs() { return ClientMainThreadBudget.getBudgetNs(); }
    /** Records chunk apply activity with the main-thread budget. */
    @Override
    public void noteChunkApplyActivity() { ClientMainThreadBudget.noteChunkApplyActivity(); }
    @Override
    public void updateFocusFromClient() { JoinWorldFocus.updateFromClient(); }
    @Override
    public boolean shouldDeferFarChunk(int cx, int cz, boolean loadingScreenVisible) { return JoinWorldFocus.shouldDeferFarChunk(cx, cz, loadingScreenVisible); }
    @Override
    public double chunkApplyPriority(int cx, int cz, double fifo) { return JoinWorldFocus.chunkApplyPriority(cx, cz, fifo); }
    @Override
    public <T> Long findStandingKey(ConcurrentHashMap<Long, T> source) { return JoinWorldFocus.findStandingKey(source); }
    @Override
    public <T> void fillDistanceFirst(ConcurrentHashMap<Long, T> source, List<Map.Entry<Long, T>> batch, int limit) { JoinWorldFocus.fillDistanceFirst(source, batch, limit); }
    @Override
    public void logShadowChunkApplyEvent(String phase, ChunkPos pos, boolean renderOnly, TraceOrigin origin) { ClientChunkHandler.logShadowChunkApplyEvent(phase, pos, renderOnly, origin); }
    @Override
    public void onDimensionChanged() { ClientChunkHandler.onDimensionChanged(); }
    @Override
    public void markChunkSectionsDirty(ClientLevel level, int cx, int cz) { ClientChunkHandler.markChunkSectionsDirty(level, cx, cz); }
    @Override
    public void onProbeChunkUnloaded(ChunkPos pos, String dimension) { ClientChunkHandler.onProbeChunkUnloaded(pos, dimension); }
    @Override
    public void scheduleProbeRecheck(ChunkPos pos) { ClientChunkHandler.scheduleProbeRecheck(pos); }
    @Override
    public void runProbeRecheck(ClientLevel level) { ClientChunkHandler.runProbeRecheck(level); }
    @Override
    public void probeChunkState(ChunkPos pos, ClientLevel level, String source) { ClientChunkHandler.probeChunkState(pos, level, source); }
    @Override
    public void probeShadowLightState(ChunkPos pos, ClientLevel level, TraceOrigin fullOrigin, boolean fullRenderOnly, long fullApplySequence, long fullApplyAgeMs, long lightQueueDelayMs, boolean fullAppliedAfterLightQueued, boolean chunkPresent) { ClientChunkHandler.probeShadowLightState(pos, level, fullOrigin, fullRenderOnly, fullApplySequence, fullApplyAgeMs, lightQueueDelayMs, fullAppliedAfterLightQueued, chunkPresent); }
    @Override
    public String stallSnapshot() { return ClientMetadataHandler.stallSnapshot(); }
    @Override
    public void resetMeshCompileLog() { ChunkMeshCompileLog.reset(); }

    // ─── Internal ───

    private void evictExpiredEntries() {
        // Runs at most once per cleanup interval: with the last sweep at 96,000 ms a store at
        // 100,000 ms returns early (4,000 < 5,000), while a store at 101,000 ms sweeps.
        long now = System.currentTimeMillis();
        if (now - lastPendingCleanupTime < PENDING_CLEANUP_INTERVAL_MS) {
            return;
        }
        // The timestamp is updated before scanning so stores during the sweep skip their own scan.
        lastPendingCleanupTime = now;
        // Entries strictly older than the TTL go: at now = 101,000 ms, anything stored before
        // 71,000 ms is removed, while one stored at exactly 71,000 ms stays.
        pendingContentHashes.entrySet().removeIf(e -> now - e.getValue().timestamp() > PENDING_HASH_TTL_MS);
        pendingSectionHashes.entrySet().removeIf(e -> now - e.getValue().timestamp() > PENDING_HASH_TTL_MS);
    }
}
