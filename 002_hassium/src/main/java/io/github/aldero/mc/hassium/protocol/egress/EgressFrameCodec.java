/*
 * Packs a batch of packet byte arrays into one versioned frame and restores them on the receiving
 * side. encode joins the packets into a length-prefixed logical buffer and checksums it with
 * CRC32C. It then compares a raw frame, zstd against recent history, and zstd with no dictionary
 * or a trained one, optionally also on a template-mapped form, and keeps the smallest frame. Each
 * side tracks an epoch, a per-epoch frame sequence, a 64 KiB history window and a
 * TemplateDictionary, and decode repeats the encoder's updates. Frames therefore must be decoded
 * in exactly the order they were encoded, and a new epoch resets all of that state. Public methods
 * are synchronized and throw once the codec is closed.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.compression.ZstdRuntimeBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.zip.CRC32C;

public final class EgressFrameCodec implements AutoCloseable {
    /**
     * Written first in every frame header; decode rejects any other value.
     */
    public static final int VERSION = 3;
    /**
     * Bounds both each single packet and the whole encoded frame.
     */
    public static final int MAX_FRAME_BYTES = 1048064;
    public static final int MAX_LOGICAL_BYTES = 8388608;
    public static final int MAX_PACKETS = 4096;
    public static final int HISTORY_BYTES = 64 << 10;
    /**
     * Mode values fill the low two bits of the flags octet; bit value 4 marks a template-mapped
     * payload.
     */
    public static final int RAW = 0;
    public static final int ZSTD = 1;
    public static final int HISTORY = 2;
    public static final int TRAINED = 3;

    private final ZstdRuntimeBridge.CompressCtx compressor;
    private final ZstdRuntimeBridge.DecompressCtx decompressor;
    private final TemplateDictionary templates = new TemplateDictionary();
    private final boolean historyEnabled;
    private final boolean templatesEnabled;
    /**
     * The newest HISTORY_BYTES of previously compressed payloads, used as the zstd dictionary in
     * HISTORY mode; encoder and decoder must hold identical contents.
     */
    private byte[] history = new byte[0];
    /**
     * Epoch 0 means no session has started yet. sequence counts frames within the epoch, and the
     * first frame is 1.
     */
    private long epoch;
    private long sequence;
    /**
     * Counters reported by templateStats.
     */
    private long templateAttempts;
    private long templateSkips;
    private long templateWins;
    private boolean closed;

    public record PacketBytes(String key, byte[] bytes) {
        public PacketBytes {
            if (key == null || bytes == null || bytes.length == 0 || bytes.length > MAX_FRAME_BYTES)
                throw EgressBytes.invalid("Invalid packet");
            // The array is cloned on the way in and on the way out, so callers cannot change the
            // stored bytes.
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        /**
         * Returns the internal array without copying, for use inside the codec only.
         */
        byte[] content() {
            return bytes;
        }
    }

    public record Dictionary(int epoch, byte[] bytes) {
        public Dictionary {
            // Epoch 0 is reserved: Encoded reports 0 when no dictionary was given, and decode
            // rejects dictionary id 0.
            if (epoch <= 0 || bytes == null || bytes.length == 0)
                throw EgressBytes.invalid("Invalid dictionary");
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }
    }

    /**
     * mode and mapped describe the chosen frame; the reference and definition counts come from the
     * committed template transaction and are 0 when the frame was not mapped.
     */
    public record Encoded(byte[] bytes, int originalBytes, int mode, boolean mapped, int exactReferences,
                          int templateReferences, int definitionBytes, int availableDictionaryEpoch) {
    }

    public EgressFrameCodec(int level) {
        this(level, true, true);
    }

    /**
     * Both contexts use magicless zstd frames. If any setup step fails, every context created so
     * far is closed and the original error is rethrown with close failures suppressed.
     */
    public EgressFrameCodec(int level, boolean historyEnabled, boolean templatesEnabled) {
        this.historyEnabled = historyEnabled;
        this.templatesEnabled = templatesEnabled;
        ZstdRuntimeBridge.CompressCtx c = ZstdRuntimeBridge.newCompressCtx();
        ZstdRuntimeBridge.DecompressCtx d = null;
        try {
            c.setLevel(level);
            c.setMagicless(true);
            d = ZstdRuntimeBridge.newDecompressCtx();
            d.setMagicless(true);
        } catch (RuntimeException | Error failure) {
            try {
                c.close();
            } catch (Throwable closing) {
                failure.addSuppressed(closing);
            }
            if (d != null)
                try {
                    d.close();
                } catch (Throwable closing) {
                    failure.addSuppressed(closing);
                }
            throw failure;
        }
        compressor = c;
        decompressor = d;
    }

    public synchronized void setLevel(int level) {
        open();
        compressor.setLevel(level);
    }

    public synchronized Encoded encode(List<PacketBytes> packets, long sessionEpoch, Dictionary dictionary) {
        open();
        if (sessionEpoch <= 0 || packets == null || packets.isEmpty() || packets.size() > MAX_PACKETS)
            throw EgressBytes.invalid("Invalid outbound frame");
        // The epoch may only increase, and the first call accepts any positive value. A change
        // resets sequence, history and templates before this frame is built.
        if (epoch != sessionEpoch) {
            if (epoch != 0 && sessionEpoch <= epoch) throw EgressBytes.invalid("Epoch regression");
            reset(sessionEpoch);
        }
        if (sequence == Long.MAX_VALUE) throw EgressBytes.invalid("Sequence exhausted");
        byte[] logical = logical(packets);
        int checksum = checksum(logical);
        long next = sequence + 1;
        // The baseline candidate uses the unmapped logical bytes; frame lengths compared here
        // include the header.
        Candidate best = choose(logical, false, logical.length, checksum, next, dictionary);
        TemplateDictionary.Transaction transaction = null;
        if (templatesEnabled) {
            // Whether a template attempt is made depends on the best frame size found so far;
            // skipped attempts are counted separately.
            if (templates.shouldAttempt(packets, best.frame.length, logical.length)) {
                templateAttempts++;
                transaction = templates.prepare(packets);
            } else templateSkips++;
        }
        if (transaction != null && transaction.bytes().length <= MAX_LOGICAL_BYTES) {
            // The mapped candidate still carries the unmapped length and checksum, so the receiver
            // verifies the bytes after restoring them.
            Candidate mapped = choose(transaction.bytes(), true, logical.length, checksum, next, dictionary);
            if (mapped.frame.length < best.frame.length) best = mapped;
        }
        // The size check comes before any state change, so an oversized frame throws with
        // templates, history and sequence untouched.
        if (best.frame.length > MAX_FRAME_BYTES) throw EgressBytes.invalid("Carrier exceeds payload limit");
        int exact = 0, partial = 0, definitions = 0;
        // The template transaction is committed only when the mapped frame wins, matching decode,
        // which commits only for mapped frames.
        if (best.mapped) {
            transaction.commit();
            exact = transaction.exact;
            partial = transaction.partial;
            definitions = transaction.definitions;
        }
        if (templatesEnabled) {
            templates.selected(best.mapped);
            if (best.mapped) templateWins++;
        }
        // The payload that was actually compressed is appended, which is the mapped bytes when
        // mapped, matching what decode appends.
        if (historyEnabled) appendHistory(best.payload);
        sequence = next;
        return new Encoded(best.frame, logical.length, best.mode, best.mapped, exact, partial, definitions, dictionary == null ? 0 : dictionary.epoch);
    }

    public record TemplateStats(long attempts, long skips, long wins) {
    }

    public synchronized TemplateStats templateStats() {
        return new TemplateStats(templateAttempts, templateSkips, templateWins);
    }

    /**
     * The shared compressor is reloaded before each compression. RAW is the baseline. HISTORY is
     * tried only with non-empty history that does not start with the zstd dictionary magic, since
     * zstd would read such bytes as a formatted dictionary. A final attempt uses the trained
     * dictionary, or none. Ties keep the earlier candidate, so RAW beats HISTORY, which beats the
     * last attempt.
     */
    private Candidate choose(byte[] payload, boolean mapped, int length, int crc, long next, Dictionary dictionary) {
        Candidate best = candidate(payload, payload, mapped, RAW, 0, length, crc, next);
        if (historyEnabled && history.length != 0 && !dictionaryMagic(history)) {
            compressor.loadDict(history);
            Candidate c = candidate(compressor.compress(payload), payload, mapped, HISTORY, 0, length, crc, next);
            if (c.frame.length < best.frame.length) best = c;
        }
        compressor.loadDict(dictionary == null ? new byte[0] : dictionary.bytes);
        Candidate c = candidate(compressor.compress(payload), payload, mapped, dictionary == null ? ZSTD : TRAINED, dictionary == null ? 0 : dictionary.epoch, length, crc, next);
        return c.frame.length < best.frame.length ? c : best;
    }

    // Zstd dictionary magic number
    private static boolean dictionaryMagic(byte[] bytes) {
        return bytes.length >= 4 && bytes[0] == 0x37
                && bytes[1] == (byte) 0xa4 && bytes[2] == 0x30 && bytes[3] == (byte) 0xec;
    }

    /**
     * Header order: version, epoch, sequence, flags, logical length, payload length, CRC, the
     * dictionary epoch only in TRAINED mode, and then the body.
     */
    private Candidate candidate(byte[] encoded, byte[] payload, boolean mapped, int mode, int dictEpoch, int length, int crc, long next) {
        EgressBytes.Writer w = new EgressBytes.Writer();
        w.integer(VERSION).number(epoch).number(next)
                .octet(mode | (mapped ? 4 : 0)).integer(length).integer(payload.length).fixedInt(crc);
        if (mode == TRAINED) w.integer(dictEpoch);
        w.bytes(encoded);
        return new Candidate(w.toByteArray(), payload, mode, mapped);
    }

    /**
     * Every check runs before any state changes, so a rejected frame leaves epoch, sequence,
     * history and templates as they were.
     */
    public synchronized List<byte[]> decode(byte[] frame, IntFunction<byte[]> dictionaries) {
        open();
        if (frame == null || frame.length > MAX_FRAME_BYTES) throw EgressBytes.invalid("Invalid carrier length");
        EgressBytes.Reader r = new EgressBytes.Reader(frame);
        if (r.integer(VERSION) != VERSION) throw EgressBytes.invalid("Unsupported frame version");
        long nextEpoch = r.number(), next = r.number();
        int flags = r.octet();
        // Zero epoch or sequence and any flag bit above the low three are rejected.
        if (nextEpoch == 0 || next == 0 || (flags & ~7) != 0) throw EgressBytes.invalid("Invalid frame header");
        int mode = flags & 3;
        boolean mapped = (flags & 4) != 0;
        boolean fresh = nextEpoch != epoch;
        // A new epoch must be higher, start at sequence 1 and not use HISTORY, because history is
        // empty after a reset.
        if (fresh && (nextEpoch <= epoch || next != 1 || mode == HISTORY)) throw EgressBytes.invalid("Invalid epoch boundary");
        if (!fresh && (sequence == Long.MAX_VALUE || next != sequence + 1)) throw EgressBytes.invalid("Sequence mismatch");
        int logicalLength = r.integer(MAX_LOGICAL_BYTES);
        int payloadLength = r.integer(MAX_LOGICAL_BYTES);
        int crc = r.fixedInt();
        if (logicalLength == 0 || payloadLength == 0) throw EgressBytes.invalid("Empty frame");
        byte[] dict = new byte[0];
        if (mode == HISTORY) {
            if (history.length == 0) throw EgressBytes.invalid("Missing history");
            dict = history;
        }
        if (mode == TRAINED) {
            int id = r.integer(Integer.MAX_VALUE);
            if (id == 0) throw EgressBytes.invalid("Invalid trained dictionary epoch");
            // The callback maps a dictionary epoch to its bytes; a missing callback or a null or
            // empty result rejects the frame.
            dict = dictionaries == null ? null : dictionaries.apply(id);
            if (dict == null || dict.length == 0) throw EgressBytes.invalid("Missing dictionary " + id);
        }
        byte[] data = r.bytes(r.remaining());
        byte[] payload;
        if (mode == RAW) payload = data;
        else {
            decompressor.loadDict(dict);
            payload = decompressor.decompress(data, payloadLength);
        }
        if (payload.length != payloadLength) throw EgressBytes.invalid("Decompressed length mismatch");
        // A fresh epoch decodes templates into a new dictionary, so the old epoch's templates are
        // neither referenced nor modified until every check passes.
        TemplateDictionary receiver = fresh ? new TemplateDictionary() : templates;
        TemplateDictionary.Decoded mappedPayload = mapped ? receiver.decode(payload) : null;
        byte[] logical = mapped ? mappedPayload.bytes() : payload;
        if (logical.length != logicalLength || checksum(logical) != crc)
            throw EgressBytes.invalid("CRC or restored length mismatch");
        List<byte[]> packets = splitLogical(logical);
        // State is applied in order: reset for a new epoch, commit template changes, adopt the new
        // dictionary, extend history with the decompressed payload, then advance sequence.
        if (fresh) reset(nextEpoch);
        if (mapped) mappedPayload.commit();
        if (mapped && fresh) templates.replace(receiver);
        appendHistory(payload);
        sequence = next;
        return packets;
    }

    /**
     * Layout: packet count, then each packet's length followed by its bytes; the size limit is
     * checked after every packet so that growth stops early.
     */
    private static byte[] logical(List<PacketBytes> packets) {
        EgressBytes.Writer w = new EgressBytes.Writer().integer(packets.size());
        for (PacketBytes p : packets) {
            w.integer(p.bytes.length).bytes(p.bytes);
            if (w.size() > MAX_LOGICAL_BYTES) throw EgressBytes.invalid("Logical frame too large");
        }
        return w.toByteArray();
    }

    /**
     * Inverse of logical: the count is capped at MAX_PACKETS, each length at MAX_FRAME_BYTES, and
     * zero counts or lengths are rejected.
     */
    static List<byte[]> splitLogical(byte[] logical) {
        EgressBytes.Reader r = new EgressBytes.Reader(logical);
        int count = r.integer(MAX_PACKETS);
        if (count == 0) throw EgressBytes.invalid("Empty packet batch");
        List<byte[]> packets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int n = r.integer(MAX_FRAME_BYTES);
            if (n == 0) throw EgressBytes.invalid("Empty packet");
            packets.add(r.bytes(n));
        }
        r.end();
        return List.copyOf(packets);
    }

    private static int checksum(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        // Keeps the low 32 bits of the CRC32C value as a signed int, which is the form written to
        // and compared against the frame header.
        return (int) crc.getValue();
    }

    /**
     * Keeps the newest bytes. With 60000 bytes of history and 10000 new bytes, kept = min(60000,
     * 65536 - 10000) = 55536, giving the last 55536 old bytes followed by the new ones. With 70000
     * new bytes, kept is 0 and only the last 65536 new bytes remain.
     */
    private void appendHistory(byte[] data) {
        int added = Math.min(data.length, HISTORY_BYTES), kept = Math.min(history.length, HISTORY_BYTES - added);
        byte[] next = new byte[kept + added];
        System.arraycopy(history, history.length - kept, next, 0, kept);
        System.arraycopy(data, data.length - added, next, kept, added);
        history = next;
    }

    private void reset(long sessionEpoch) {
        epoch = sessionEpoch;
        sequence = 0;
        history = new byte[0];
        templates.clear();
    }

    private void open() {
        if (closed) throw EgressBytes.invalid("Codec closed");
    }

    /**
     * Calling close again has no effect, and any later method that calls open throws.
     */
    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            compressor.close();
            decompressor.close();
            history = new byte[0];
            templates.clear();
        }
    }

    private record Candidate(byte[] frame, byte[] payload, int mode, boolean mapped) {
    }
}
