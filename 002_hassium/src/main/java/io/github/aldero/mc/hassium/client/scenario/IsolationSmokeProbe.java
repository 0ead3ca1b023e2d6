/*
 * Diagnostic probe that checks the integrated server and the shadow server for isolation and
 * reports the results as JSON. arm marks the shadow server context through RuntimeServerContext.
 * scheduleTicks runs on the server thread and schedules a stone block tick and a water fluid tick
 * at the player's position. It counts how many of the two the level then reports as scheduled and
 * waits up to five seconds for that count. appendJson writes a fragment with integration, mode and
 * shadow flags, block entity snapshot counts from the shadow server's injected chunks, and the
 * last tick count.
 */
package io.github.aldero.mc.hassium.client.scenario;

import io.github.aldero.mc.hassium.compat.LevelCompat;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.compat.ShadowBlockEntityCompat;
import io.github.aldero.mc.hassium.compat.ShadowPoiGate;
import io.github.aldero.mc.hassium.server.RuntimeServerContext;
import io.github.aldero.mc.hassium.shadow.light.ShadowLightCompute;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;
import io.github.aldero.mc.hassium.shadow.server.ShadowServerRegistry;
import io.github.aldero.mc.hassium.shadow.storage.ShadowBlockEntitySnapshots;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

public final class IsolationSmokeProbe {

    /**
     * Written on the server thread and read by appendJson; it stays 0 until scheduleTicks
     * completes at least once.
     */
    private static volatile int scheduledChecks;

    private IsolationSmokeProbe() {}

    public static void arm() {
        RuntimeServerContext.beginShadowServer();
    }

    /**
     * Returns 0 without touching the server when there is no integrated server or no client
     * player.
     */
    public static long scheduleTicks(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return 0;
        // Only the UUID crosses to the server thread, where the matching ServerPlayer is looked
        // up.
        UUID id = mc.player.getUUID();
        CompletableFuture<Long> result = new CompletableFuture<>();
        // The task is queued on the server thread, and the future carries its result or failure
        // back to the waiting caller.
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // A player not yet known to the server yields 0 instead of an error.
                if (player == null) {
                    result.complete(0L);
                    return;
                }
                ServerLevel level = PlayerCompat.getServerLevel(player);
                BlockPos pos = player.blockPosition();
                level.scheduleTick(pos, Blocks.STONE, 1);
                level.scheduleTick(pos, Fluids.WATER, 1);
                // Each kind of tick adds 1 if the level reports it as scheduled, giving 0, 1 or 2.
                int accepted = (level.getBlockTicks().hasScheduledTick(pos, Blocks.STONE) ? 1 : 0)
                    + (level.getFluidTicks().hasScheduledTick(pos, Fluids.WATER) ? 1 : 0);
                scheduledChecks = accepted;
                result.complete((long) accepted);
            } catch (Throwable t) {
                // Failures complete the future exceptionally, so the caller sees them at once
                // instead of waiting for the timeout.
                result.completeExceptionally(t);
            }
        });
        try {
            // Blocks for up to 5 seconds; a timeout, interruption or server-side exception is
            // rethrown as IllegalStateException.
            return result.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Integrated tick scheduling probe failed", e);
        }
    }

    public static void appendJson(StringBuilder out, Minecraft mc) {
        ShadowSeedServer shadow = ShadowServerRegistry.getInstance().get();
        // Holds {total snapshots, restored snapshots}; it is {0, 0} without a shadow server, and
        // otherwise counted under callExclusive with each chunk's lock held.
        long[] beSnapshots = shadow == null ? new long[] {0, 0}
            : ShadowPoiGate.callExclusive(shadow, () -> {
                long[] counts = new long[] {0, 0};
                for (Map.Entry<Long, LevelChunk> entry : shadow.injectedChunkEntries()) {
                    // The lambda returns null because only its side effects on counts matter.
                    ShadowLightCompute.withChunkLock(entry.getValue().getPos(), () -> {
                        ShadowBlockEntitySnapshots snapshots =
                            ShadowBlockEntityCompat.snapshots(entry.getValue());
                        // Counts are summed in an array because a lambda cannot assign a captured
                        // local.
                        counts[0] += snapshots.size();
                        counts[1] += snapshots.restoredCount();
                        return null;
                    });
                }
                return counts;
            });
        // Null when there is no shadow server or no client level, which makes
        // shadowDimensionTypeMatches false.
        ServerLevel level = shadow != null && mc.level != null
            ? shadow.level(LevelCompat.getDimensionId(mc.level)) : null;
        // Emits a two-space-indented field ending in a comma and newline, so the caller places it
        // among other JSON fields.
        out.append("  \"isolation\": {\"integrated\": ")
            .append(mc.getSingleplayerServer() != null)
            .append(", \"creativeMode\": ").append(mc.player != null && mc.player.isCreative())
            .append(", \"shadowRunning\": ").append(shadow != null)
            .append(", \"shadowCacheOnly\": ").append(shadow != null && shadow.isCacheOnly())
            .append(", \"shadowBeSnapshots\": ").append(beSnapshots[0])
            .append(", \"shadowBeSnapshotsRestored\": ").append(beSnapshots[1])
            .append(", \"shadowDimensionTypeMatches\": ")
            .append(level != null && level.dimensionType().equals(mc.level.dimensionType()))
            .append(", \"processShadowFlag\": ").append(RuntimeServerContext.isShadowServerContext())
            .append(", \"scheduledChecks\": ").append(scheduledChecks)
            .append("},\n");
    }
}
