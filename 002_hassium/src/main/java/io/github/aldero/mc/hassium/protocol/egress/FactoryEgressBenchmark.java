/*
 * Runs a timed benchmark only when the system property hassium.serverSmokeScenario names one of
 * three factory scenarios, and does nothing for any other value. Each call to tickServer advances
 * a state machine held in static fields. The first call with a player list freezes the tick rate.
 * When a Hassium-enabled player appears, it logs a warmup phase; once something else unfreezes the
 * server, it validates the player position and tick rate and starts measuring. It then logs a
 * sample about once per second and finishes after 20 seconds, freezing the server again.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.protocol.AggregatedPacketExporter;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FactoryEgressBenchmark {
    private static final String SCENARIO = System.getProperty("hassium.serverSmokeScenario", "");
    private static final boolean ENABLED = Set.of("factoryegress20", "factoryegress100", "factoryegress200").contains(SCENARIO);
    /**
     * A zero in joined or measuring means that phase has not been reached yet.
     */
    private static long joined, measuring, lastSample, ticks, sampledTicks;
    private static boolean done, prepared;

    public static void tickServer(MinecraftServer server) {
        if (!ENABLED || done) return;
        if (server.getPlayerList() == null) return;
        if (!prepared) {
            server.tickRateManager().setFrozen(true);
            prepared = true;
        }
        long now = System.currentTimeMillis();
        ServerPlayer player = server.getPlayerList().getPlayers().stream()
            .filter(p -> HassiumConnectionRegistry.isEnabled(PlayerCompat.getConnection(p)))
            .findFirst().orElse(null);
        // Waits until some player's connection is marked Hassium-enabled.
        if (player == null) return;
        if (joined == 0) {
            joined = now;
            AggregatedPacketExporter.exportPhase("warmup");
            Constants.LOG.info("[FACTORY_BENCH] phase=warmup timestampMs={} pos={},{},{} frozen=true metrics={}",
                now, player.getX(), player.getY(), player.getZ(), EgressPipeline.METRICS.snapshot());
        }
        // Unfreezing is left to other code; this method only observes that it happened.
        if (measuring == 0 && !server.tickRateManager().isFrozen()) {
            // The target rate is the scenario suffix, for example "factoryegress100" gives 100.
            int rate = Integer.parseInt(SCENARIO.substring("factoryegress".length()));
            // The player must be within 1.0 of x 72.5 and z 79.5, and within 8.0 of y 78.0.
            if (Math.abs(player.getX() - 72.5) > 1.0 || Math.abs(player.getY() - 78.0) > 8.0
                || Math.abs(player.getZ() - 79.5) > 1.0)
                throw new IllegalStateException("Factory benchmark camera was not ready: " + player.position());
            if (server.tickRateManager().tickrate() != rate)
                throw new IllegalStateException("Factory tick rate mismatch");
            lastSample = measuring = now;
            Constants.LOG.info("[FACTORY_BENCH] phase=factory_{} timestampMs={} ticks=0 pos={},{},{} metrics={}",
                rate, now, player.getX(), player.getY(), player.getZ(), EgressPipeline.METRICS.snapshot());
            AggregatedPacketExporter.exportPhase("factory_" + rate);
            // Returns here, so the tick that starts measuring is not counted.
            return;
        }
        if (measuring == 0) return;
        ticks++;
        if (now - lastSample >= 1_000) {
            // Ticks since the last sample divided by elapsed time: 100 ticks over 1000 ms gives
            // 100.0.
            double actualTps = (ticks - sampledTicks) * 1_000.0 / (now - lastSample);
            Constants.LOG.info("[FACTORY_BENCH] sample timestampMs={} ticks={} actualTPS={} metrics={}",
                now, ticks, actualTps, EgressPipeline.METRICS.snapshot());
            sampledTicks = ticks;
            lastSample = now;
        }
        // Ends 20 seconds after measuring began; for example 2000 ticks over 20000 ms report an
        // actual TPS of 100.0.
        if (now - measuring >= 20_000) {
            done = true;
            Constants.LOG.info("[FACTORY_BENCH] phase=done timestampMs={} ticks={} elapsedMs={} actualTPS={} metrics={}",
                now, ticks, now - measuring, ticks * 1_000.0 / (now - measuring), EgressPipeline.METRICS.snapshot());
            AggregatedPacketExporter.exportPhase("done");
            // Freezes the server again, and done makes every later call return at once.
            server.tickRateManager().setFrozen(true);
        }
    }

    private FactoryEgressBenchmark() {}
}
