/*
 * Generates and checks a fixed test stream of 512 custom payloads, active only when the platform
 * reports a development environment and a smoke-scenario system property is "egress" or
 * "egressbench". On the server, tickServer sends up to four payloads per tick to each enabled
 * connection, alternating State and Event by sequence parity and mixing bundled, callback and
 * plain sends. Per-connection progress and session ids live in weak maps keyed by the connection.
 * CODEC serializes each payload at most once, and receive on the client rebuilds the expected
 * content from the sequence number with the same helpers, requiring gapless order from zero.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.compat.PacketId;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.compat.ResourceLocationCompat;
import io.github.aldero.mc.hassium.platform.Services;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class EgressFixture {
    /**
     * Total payloads per session: the sender stops at this count and the receiver logs PASS when
     * it reaches it.
     */
    public static final int COUNT = 512;
    public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(ResourceLocationCompat.vanilla(new PacketId(
            "egress_fixture", "typed_state")));
    private static final StreamCodec<RegistryFriendlyByteBuf, Holder<Biome>> BIOME =
            ByteBufCodecs.holderRegistry(Registries.BIOME);
    /**
     * Holds "session:sequence" keys and is never cleared, so encoding the same payload a second
     * time throws; this makes the codec an exactly-once check.
     */
    private static final Set<String> ENCODED = ConcurrentHashMap.newKeySet();
    public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of((buf, payload) -> {
        if (!ENCODED.add(payload.session() + ":" + payload.sequence()))
            throw new IllegalStateException("Mod fixture codec executed twice");
        // Kind byte 0 marks State and 1 marks Event; the decoder rejects any other value.
        buf.writeByte(payload instanceof State ? 0 : 1);
        buf.writeLong(payload.session());
        buf.writeVarInt(payload.sequence());
        if (payload instanceof State state) {
            BIOME.encode(buf, state.biome);
            buf.writeUtf(state.text, 4096);
            buf.writeVarInt(state.values.size());
            for (int value : state.values) buf.writeVarInt(value);
        } else {
            buf.writeLong(((Event) payload).value);
        }
    }, buf -> {
        int kind = buf.readUnsignedByte();
        long session = buf.readLong();
        int sequence = buf.readVarInt();
        if (kind == 1) return new Event(session, sequence, buf.readLong());
        if (kind != 0) throw new IllegalArgumentException("Unknown fixture message kind");
        Holder<Biome> biome = BIOME.decode(buf);
        String text = buf.readUtf(4096);
        int length = buf.readVarInt();
        // The cap of 16 leaves room above what values() can produce, which is at most 8 entries
        // because of sequence % 9.
        if (length < 0 || length > 16) throw new IllegalArgumentException("Fixture list length");
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < length; i++) values.add(buf.readVarInt());
        return new State(session, sequence, biome, text, List.copyOf(values));
    });
    /**
     * Stores the next sequence to send per connection; weak keys let entries go once a connection
     * is no longer referenced.
     */
    private static final Map<Connection, Integer> SENT = new WeakHashMap<>();
    private static final Map<Connection, Long> SESSIONS = new WeakHashMap<>();
    /**
     * Client-side receive state, read and written only inside the synchronized receive and
     * receivedCount.
     */
    private static long clientSession;
    private static int received;

    public static boolean enabled() {
        return Services.PLATFORM.isDevelopmentEnvironment() && (Set.of("egress", "egressbench")
                .contains(System.getProperty("hassium.smokeScenario", ""))
                || Set.of("egress", "egressbench").contains(System.getProperty("hassium.serverSmokeScenario", "")));
    }

    private static String text(int sequence) {
        // The suffix length cycles with the sequence: for example, sequence 152 gives 152 % 150 =
        // 2, so the text ends in "xx".
        return "opaque-Mod-state-" + "x".repeat(sequence % 150);
    }

    private static List<Integer> values(int sequence) {
        List<Integer> values = new ArrayList<>();
        // Sequence 10 yields [10] (10 % 9 = 1), and sequence 17 yields the eight values 17 through
        // 24.
        for (int i = 0; i < sequence % 9; i++) values.add(sequence + i);
        return List.copyOf(values);
    }

    public static void tickServer(MinecraftServer server) {
        if (!enabled()) return;
        // The benchmark scenario takes over the whole tick, and only the server property selects
        // it.
        if ("egressbench".equals(System.getProperty("hassium.serverSmokeScenario"))) {
            EgressBenchmark.tickServer(server);
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Connection connection = PlayerCompat.getConnection(player);
            if (!HassiumConnectionRegistry.isEnabled(connection)) continue;
            int next = SENT.getOrDefault(connection, 0);
            if (next >= COUNT) continue;
            // The session id is taken the first time a connection is seen, so the client sees a
            // new value and restarts its count at sequence 0.
            long session = SESSIONS.computeIfAbsent(connection, ignored -> System.nanoTime());
            List<Packet<? super ClientGamePacketListener>> bundle = new ArrayList<>();
            // Sends at most four payloads per tick and advances next as it goes; starting from 0,
            // one tick sends 0..3 and leaves next at 4.
            for (int i = 0; i < 4 && next < COUNT; i++, next++) {
                Payload payload = next % 2 == 0
                        ? new State(session, next,
                        player.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS),
                        text(next), values(next))
                        : new Event(session, next, next * 100003L);
                var packet = new ClientboundCustomPayloadPacket(payload);
                // COUNT is a multiple of four and each tick starts on a multiple of four, so a
                // whole tick is either bundled or not. Groups 0-3, 12-15, 24-27 and so on are
                // bundled. Outside those groups, multiples of 17 such as 17 and 34 get a logging
                // callback, and the rest are sent plainly.
                if ((next / 4) % 3 == 0) bundle.add(packet);
                else if (next % 17 == 0) {
                    int sequence = next;
                    connection.send(packet, future -> {
                        if (!future.isSuccess())
                            throw new IllegalStateException("Fixture send callback failed", future.cause());
                        Constants.LOG.info("[EGRESS_FIXTURE] callback success sequence={}", sequence);
                    });
                } else connection.send(packet);
            }
            if (!bundle.isEmpty()) {
                var packet = new ClientboundBundlePacket(bundle);
                // next is the value after the loop, so bundles ending at 4, 28, 52 and so on get a
                // callback, which is every other bundled group.
                if (next % 24 == 4) connection.send(packet,
                        future -> {
                            if (!future.isSuccess())
                                throw new IllegalStateException("Fixture bundle callback failed", future.cause());
                            Constants.LOG.info("[EGRESS_FIXTURE] bundle callback success");
                        });
                else connection.send(packet);
            }
            // Once the stored value reaches COUNT, later ticks skip this connection at the check
            // above.
            SENT.put(connection, next);
            if (next == COUNT)
                Constants.LOG.info("[EGRESS_FIXTURE] SENT count={} metrics={}", COUNT, EgressPipeline.METRICS.snapshot());
        }
    }

    /**
     * Builds the same payload tickServer would send for a sequence, but uses the biome holder the
     * caller supplies.
     */
    static Payload sample(long session, int sequence, Holder<Biome> biome) {
        return sequence % 2 == 0 ? new State(session, sequence, biome, text(sequence), values(sequence))
                : new Event(session, sequence, sequence * 100003L);
    }

    public static synchronized int receivedCount() {
        return received;
    }

    public static synchronized void receive(Payload payload) {
        if (!enabled()) throw new IllegalStateException("Fixture outside test scenario");
        // A payload with an unseen session must be sequence 0; it replaces the tracked session and
        // resets the count.
        if (payload.session() != clientSession) {
            if (payload.sequence() != 0) throw new IllegalStateException("Fixture session did not start at zero");
            clientSession = payload.session();
            received = 0;
        }
        // Requires each sequence exactly once and in order, so a duplicate, gap or reordering
        // fails here.
        if (payload.sequence() != received)
            throw new IllegalStateException("Fixture order/execution mismatch " + received + "/" + payload.sequence());
        if (payload instanceof State state) {
            // Recomputes the expected biome, text and list from the running count rather than
            // trusting the payload.
            if (!state.biome.is(Biomes.PLAINS) || !state.text.equals(text(received))
                    || !state.values.equals(values(received)))
                throw new IllegalStateException("Fixture registry/string/list mismatch");
        } else if (((Event) payload).value != received * 100003L)
            throw new IllegalStateException("Fixture event mismatch");
        received++;
        if (received == COUNT)
            Constants.LOG.info("[EGRESS_FIXTURE] PASS count={} typed state/event, registry, strings, lists, bundles, exactly-once", received);
    }

    private EgressFixture() {
    }

    /**
     * Both records report the same TYPE, so one CODEC handles them and tells them apart by its
     * kind byte.
     */
    public sealed interface Payload extends CustomPacketPayload permits State, Event {
        long session();

        int sequence();

        @Override
        default Type<Payload> type() {
            return TYPE;
        }
    }

    public record State(long session, int sequence, Holder<Biome> biome, String text,
                        List<Integer> values) implements Payload {
    }

    public record Event(long session, int sequence, long value) implements Payload {
    }
}
