/*
 * Replays a binary capture corpus offline through three encoder configurations, checks that each
 * encoded frame decodes back to the same packets in the same order, and writes one CSV row per
 * dataset to the report and stdout. The corpus is a magic int and a dataset count; each dataset
 * holds a name, a dictionary table, a frame count and frames of keyed packet bytes. Encoders and
 * decoders are kept per connection name for the whole dataset, so codecs that keep history see
 * earlier frames. They are closed when the dataset ends, even if a check throws.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.protocol.HassiumPacketIds;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline compression benchmark that replays a captured corpus through the three
 * encoder modes and verifies the decoded packets round-trip.
 */

public final class EgressReplay {
    /**
     * Expects exactly two arguments, the corpus path and the report path; any failed check aborts
     * the whole run with an exception.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("Usage: EgressReplay <corpus.eg3r> <report.csv>");
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(Path.of(args[0])))); BufferedWriter report = Files.newBufferedWriter(Path.of(args[1]))) {
            // Rejects input whose first int is not the fixed magic value.
            if (input.readInt() != 0x45473352) throw new IOException("Invalid replay corpus");
            int datasets = input.readInt();
            report.write("dataset,frames,packets,inputBytes,independentWireBytes,historyWireBytes,templateWireBytes,exactRefs,templateRefs,definitionBytes,independentNanos,historyNanos,templateNanos\n");
            for (int dataset = 0; dataset < datasets; dataset++) {
                String name = input.readUTF();
                int n = input.readInt();
                // Dictionary ids map to their bytes; a repeated id replaces the earlier entry, and
                // an id missing from the table gives null on lookup.
                Map<Integer, byte[]> dictionaries = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    int id = input.readInt();
                    int length = input.readInt();
                    dictionaries.put(id, input.readNBytes(length));
                }
                int frames = input.readInt();
                Map<String, Session> sessions = new HashMap<>();
                long packets = 0, raw = 0, exact = 0, partial = 0, definitions = 0;
                long[] wire = new long[3], nanos = new long[3];
                try {
                    for (int frame = 0; frame < frames; frame++) {
                        String connection = input.readUTF();
                        int dictionaryId = input.readInt();
                        int count = input.readInt();
                        List<EgressFrameCodec.PacketBytes> batch = new ArrayList<>(count);
                        for (int p = 0; p < count; p++) {
                            String key = input.readUTF();
                            int size = input.readInt();
                            // Packet sizes must lie in 1..MAX_FRAME_BYTES; zero, negative or
                            // oversized values stop the replay.
                            if (size <= 0 || size > EgressFrameCodec.MAX_FRAME_BYTES) throw new IOException("Packet bound exceeded");
                            byte[] bytes = input.readNBytes(size);
                            // readNBytes returns fewer bytes at end of stream instead of throwing,
                            // so the length is checked here.
                            if (bytes.length != size) throw new EOFException();
                            batch.add(new EgressFrameCodec.PacketBytes(key, bytes));
                            raw += size;
                            packets++;
                        }
                        Session session = sessions.computeIfAbsent(connection, ignored -> new Session());
                        // Dictionary id 0 means the frame is encoded without a dictionary.
                        EgressFrameCodec.Dictionary dictionary = dictionaryId == 0 ? null :
                            new EgressFrameCodec.Dictionary(dictionaryId, dictionaries.get(dictionaryId));
                        int baseline = 0;
                        // Modes 0, 1 and 2 fill the independent, history and template columns of
                        // the report, in that order.
                        for (int mode = 0; mode < 3; mode++) {
                            long start = System.nanoTime();
                            EgressFrameCodec.Encoded encoded = session.encoders[mode].encode(batch, 1L, dictionary);
                            nanos[mode] += System.nanoTime() - start;
                            // Adds the estimated framing overhead from wireSize, not just the
                            // codec bytes.
                            wire[mode] += wireSize(encoded.bytes().length);
                            // Mode 0 sets the baseline for this frame; modes 1 and 2 fail the run
                            // if their output is larger.
                            if (mode == 0) baseline = encoded.bytes().length;
                            else if (encoded.bytes().length > baseline)
                                throw new IllegalStateException("Final-size selection exceeded independent baseline");
                            // Each mode has its own decoder, so decoder state follows only the
                            // frames of its matching encoder.
                            List<byte[]> restored = session.decoders[mode].decode(encoded.bytes(), dictionaries::get);
                            if (restored.size() != batch.size())
                                throw new IllegalStateException("Replay packet count mismatch");
                            for (int p = 0; p < batch.size(); p++)
                                if (!Arrays.equals(batch.get(p).bytes(), restored.get(p)))
                                    throw new IllegalStateException("Replay packet bytes/order mismatch");
                            // Reference and definition counts are gathered from mode 2 only.
                            if (mode == 2) {
                                exact += encoded.exactReferences();
                                partial += encoded.templateReferences();
                                definitions += encoded.definitionBytes();
                            }
                        }
                    }
                } finally {
                    sessions.values().forEach(Session::close);
                }
                String row = name + "," + frames + "," + packets + "," + raw + "," + wire[0] + "," + wire[1] + "," + wire[2]
                    + "," + exact + "," + partial + "," + definitions + "," + nanos[0] + "," + nanos[1] + "," + nanos[2];
                report.write(row + "\n");
                report.flush();
                System.out.println(row);
            }
            // Any byte after the last dataset is rejected.
            if (input.read() != -1) throw new IOException("Trailing replay corpus bytes");
        }
    }

    /**
     * One per connection name within a dataset; index i of decoders pairs with index i of
     * encoders.
     */
    private static final class Session implements AutoCloseable {
        final EgressFrameCodec[] encoders = new EgressFrameCodec[]{
            new EgressFrameCodec(3, false, false), new EgressFrameCodec(3, true, false),
            new EgressFrameCodec(3, true, true)};
        final EgressFrameCodec[] decoders = new EgressFrameCodec[]{
            new EgressFrameCodec(3), new EgressFrameCodec(3), new EgressFrameCodec(3)};

        @Override
        public void close() {
            for (EgressFrameCodec codec : encoders) codec.close();
            for (EgressFrameCodec codec : decoders) codec.close();
        }
    }

    /**
     * Estimates wire bytes for a frame: for a 200-byte frame, packet = 2 + id length + 2 + 200,
     * and the result adds one byte plus the varint size of packet + 1.
     */
    private static int wireSize(int frame) {
        int packet = 2 + HassiumPacketIds.AGGREGATION_S2C.length() + varIntSize(frame) + frame;
        return packet + 1 + varIntSize(packet + 1);
    }

    /**
     * Counts 7-bit groups: 127 gives 1, 128 gives 2, 16384 gives 3; the unsigned shift makes
     * negative values give 5.
     */
    private static int varIntSize(int n) {
        int size = 1;
        while ((n >>>= 7) != 0) size++;
        return size;
    }

    private EgressReplay() {}
}
