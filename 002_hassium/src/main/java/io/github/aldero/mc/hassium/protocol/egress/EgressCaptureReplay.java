/*
 * Offline tool that reads a JSON-lines capture, rebuilds the packets of every aggregated frame,
 * re-encodes them under three codec modes and writes per-phase size and timing rows to CSV. The
 * read pass handles three row sources. phase_v3 rows switch the current phase. native_v3 rows map
 * packet ids to type names and collect dictionaries from dictionary-sync payloads. agg_v3 rows are
 * decoded by a per-connection receiver. The replay pass then walks the frames phase by phase for
 * each repeat and mode. It encodes with fresh per-connection senders and checks sizes against mode
 * 0. It optionally checks that mode 2 reproduces the captured bytes, and requires that a verifier
 * decodes the original packets. Because codecs carry per-connection history, frames are processed
 * in capture order.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.aldero.mc.hassium.protocol.DictionaryManager;
import io.github.aldero.mc.hassium.protocol.DictionarySnapshot;
import io.github.aldero.mc.hassium.protocol.HassiumPacketIds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Offline verifier and exact-wire measurement for a v3 capture. */
public final class EgressCaptureReplay {
    /**
     * Holds only the receiving codec for one captured connection during the read pass; all are
     * closed when reading ends.
     */
    private static final class Session implements AutoCloseable {
        final EgressFrameCodec receiver = new EgressFrameCodec(3);

        @Override
        public void close() {
            receiver.close();
        }
    }

    /**
     * One captured aggregate frame: its decoded packets, the exact captured bytes, the session
     * epoch from its header and its training dictionary, null for epoch 0.
     */
    private record ReplayFrame(String connection, String phase, List<EgressFrameCodec.PacketBytes> packets,
                               byte[] captured, long epoch, EgressFrameCodec.Dictionary dictionary) {
    }

    /**
     * Per-connection codec pair for one mode; the verifier decodes exactly what the sender
     * produced, so both histories advance together.
     */
    private static final class ReplayState implements AutoCloseable {
        final EgressFrameCodec sender;
        final EgressFrameCodec verifier = new EgressFrameCodec(3);

        ReplayState(int mode) {
            // Mode 0 passes false, false; mode 1 true, false; mode 2 true, true, matching the CSV
            // labels independent, history and template.
            sender = new EgressFrameCodec(3, mode != 0, mode == 2);
        }

        @Override
        public void close() {
            sender.close();
            verifier.close();
        }
    }

    /**
     * Per-phase totals; wire, wall and cpu are indexed by mode, and the three template counters
     * stay -1 in the CSV when no template statistics were gathered.
     */
    private static final class Phase {
        long frames;
        long packets;
        long actualWire;
        long exact;
        long partial;
        long definitions;
        long attempts = -1;
        long skips = -1;
        long wins = -1;
        final long[] wire = new long[3];
        final long[] wall = new long[3];
        final long[] cpu = new long[3];
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 4)
            throw new IllegalArgumentException("Usage: EgressCaptureReplay <native.jsonl> <report.csv> [repeats=1] [verifySelected=true]");
        // Optional arguments: repeats must be 1..20.
        int repeats = args.length >= 3 ? Integer.parseInt(args[2]) : 1;
        if (repeats < 1 || repeats > 20) throw new IllegalArgumentException("Repeats must be 1..20");
        // verifySelected defaults to true when absent; any value other than "true"
        // (case-insensitive) disables the captured-bytes check.
        boolean verifySelected = args.length < 4 || Boolean.parseBoolean(args[3]);
        Map<Integer, byte[]> dictionaries = new HashMap<>();
        Map<Integer, String> packetTypes = new HashMap<>();
        Map<String, Session> sessions = new HashMap<>();
        Map<String, Phase> phases = new LinkedHashMap<>();
        Map<Integer, EgressFrameCodec.Dictionary> immutableDictionaries = new HashMap<>();
        List<ReplayFrame> frames = new ArrayList<>();
        // Frames before any phase row are attributed to warmup.
        String phase = "warmup";
        // Stays -1 until a dictionary-sync row is seen; it names custom payload packets and feeds
        // wireSize.
        int customPayloadId = -1;
        try (BufferedReader input = Files.newBufferedReader(Path.of(args[0]))) {
            String line;
            while ((line = input.readLine()) != null) {
                JsonObject row = JsonParser.parseString(line).getAsJsonObject();
                String source = row.get("src").getAsString();
                String type = row.get("type").getAsString();
                if (source.equals("phase_v3")) {
                    phase = type;
                    continue;
                }
                if (!source.equals("native_v3") && !source.equals("agg_v3")) continue;
                byte[] bytes = Base64.getDecoder().decode(row.get("payload").getAsString());
                if (source.equals("native_v3")) {
                    EgressBytes.Reader r = new EgressBytes.Reader(bytes);
                    int id = r.integer(Integer.MAX_VALUE);
                    packetTypes.put(id, type);
                    // Sync payload layout: channel string, length-prefixed body; inside the body,
                    // one skipped leading byte, the dictionary, its epoch and a 64-bit hash from
                    // two fixed ints.
                    if (type.equals(HassiumPacketIds.DICTIONARY_SYNC_S2C)) {
                        customPayloadId = id;
                        r.utf(32_767);
                        int bodyLength = r.integer(EgressFrameCodec.MAX_FRAME_BYTES);
                        EgressBytes.Reader body = new EgressBytes.Reader(r.bytes(bodyLength));
                        r.end();
                        body.octet();
                        byte[] dictionary = body.bytes(body.integer(DictionaryManager.MAX_DICTIONARY_BYTES));
                        int epoch = body.integer(Integer.MAX_VALUE);
                        // Masking the low word keeps its sign from spreading over the high word;
                        // e.g. high 1 and low -1 give 0x1_FFFF_FFFF.
                        long hash = (((long) body.fixedInt()) << 32) | (body.fixedInt() & 0xFFFF_FFFFL);
                        body.end();
                        // Empty dictionaries are not stored, so their epoch resolves to null
                        // through dictionaries::get.
                        if (dictionary.length > 0) {
                            if (DictionarySnapshot.hash(dictionary) != hash)
                                throw new IllegalStateException("Captured dictionary hash mismatch");
                            dictionaries.put(epoch, dictionary);
                        }
                    }
                    continue;
                }
                String connection = row.get("conn").getAsString();
                Session session = sessions.computeIfAbsent(connection, ignored -> new Session());
                EgressBytes.Reader header = new EgressBytes.Reader(bytes);
                // The cap of VERSION makes any higher version fail inside integer() before the
                // comparison.
                if (header.integer(EgressFrameCodec.VERSION) != EgressFrameCodec.VERSION)
                    throw new IllegalStateException("Not a v3 capture");
                // The header reader serves only to read the version and this epoch; the full frame
                // goes to decode.
                long sessionEpoch = header.number();
                // The receiver is reused across one connection's frames, so decoding depends on
                // capture order.
                List<byte[]> restored = session.receiver.decode(bytes, dictionaries::get);
                List<EgressFrameCodec.PacketBytes> packets = new ArrayList<>();
                for (byte[] packet : restored) {
                    EgressBytes.Reader nativePacket = new EgressBytes.Reader(packet);
                    int id = nativePacket.integer(Integer.MAX_VALUE);
                    // Custom payloads are keyed by channel string, others by the captured type
                    // name, or "native:<id>" when no native row named the id.
                    String key = id == customPayloadId ? nativePacket.utf(32_767)
                        : packetTypes.getOrDefault(id, "native:" + id);
                    packets.add(new EgressFrameCodec.PacketBytes(key, packet));
                }
                Phase totals = phases.computeIfAbsent(phase, ignored -> new Phase());
                totals.frames++;
                totals.packets += packets.size();
                // Counts the captured frame as it would travel inside an aggregation packet; see
                // wireSize.
                totals.actualWire += wireSize(bytes.length, customPayloadId);
                int epoch = row.get("trainedEpoch").getAsInt();
                // One Dictionary instance is shared per epoch; if no sync row stored that epoch,
                // it wraps null.
                EgressFrameCodec.Dictionary dictionary = epoch == 0 ? null
                    : immutableDictionaries.computeIfAbsent(epoch, id -> new EgressFrameCodec.Dictionary(id, dictionaries.get(id)));
                frames.add(new ReplayFrame(connection, phase, List.copyOf(packets), bytes, sessionEpoch, dictionary));
            }
        } finally {
            sessions.values().forEach(Session::close);
        }

        // Mode 0 frame sizes, filled before modes 1 and 2 of the same iteration compare against
        // them.
        int[] baselineLengths = new int[frames.size()];
        for (int iteration = 0; iteration < repeats; iteration++) {
            for (int mode = 0; mode < 3; mode++) {
                // Fresh states per mode and iteration, so each run starts from empty history.
                Map<String, ReplayState> states = new HashMap<>();
                try {
                    // Groups consecutive frames of one phase; a phase name recurring later is a
                    // separate run adding to the same totals.
                    for (int start = 0; start < frames.size(); ) {
                        int end = start + 1;
                        String name = frames.get(start).phase();
                        while (end < frames.size() && frames.get(end).phase().equals(name)) end++;
                        List<EgressFrameCodec.Encoded> encodedFrames = new ArrayList<>(end - start);
                        for (int i = start; i < end; i++) {
                            String connection = frames.get(i).connection();
                            // States are created before the clocks start, so codec construction is
                            // not timed.
                            if (!states.containsKey(connection)) states.put(connection, new ReplayState(mode));
                        }
                        // Template counters are sampled only on mode 2's last iteration; if
                        // templateStats returns null, the counters stay -1.
                        long[] before = mode == 2 && iteration == repeats - 1 ? templateStats(states) : null;
                        long wall = System.nanoTime();
                        long cpu = EgressCpuClock.now();
                        // Only encoding is timed; verification follows outside the measured
                        // region.
                        for (int i = start; i < end; i++) {
                            ReplayFrame frame = frames.get(i);
                            encodedFrames.add(states.get(frame.connection()).sender
                                .encode(frame.packets(), frame.epoch(), frame.dictionary()));
                        }
                        Phase totals = phases.get(name);
                        long elapsedWall = System.nanoTime() - wall;
                        long elapsedCpu = EgressCpuClock.now() - cpu;
                        // With repeats above 1 the first iteration is warmup and its times are
                        // dropped; e.g. repeats 3 keeps two iterations, later divided by 2.
                        if (repeats == 1 || iteration > 0) {
                            totals.wall[mode] += elapsedWall;
                            totals.cpu[mode] += elapsedCpu;
                        }
                        if (before != null) {
                            long[] after = templateStats(states);
                            // The first contribution replaces the -1 markers with 0 before adding
                            // the deltas.
                            if (totals.attempts < 0) totals.attempts = totals.skips = totals.wins = 0;
                            totals.attempts += after[0] - before[0];
                            totals.skips += after[1] - before[1];
                            totals.wins += after[2] - before[2];
                        }
                        for (int i = start; i < end; i++) {
                            ReplayFrame frame = frames.get(i);
                            EgressFrameCodec.Encoded encoded = encodedFrames.get(i - start);
                            // Sizes are added only on the last iteration so repeats do not
                            // multiply them.
                            if (iteration == repeats - 1) {
                                totals.wire[mode] += wireSize(encoded.bytes().length, customPayloadId);
                            }
                            if (mode == 0) baselineLengths[i] = encoded.bytes().length;
                            else if (encoded.bytes().length > baselineLengths[i])
                                throw new IllegalStateException("Final-size selection exceeded baseline");
                            // Compares mode 2's output byte for byte with what the server actually
                            // sent.
                            if (mode == 2 && verifySelected && !Arrays.equals(encoded.bytes(), frame.captured()))
                                throw new IllegalStateException("Replay did not reproduce the actual selected frame");
                            // Decoding with the same connection's verifier keeps its history
                            // aligned with the sender's.
                            List<byte[]> replayed = states.get(frame.connection()).verifier
                                .decode(encoded.bytes(), dictionaries::get);
                            if (replayed.size() != frame.packets().size())
                                throw new IllegalStateException("Replay packet count mismatch");
                            for (int p = 0; p < replayed.size(); p++) {
                                if (!Arrays.equals(frame.packets().get(p).bytes(), replayed.get(p)))
                                    throw new IllegalStateException("Replay packet bytes/order mismatch");
                            }
                            if (mode == 2 && iteration == repeats - 1) {
                                totals.exact += encoded.exactReferences();
                                totals.partial += encoded.templateReferences();
                                totals.definitions += encoded.definitionBytes();
                            }
                        }
                        start = end;
                    }
                } finally {
                    states.values().forEach(ReplayState::close);
                }
            }
        }
        try (BufferedWriter out = Files.newBufferedWriter(Path.of(args[1]))) {
            out.write("phase,frames,packets,actualAggregateWire,independentAggregateWire,historyAggregateWire,templateAggregateWire,exactRefs,templateRefs,definitionBytes,independentWallNs,historyWallNs,templateWallNs,independentCpuNs,historyCpuNs,templateCpuNs,templateAttempts,templateSkips,templateWinningFrames\n");
            for (Map.Entry<String, Phase> entry : phases.entrySet()) {
                // Divides by the number of timed iterations: 1 when repeats is 1, otherwise
                // repeats - 1.
                int measured = Math.max(1, repeats - 1);
                for (int mode = 0; mode < 3; mode++) {
                    entry.getValue().wall[mode] /= measured;
                    entry.getValue().cpu[mode] /= measured;
                }
                Phase p = entry.getValue();
                String row = entry.getKey() + "," + p.frames + "," + p.packets + "," + p.actualWire + "," + p.wire[0] + "," + p.wire[1] + "," + p.wire[2]
                    + "," + p.exact + "," + p.partial + "," + p.definitions + "," + p.wall[0] + "," + p.wall[1] + "," + p.wall[2]
                    + "," + p.cpu[0] + "," + p.cpu[1] + "," + p.cpu[2] + "," + p.attempts + "," + p.skips + "," + p.wins;
                out.write(row + "\n");
                System.out.println(row);
            }
        }
    }

    /**
     * Looks templateStats up by reflection and returns null when EgressFrameCodec has no public
     * method of that name. Otherwise it sums the Long accessors attempts, skips and wins of each
     * sender's result into a three-element array.
     */
    private static long[] templateStats(Map<String, ReplayState> states) throws Exception {
        Optional<Method> method = Arrays.stream(EgressFrameCodec.class.getMethods())
            .filter(m -> m.getName().equals("templateStats")).findFirst();
        if (method.isEmpty()) return null;
        long[] result = new long[3];
        String[] names = {"attempts", "skips", "wins"};
        for (ReplayState state : states.values()) {
            Object stats = method.get().invoke(state.sender);
            for (int i = 0; i < 3; i++) result[i] += (Long) stats.getClass().getMethod(names[i]).invoke(stats);
        }
        return result;
    }

    /**
     * Size of one frame wrapped as a custom payload. The inner packet is the packet id varint, a
     * one-byte string length plus the channel name, then the frame-length varint and the frame.
     * Outside it come one more byte and a length prefix covering packet + 1. The single length
     * byte holds only while the channel name is under 128 characters, and an id of -1 counts as
     * five bytes.
     */
    private static int wireSize(int frame, int packetId) {
        int packet = varIntSize(packetId) + 1 + HassiumPacketIds.AGGREGATION_S2C.length()
            + varIntSize(frame) + frame;
        return packet + 1 + varIntSize(packet + 1);
    }

    /**
     * The unsigned shift makes negative values count five bytes; e.g. 300 gives 2 and 127 gives 1.
     */
    private static int varIntSize(int n) {
        int size = 1;
        while ((n >>>= 7) != 0) size++;
        return size;
    }

    private EgressCaptureReplay() {
    }
}
