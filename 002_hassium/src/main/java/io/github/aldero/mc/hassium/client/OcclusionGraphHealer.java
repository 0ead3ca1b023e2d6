/*
 * Tracks chunk columns reported as applied and, from a per-frame hook, looks for a mesher stall
 * that leaves them unmeshed. Callers record columns through onChunkApplied, and onFrameTail scans
 * them at most once a second. A scan counts the columns that are in the current dimension, within
 * render reach, still held by the client, and not yet meshed according to ChunkMeshCompileLog.
 * When shouldHeal accepts that count and the timing, the level renderer's section occlusion graph
 * is invalidated and a log line is written. reset clears the columns, timers and heal count
 * together.
 */
package io.github.aldero.mc.hassium.client;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.compat.ChunkShapeCompat;
import io.github.aldero.mc.hassium.mixin.client.LevelRendererAccessor;
import io.github.aldero.mc.hassium.shadow.light.ShadowLightCompute;
import io.github.aldero.mc.hassium.shadow.light.ShadowVanillaLightPipeline;
import io.github.aldero.mc.hassium.shadow.server.ShadowServerRegistry;
import io.github.aldero.mc.hassium.utils.DimensionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

public final class OcclusionGraphHealer {

    /** Minimum number of in-reach applied-but-unmeshed chunks that counts as a stall. */
    static final int GAP_THRESHOLD = 8;
    /** A compile more recent than this means the mesher is not stalled. */
    static final long STALL_MS = 5_000;
    /**
     * Minimum gap between two heals; the first heal is exempt because lastHealMs starts at 0.
     */
    static final long HEAL_COOLDOWN_MS = 10_000;
    /** Hard cap on heals per session. */
    static final int MAX_HEALS_PER_SESSION = 12;

    /**
     * Scans are throttled to this interval; the frames in between return right after the clock
     * check.
     */
    private static final long SCAN_INTERVAL_MS = 1_000;
    /**
     * Caps only the coordinates kept for the log line; the unmeshed count still includes every
     * matching column.
     */
    private static final int SAMPLE_LIMIT = 8;

    /**
     * Used as a concurrent set of packed dimension and chunk keys, so onFrameTail can remove
     * entries while iterating without a ConcurrentModificationException.
     */
    private static final ConcurrentHashMap<Long, Boolean> APPLIED_COLUMNS = new ConcurrentHashMap<>();
    /**
     * Scan time, last heal time and heal count; reset zeroes all three.
     */
    private static volatile long lastScanMs;
    private static volatile long lastHealMs;
    private static volatile int healsThisSession;

    private OcclusionGraphHealer() {}

    /**
     * Re-applying a column overwrites the same key, so duplicates are not counted twice.
     */
    public static void onChunkApplied(String dimension, int chunkX, int chunkZ) {
        APPLIED_COLUMNS.put(DimensionKey.key(dimension, chunkX, chunkZ), Boolean.TRUE);
    }

    public static void reset() {
        APPLIED_COLUMNS.clear();
        lastScanMs = 0;
        lastHealMs = 0;
        healsThisSession = 0;
    }

    /**
     * Trace: a gap of 10, now at 20000, last compile at 14000 and last heal at 12000 pass the
     * stall check (6000 ≥ 5000) but fail the cooldown (8000 < 10000); at now 22000 the result is
     * true.
     */
    static boolean shouldHeal(int unmeshedGap, long nowMs, long lastCompileMs,
                              long lastHealMs, int healsSoFar) {
        if (unmeshedGap < GAP_THRESHOLD) return false;
        if (healsSoFar >= MAX_HEALS_PER_SESSION) return false;
        if (lastCompileMs == 0) return false; // nothing compiled yet
        if (nowMs - lastCompileMs < STALL_MS) return false; // recent compile, not stalled
        // A lastHealMs of 0 means no heal yet, so the cooldown does not apply.
        if (lastHealMs != 0 && nowMs - lastHealMs < HEAL_COOLDOWN_MS) return false;
        return true;
    }

    public static void onFrameTail() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || mc.options == null) return;
        // Scans run only while a shadow server is registered.
        if (ShadowServerRegistry.getInstance().get() == null) return;

        long now = System.currentTimeMillis();
        if (now - lastScanMs < SCAN_INTERVAL_MS) return;
        // The scan time is stored before scanning, so a scan that ends without a heal still starts
        // the next interval.
        lastScanMs = now;

        String dimension = ShadowVanillaLightPipeline.currentDimension();
        if (dimension == null) return;
        int renderRange = mc.options.getEffectiveRenderDistance();
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives,
        // so block -1 maps to chunk -1.
        ChunkPos center = new ChunkPos(mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4);

        int unmeshed = 0;
        List<long[]> stranded = new ArrayList<>();
        for (Map.Entry<Long, Boolean> e : APPLIED_COLUMNS.entrySet()) {
            long key = e.getKey();
            // Columns from other dimensions are skipped but kept for later scans in their own
            // dimension.
            if (!dimension.equals(DimensionKey.dimensionOf(key))) continue;
            int x = DimensionKey.chunkXOf(key);
            int z = DimensionKey.chunkZOf(key);
            if (!ChunkShapeCompat.renderReachContains(center.x(), center.z(), renderRange, x, z)) continue;
            if (!ShadowLightCompute.clientHasChunk(x, z)) {
                APPLIED_COLUMNS.remove(key); // unloaded, not a gap
                continue;
            }
            if (!ChunkMeshCompileLog.hasMeshedColumn(x, z)) {
                unmeshed++;
                if (stranded.size() < SAMPLE_LIMIT) stranded.add(new long[] {x, z});
            }
        }

        if (!shouldHeal(unmeshed, now, ChunkMeshCompileLog.lastMeshCompileMs(),
            lastHealMs, healsThisSession)) {
            return;
        }

        // Read before the invalidation so the log shows the meshed count at the moment of the
        // stall.
        int meshedBefore = ChunkMeshCompileLog.meshedColumnCount();
        // The heal time and count are updated before the invalidation, so the cooldown and the cap
        // of 12 hold even if the log call fails.
        lastHealMs = now;
        healsThisSession++;
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < stranded.size(); i++) {
            if (i > 0) samples.append(' ');
            samples.append('(').append(stranded.get(i)[0]).append(',').append(stranded.get(i)[1]).append(')');
        }
        // Invalidate the occlusion graph to force a full re-BFS.
        ((LevelRendererAccessor) mc.levelRenderer).hassium$getSectionOcclusionGraph().invalidate();
        Constants.LOG.info(
            "[OCC_HEAL] appliedInReach-unmeshed={} meshed={} heals={} sample-stranded={} (invalidate -> full graph re-BFS)",
            unmeshed, meshedBefore, healsThisSession, samples);
    }
}
