/*
 * Drives a timed five-phase server workload for egress measurement, advanced one step per call of
 * tickServer. Each call picks the first online player whose connection is enabled in
 * HassiumConnectionRegistry and derives the phase from wall-clock time since the first call that
 * found one. On every phase change it logs a metrics snapshot and exports the phase name. In the
 * entities phase it spawns 128 AI-less pigs and moves them around that player each tick. In the
 * mods phase it sends 100 custom payload packets per tick. All state is static, so the schedule
 * runs once per server process.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.compat.EgressFixtureCompat;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.protocol.AggregatedPacketExporter;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/** Timed server-side workload for egress benchmarks. */
final class EgressBenchmark {
    /**
     * Wall-clock ms of the first call that found an enabled player; 0 means not yet started, so
     * phase timing begins there.
     */
    private static long started;
    /**
     * nanoTime captured at the same moment and passed to EgressFixture.sample with every generated
     * payload.
     */
    private static long session;
    /**
     * Starts at -1 so the first tick always counts as a phase change and logs "warmup".
     */
    private static int phase = -1;
    /**
     * Counts across all mods-phase packets and is never reset.
     */
    private static int sequence;
    /**
     * Pigs spawned on entering the entities phase, kept so later ticks can move and then discard
     * them.
     */
    private static final List<Pig> pigs = new ArrayList<>();

    static void tickServer(MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayers().stream()
            .filter(p -> HassiumConnectionRegistry.isEnabled(PlayerCompat.getConnection(p))).findFirst()
            .orElse(null);
        // With no enabled player nothing happens, and the clock does not start.
        if (player == null) return;
        long now = System.currentTimeMillis();
        if (started == 0L) {
            started = now;
            session = System.nanoTime();
        }
        long elapsed = now - started;
        // Boundaries in ms: warmup below 25 s, idle to 45 s, entities to 65 s, mods to 85 s, then
        // done; e.g. elapsed 50_000 gives phase 2.
        int nextPhase = elapsed < 25_000L ? 0 : elapsed < 45_000L ? 1 : elapsed < 65_000L ? 2 : elapsed < 85_000L ? 3 : 4;
        if (nextPhase != phase) {
            phase = nextPhase;
            String name = phase == 0 ? "warmup" : phase == 1 ? "idle" : phase == 2 ? "entities" : phase == 3 ? "mods" : "done";
            Constants.LOG.info("[EGRESS_BENCH] phase={} timestampMs={} metrics={}", name, now, EgressPipeline.METRICS.snapshot());
            AggregatedPacketExporter.exportPhase(name);
            if (phase == 2) {
                // Lays pigs out in a 16 by 8 grid: i % 16 gives x offsets -8..7 and i / 16 gives z
                // offsets -4..3, so i = 17 lands at x-7, z-3.
                for (int i = 0; i < 128; i++) {
                    Pig pig = EgressFixtureCompat.pig(player.level());
                    pig.setNoAi(true);
                    pig.setPos(player.getX() + (i % 16) - 8.0, player.getY() + 2.0, player.getZ() + (i / 16) - 4.0);
                    player.level().addFreshEntity(pig);
                    pigs.add(pig);
                }
            } else if (phase == 3 || phase == 4) {
                // Entering mods discards and clears the pigs; entering done finds the list already
                // empty unless the mods phase was skipped.
                pigs.forEach(Entity::discard);
                pigs.clear();
            }
        }
        // Each tick shifts the whole grid along a circle of radius one block, with a period of
        // about 2π·300 ms ≈ 1.9 s, so every pig keeps producing movement.
        if (phase == 2) {
            for (int i = 0; i < pigs.size(); i++) {
                pigs.get(i).setPos(player.getX() + (i % 16) - 8.0 + Math.sin(elapsed / 300.0), player.getY() + 2.0,
                    player.getZ() + (i / 16) - 4.0 + Math.cos(elapsed / 300.0));
            }
        } else if (phase == 3) {
            Holder.Reference<Biome> biome = player.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
            // 100 packets per tick, each taking the next sequence number.
            for (int i = 0; i < 100; i++) PlayerCompat.getConnection(player)
                .send(new ClientboundCustomPayloadPacket(EgressFixture.sample(session, sequence++, biome)));
        }
    }

    private EgressBenchmark() {
    }
}
