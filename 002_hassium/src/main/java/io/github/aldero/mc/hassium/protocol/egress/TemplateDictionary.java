/*
 * Keeps a table of byte templates so that repeated packet payloads can be sent as a template ID
 * plus only the bytes that vary, and rebuilds full payloads from that form. When encoding, observe
 * learns models per key-and-length bucket. prepare turns confirmed models into definitions,
 * evictions and per-packet records, and returns a Transaction. decode reverses this and returns a
 * Decoded. Neither changes the live table until its commit is called, though prepare always
 * updates learned models. shouldAttempt and selected pace how often mapping is tried, backing off
 * after batches that were not chosen.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TemplateDictionary {
    /**
     * decode enforces MAX_ENTRIES and MAX_STORAGE too, so prepare evicts before exceeding them.
     * MAX_SEARCH caps both the entries or models tried per bucket and the models a bucket keeps.
     */
    static final int MAX_ENTRIES = 2_048;
    static final int MAX_STORAGE = 2 * 1_024 * 1_024;
    static final int MAX_SEEDS = 256;
    static final int MAX_SEED_BYTES = 512 * 1_024;
    static final int MAX_SEARCH = 24;

    /**
     * Insertion order is eviction order: the first entry is the oldest or least recently
     * referenced, because prepare moves each referenced entry to the end. Commits replace this map
     * rather than editing it.
     */
    private LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    /**
     * Learned models by bucket (key plus length), most recently observed first.
     */
    private final LinkedHashMap<String, ArrayDeque<Model>> seeds = new LinkedHashMap<>();
    /**
     * Access-ordered, so iteration starts at the model observed longest ago; observe evicts from
     * there.
     */
    private final LinkedHashMap<Model, Boolean> recentModels = new LinkedHashMap<>(16, .75f, true);
    /**
     * cooldown counts frames to skip; backoff is its current length, doubling up to 32 after each
     * rejected attempt.
     */
    private int backoff;
    private int cooldown;
    private int initialFrames;
    /**
     * Compression percent at the last reset, or -1 before any batch of at least 256 logical bytes.
     */
    private int referenceRatio = -1;
    /**
     * Bits of every packet fingerprint seen so far.
     */
    private long traffic;
    private boolean attempted;
    /**
     * IDs only grow; decode rejects any definition below this.
     */
    private int nextId = 1;
    private int seedBytes;
    private int seedCount;

    /**
     * Slot lists are sorted by offset and do not overlap.
     */
    private record Slot(int offset, int length) {
    }

    /**
     * Bytes of base outside slots must match; slot bytes are sent with each use. Entries built by
     * decode have an empty key.
     */
    private record Entry(int id, String key, byte[] base, List<Slot> slots) {
        /**
         * Memory estimate checked against MAX_STORAGE. Decoded entries have an empty key and so
         * cost no more than the encoder's copy of the same template, meaning a table the encoder
         * keeps within budget also passes decode's check.
         */
        int cost() {
            return base.length + slots.size() * 8 + 64 + key.length() * 2;
        }

        int variables() {
            return TemplateDictionary.variables(slots);
        }

        /**
         * Length check, then a fingerprint of up to 8 leading constant bytes as a quick reject,
         * then a full comparison that steps over each slot; this relies on slots being sorted.
         */
        boolean matches(byte[] bytes) {
            if (bytes.length != base.length) {
                return false;
            }
            if (constantFingerprint(bytes) != constantFingerprint(base)) {
                return false;
            }
            int position = 0;
            for (Slot slot : slots) {
                while (position < slot.offset) {
                    if (bytes[position] != base[position]) {
                        return false;
                    }
                    position++;
                }
                position += slot.length;
            }
            while (position < base.length) {
                if (bytes[position] != base[position]) {
                    return false;
                }
                position++;
            }
            return true;
        }

        /**
         * Hashes at most 8 bytes lying outside slots, jumping past each slot when its offset is
         * reached.
         */
        private int constantFingerprint(byte[] bytes) {
            int hash = 1;
            int used = 0;
            int position = 0;
            int slot = 0;
            while (position < bytes.length && used < 8) {
                if (slot < slots.size() && position == slots.get(slot).offset) {
                    position += slots.get(slot++).length;
                    continue;
                }
                hash = 31 * hash + bytes[position++];
                used++;
            }
            return hash;
        }
    }

    /**
     * base is the first sample and never changes; slots widen as later samples differ from it;
     * last is the latest sample, used to count changes.
     */
    private static final class Model {
        final String key;
        final String bucket;
        final byte[] base;
        byte[] last;
        List<Slot> slots = List.of();
        int observations = 1;
        int changes;

        Model(String key, byte[] bytes) {
            this.key = key;
            bucket = TemplateDictionary.seedKey(key, bytes.length);
            last = bytes;
            base = bytes;
        }

        int cost() {
            return base.length * 2 + key.length() * 2 + 256;
        }

        Entry entry(int id) {
            return new Entry(id, key, base, slots);
        }

        /**
         * An exact template needs three sightings. One with slots needs two samples that differed
         * from their predecessor.
         */
        boolean confirmed() {
            return slots.isEmpty() ? observations >= 3 : changes >= 2;
        }
    }

    /**
     * Holds the encoded batch, the table and next ID it assumes, and counts of exact and partial
     * references and of definition bytes.
     */
    final class Transaction {
        private final byte[] bytes;
        private final LinkedHashMap<Integer, Entry> table;
        private final int next;
        final int exact;
        final int partial;
        final int definitions;

        Transaction(byte[] bytes, LinkedHashMap<Integer, Entry> table, int next, int exact,
                int partial, int definitions) {
            this.bytes = bytes;
            this.table = table;
            this.next = next;
            this.exact = exact;
            this.partial = partial;
            this.definitions = definitions;
        }

        byte[] bytes() {
            return bytes;
        }

        void commit() {
            TemplateDictionary.this.entries = table;
            nextId = next;
        }
    }

    /**
     * Each eligible packet sets one of 64 bits, chosen from its key hash and the bit length of its
     * size. New bits, or a compression percent 20 or more points from the reference, reset the
     * backoff. The first 32 frames with any eligible packet are always attempted; later frames
     * only once cooldown has run out.
     */
    boolean shouldAttempt(List<EgressFrameCodec.PacketBytes> packets, int frameBytes, int logicalBytes) {
        long fingerprint = 0;
        for (EgressFrameCodec.PacketBytes packet : packets) {
            int length = packet.content().length;
            if (length < 8 || length > 4_096 || packet.key().length() > 256) {
                continue;
            }
            // 31 - numberOfLeadingZeros is floor(log2 length): 8 to 15 give 3, 4096 gives 12.
            int hash = 31 * packet.key().hashCode() + (31 - Integer.numberOfLeadingZeros(length));
            // A long shift uses only the low 6 bits, so the bit index is taken mod 64.
            fingerprint |= 1L << (hash ^ (hash >>> 16));
        }
        if ((fingerprint & ~traffic) != 0) {
            traffic |= fingerprint;
            cooldown = 0;
            backoff = 0;
        }
        // Capped at 100: 300 frame bytes for 1000 logical bytes gives 30.
        int percent = (int) Math.min(100, frameBytes * 100L / logicalBytes);
        if (logicalBytes >= 256 && (referenceRatio < 0 || Math.abs(percent - referenceRatio) >= 20)) {
            referenceRatio = percent;
            cooldown = 0;
            backoff = 0;
        }
        boolean initial = fingerprint != 0 && initialFrames < 32;
        if (initial) {
            initialFrames++;
        }
        // When initial is true the short-circuit skips the decrement, so cooldown only counts down
        // after the first 32 frames.
        return attempted = fingerprint != 0 && (initial || cooldown-- <= 0);
    }

    /**
     * A rejection doubles backoff and sets cooldown to it. With cooldown 1, the next shouldAttempt
     * compares 1 and declines, and the one after compares 0 and attempts.
     */
    void selected(boolean mapped) {
        if (!attempted) {
            return;
        }
        if (mapped) {
            cooldown = 0;
            backoff = 0;
        } else {
            backoff = Math.min(32, backoff == 0 ? 1 : backoff * 2);
            cooldown = backoff;
        }
    }

    /**
     * Three passes run in order. The first learns from each packet and picks an existing entry or
     * a confirmed model. The second admits up to 16 profitable models, evicting unreferenced old
     * entries to fit. The third writes a literal or reference record per packet. Returns null when
     * no packet could use a template.
     */
    Transaction prepare(List<EgressFrameCodec.PacketBytes> packets) {
        Model[] observations = new Model[packets.size()];
        for (int i = 0; i < packets.size(); i++) {
            EgressFrameCodec.PacketBytes packet = packets.get(i);
            byte[] bytes = packet.content();
            // Only packets of 8 to 4096 bytes with keys of at most 256 chars are learned or
            // mapped; the rest always go as literals.
            if (bytes.length >= 8 && bytes.length <= 4_096 && packet.key().length() <= 256) {
                observations[i] = observe(packet.key(), bytes);
            }
        }
        Map<String, ArrayDeque<Entry>> index = new HashMap<>();
        for (Entry entry : entries.values()) {
            // Entries are visited oldest first and pushed to the front, so each bucket lists
            // recent entries first and the MAX_SEARCH limit skips the oldest.
            index.computeIfAbsent(seedKey(entry.key, entry.base.length), ignored -> new ArrayDeque<>()).addFirst(entry);
        }
        Entry[] references = new Entry[packets.size()];
        Model[] candidates = new Model[packets.size()];
        Map<Model, Integer> uses = new LinkedHashMap<>();
        for (int i = 0; i < packets.size(); i++) {
            EgressFrameCodec.PacketBytes packet = packets.get(i);
            byte[] bytes = packet.content();
            if (bytes.length < 8 || bytes.length > 4_096 || packet.key().length() > 256) {
                continue;
            }
            String bucket = seedKey(packet.key(), bytes.length);
            int checked = 0;
            ArrayDeque<Entry> existing = index.get(bucket);
            if (existing != null) {
                for (Entry candidate : existing) {
                    if (++checked > MAX_SEARCH) {
                        break;
                    }
                    // Among matching entries, the one with the fewest variable bytes wins.
                    if (candidate.matches(bytes) && (references[i] == null || candidate.variables() < references[i].variables())) {
                        references[i] = candidate;
                    }
                }
            }
            if (references[i] == null) {
                Model model = observations[i];
                if (model != null && model.confirmed() && model.entry(0).matches(bytes)) {
                    candidates[i] = model;
                }
                if (candidates[i] != null) {
                    uses.merge(candidates[i], 1, Integer::sum);
                }
            }
        }
        List<Model> admissible = new ArrayList<>();
        // IDs in this batch run from nextId to at most nextId+15, so profit is measured with the
        // largest, whose varint is never shorter.
        int admissionId = (int) Math.min(Integer.MAX_VALUE, nextId + 15L);
        for (Map.Entry<Model, Integer> use : uses.entrySet()) {
            if (profit(use.getKey(), use.getValue(), admissionId) > 0) {
                admissible.add(use.getKey());
            }
        }
        // Most profitable first, so the best models are kept when admission stops at 16 or space
        // runs out.
        admissible.sort(Comparator.comparingLong((Model model) -> profit(model, uses.get(model), admissionId)).reversed());
        LinkedHashMap<Integer, Entry> table = new LinkedHashMap<>(entries);
        // Entries referenced by this batch must survive eviction.
        Set<Integer> used = new HashSet<>();
        for (Entry reference : references) {
            if (reference != null) {
                used.add(reference.id);
            }
        }
        Map<Model, Entry> admitted = new IdentityHashMap<>();
        EgressBytes.Writer commands = new EgressBytes.Writer();
        EgressBytes.Writer records = new EgressBytes.Writer();
        int next = nextId;
        int commandCount = 0;
        int exact = 0;
        int partial = 0;
        int definitions = 0;
        int storage = 0;
        for (Entry entry : table.values()) {
            storage += entry.cost();
        }
        // For each model, eviction walks the table oldest first and writes a remove command for
        // each unreferenced entry until the new one fits. If only referenced entries remain, the
        // model is skipped, though its ID and any removals already written stay consumed.
        for (Model model : admissible) {
            if (admitted.size() == 16) {
                break;
            }
            // Keeps every ID below Integer.MAX_VALUE, which decode rejects.
            if (next >= Integer.MAX_VALUE - 16) {
                throw EgressBytes.invalid("Template IDs exhausted");
            }
            Entry entry = model.entry(next++);
            Iterator<Map.Entry<Integer, Entry>> iterator = table.entrySet().iterator();
            while (table.size() >= MAX_ENTRIES || storage + entry.cost() > MAX_STORAGE) {
                if (!iterator.hasNext()) {
                    entry = null;
                    break;
                }
                Map.Entry<Integer, Entry> old = iterator.next();
                if (used.contains(old.getKey())) {
                    continue;
                }
                commands.octet(2).integer(old.getKey());
                commandCount++;
                storage -= old.getValue().cost();
                iterator.remove();
            }
            if (entry == null) {
                continue;
            }
            int before = commands.size();
            writeDefinition(commands, entry);
            commandCount++;
            definitions += commands.size() - before;
            table.put(entry.id, entry);
            storage += entry.cost();
            admitted.put(model, entry);
            used.add(entry.id);
        }
        for (int i = 0; i < packets.size(); i++) {
            byte[] bytes = packets.get(i).content();
            // IdentityHashMap accepts a null key, so a packet with no candidate gets null here and
            // is written as a literal.
            Entry match = references[i] != null ? references[i] : admitted.get(candidates[i]);
            if (match == null) {
                records.octet(0).integer(bytes.length).bytes(bytes);
                continue;
            }
            // Reinserting moves the entry to the end, so eviction reaches it last.
            table.remove(match.id);
            table.put(match.id, match);
            records.octet(1).integer(match.id);
            for (Slot slot : match.slots) {
                records.write(bytes, slot.offset, slot.length);
            }
            if (match.slots.isEmpty()) {
                exact++;
            } else {
                partial++;
            }
        }
        if (exact + partial == 0) {
            return null;
        }
        EgressBytes.Writer out = new EgressBytes.Writer();
        // Packet count, command count, commands, then one record per packet, in the order decode
        // reads them.
        out.integer(packets.size()).integer(commandCount).bytes(commands.toByteArray()).bytes(records.toByteArray());
        return new Transaction(out.toByteArray(), table, next, exact, partial, definitions);
    }

    /**
     * Each use avoids the literal's base bytes and length varint but pays for the ID varint and
     * the variable bytes; the total is that saving times uses minus the definition size. A
     * 100-byte base with 4 variable bytes and ID 20 saves 100 + 1 - 1 - 1 - 4 = 95 per use.
     */
    private static long profit(Model model, int count, int id) {
        Entry entry = model.entry(id);
        EgressBytes.Writer definition = new EgressBytes.Writer();
        writeDefinition(definition, entry);
        int saved = model.base.length + varIntSize(model.base.length) - 1 - varIntSize(id) - entry.variables();
        return (long) count * saved - definition.size();
    }

    /**
     * Counts 7-bit groups: 100 needs 1, 300 needs 2.
     */
    private static int varIntSize(int value) {
        int size = 1;
        while ((value >>>= 7) != 0) {
            size++;
        }
        return size;
    }

    private static int variables(List<Slot> slots) {
        int result = 0;
        for (Slot slot : slots) {
            result += slot.length;
        }
        return result;
    }

    record LearningStats(int models, int bytes) {
    }

    LearningStats learningStats() {
        return new LearningStats(seedCount, seedBytes);
    }

    /**
     * The NUL keeps key a1 with length 5 apart from key a with length 15.
     */
    private static String seedKey(String key, int length) {
        return key + '\0' + length;
    }

    /**
     * Tries up to MAX_SEARCH recent models in the bucket. It keeps the one whose widened slots
     * have the fewest variable bytes, stopping early on an exact fit, or else starts a new model.
     * The chosen model moves to the front of its bucket and the recency order, then bucket and
     * global limits are enforced.
     */
    private Model observe(String key, byte[] bytes) {
        String bucket = seedKey(key, bytes.length);
        ArrayDeque<Model> recent = seeds.computeIfAbsent(bucket, ignored -> new ArrayDeque<>());
        Model best = null;
        List<Slot> bestSlots = null;
        int bestVariables = Integer.MAX_VALUE;
        int checked = 0;
        for (Model candidate : recent) {
            if (++checked > MAX_SEARCH) {
                break;
            }
            List<Slot> slots = learn(candidate.base, bytes, candidate.slots);
            if (slots == null) {
                continue;
            }
            int candidateVariables = variables(slots);
            if (candidateVariables >= bestVariables) {
                continue;
            }
            best = candidate;
            bestSlots = slots;
            bestVariables = candidateVariables;
            if (candidateVariables == 0) {
                break;
            }
        }
        if (best == null) {
            best = new Model(key, bytes);
            seedCount++;
            seedBytes += best.cost();
            recent.addFirst(best);
        } else {
            best.slots = bestSlots;
            // Counters saturate instead of wrapping negative.
            if (best.observations < Integer.MAX_VALUE) {
                best.observations++;
            }
            if (!Arrays.equals(best.last, bytes)) {
                if (best.changes < Integer.MAX_VALUE) {
                    best.changes++;
                }
                best.last = bytes;
            }
            recent.remove(best);
            recent.addFirst(best);
        }
        recentModels.put(best, Boolean.TRUE);
        while (recent.size() > MAX_SEARCH) {
            forget(recent.getLast());
        }
        // Global limits drop the least recently observed models first; the model just observed is
        // newest, so it goes last.
        while (seedCount > MAX_SEEDS || seedBytes > MAX_SEED_BYTES) {
            forget(recentModels.keySet().iterator().next());
        }
        return best;
    }

    /**
     * Removes a model from its bucket (dropping an emptied bucket) and the recency order, and
     * subtracts it from both totals.
     */
    private void forget(Model model) {
        ArrayDeque<Model> bucket = seeds.get(model.bucket);
        bucket.remove(model);
        if (bucket.isEmpty()) {
            seeds.remove(model.bucket);
        }
        recentModels.remove(model);
        seedCount--;
        seedBytes -= model.cost();
    }

    /**
     * Returns slots covering each byte where bytes differs from sample plus all previous slots,
     * merging touching runs. It returns null for more than 8 slots, more than 128 variable bytes
     * or fewer than 8 constant bytes. Example: with length 20, previous [(4,2)] and a difference
     * only at 10, the scan enters the old slot at 4, jumps to 6 and stops there. A second run
     * opens at 10 and ends at 11, giving [(4,2),(10,1)].
     */
    private static List<Slot> learn(byte[] sample, byte[] bytes, List<Slot> previous) {
        if (Arrays.equals(sample, bytes)) {
            return previous;
        }
        List<Slot> slots = new ArrayList<>();
        int variables = 0;
        int position = 0;
        int slot = 0;
        while (position < bytes.length) {
            // A run also opens on reaching a previous slot, so earlier variable regions are never
            // dropped.
            boolean old = slot < previous.size() && position >= previous.get(slot).offset;
            if (old || sample[position] != bytes[position]) {
                int start = position;
                while (true) {
                    if (slot < previous.size() && position >= previous.get(slot).offset) {
                        position = previous.get(slot).offset + previous.get(slot).length;
                        slot++;
                    } else {
                        position++;
                    }
                    // A run ends at the first equal byte that does not start another previous
                    // slot, so a difference just before a previous slot merges with it.
                    if (position >= bytes.length
                            || (sample[position] == bytes[position] && (slot >= previous.size() || position < previous.get(slot).offset))) {
                        break;
                    }
                }
                variables += position - start;
                slots.add(new Slot(start, position - start));
                if (slots.size() > 8 || variables > 128) {
                    return null;
                }
            } else {
                position++;
            }
        }
        return bytes.length - variables >= 8 ? List.copyOf(slots) : null;
    }

    /**
     * Also used by profit to measure a definition's encoded size.
     */
    private static void writeDefinition(EgressBytes.Writer w, Entry entry) {
        w.octet(1).integer(entry.id).integer(entry.base.length).bytes(entry.base).integer(entry.slots.size());
        for (Slot slot : entry.slots) {
            w.integer(slot.offset).integer(slot.length);
        }
    }

    /**
     * Holds the rebuilt logical batch and the table and next ID it produced, applied only by
     * commit.
     */
    final class Decoded {
        private final byte[] bytes;
        private final LinkedHashMap<Integer, Entry> table;
        private final int next;

        Decoded(byte[] bytes, LinkedHashMap<Integer, Entry> table, int next) {
            this.bytes = bytes;
            this.table = table;
            this.next = next;
        }

        byte[] bytes() {
            return bytes;
        }

        void commit() {
            entries = table;
            nextId = next;
        }
    }

    /**
     * Applies commands to a copy of the table under the limits learn and prepare keep, then
     * expands each record into a length-prefixed packet after the count. Entries change only
     * through explicit commands, so references don't reorder the table here.
     */
    Decoded decode(byte[] payload) {
        EgressBytes.Reader r = new EgressBytes.Reader(payload);
        int count = r.integer(EgressFrameCodec.MAX_PACKETS);
        if (count == 0) {
            throw EgressBytes.invalid("Empty mapped batch");
        }
        int commands = r.integer(MAX_ENTRIES * 4);
        LinkedHashMap<Integer, Entry> table = new LinkedHashMap<>(entries);
        int next = nextId;
        int storage = table.values().stream().mapToInt(Entry::cost).sum();
        for (int i = 0; i < commands; i++) {
            int op = r.octet();
            int id = r.integer(Integer.MAX_VALUE);
            if (op == 2) {
                Entry removed = table.remove(id);
                if (removed == null) {
                    throw EgressBytes.invalid("Removing missing template");
                }
                storage -= removed.cost();
                continue;
            }
            if (op != 1) {
                throw EgressBytes.invalid("Unknown template command");
            }
            // IDs must strictly increase; gaps are allowed, such as IDs the encoder consumed for
            // models it skipped.
            if (id < next || id == Integer.MAX_VALUE) {
                throw EgressBytes.invalid("Reused template ID");
            }
            next = id + 1;
            int size = r.integer(4_096);
            if (size < 8) {
                throw EgressBytes.invalid("Invalid template size");
            }
            byte[] base = r.bytes(size);
            int slotCount = r.integer(8);
            int previousEnd = 0;
            int variables = 0;
            List<Slot> slots = new ArrayList<>(slotCount);
            for (int slot = 0; slot < slotCount; slot++) {
                int offset = r.integer(size);
                int length = r.integer(128);
                // Slots must be non-empty, ordered, non-overlapping and inside the base.
                if (offset < previousEnd || length == 0 || offset + length > size) {
                    throw EgressBytes.invalid("Invalid template slots");
                }
                previousEnd = offset + length;
                variables += length;
                slots.add(new Slot(offset, length));
            }
            // Mirrors learn: at most 128 variable bytes and at least 8 constant ones.
            if (variables > 128 || size - variables < 8) {
                throw EgressBytes.invalid("Invalid template constants");
            }
            Entry entry = new Entry(id, "", base, List.copyOf(slots));
            storage += entry.cost();
            table.put(id, entry);
            // Checked after each definition, so removals must precede the definitions needing
            // their space, as prepare writes them.
            if (table.size() > MAX_ENTRIES || storage > MAX_STORAGE) {
                throw EgressBytes.invalid("Template budget exceeded");
            }
        }
        EgressBytes.Writer logical = new EgressBytes.Writer();
        logical.integer(count);
        for (int i = 0; i < count; i++) {
            int op = r.octet();
            byte[] bytes;
            if (op == 0) {
                int size = r.integer(EgressFrameCodec.MAX_FRAME_BYTES);
                if (size == 0) {
                    throw EgressBytes.invalid("Empty literal");
                }
                bytes = r.bytes(size);
            } else if (op == 1) {
                Entry entry = table.get(r.integer(Integer.MAX_VALUE));
                if (entry == null) {
                    throw EgressBytes.invalid("Missing template");
                }
                // Cloned so filling slots leaves the stored template intact.
                bytes = entry.base.clone();
                for (Slot slot : entry.slots) {
                    System.arraycopy(r.bytes(slot.length), 0, bytes, slot.offset, slot.length);
                }
            } else {
                throw EgressBytes.invalid("Unknown mapped record");
            }
            logical.integer(bytes.length).bytes(bytes);
            if (logical.size() > EgressFrameCodec.MAX_LOGICAL_BYTES) {
                throw EgressBytes.invalid("Mapped batch too large");
            }
        }
        r.end();
        return new Decoded(logical.toByteArray(), table, next);
    }

    /**
     * Resets learned models and pacing state as well as the table.
     */
    void clear() {
        entries.clear();
        seeds.clear();
        recentModels.clear();
        initialFrames = 0;
        cooldown = 0;
        backoff = 0;
        seedCount = 0;
        seedBytes = 0;
        referenceRatio = -1;
        traffic = 0;
        attempted = false;
        nextId = 1;
    }

    /**
     * Takes only the table and next ID; learned models and pacing stay. The map is copied, so a
     * later clear on either side leaves the other's table intact, though Entry objects are shared.
     */
    void replace(TemplateDictionary other) {
        entries = new LinkedHashMap<>(other.entries);
        nextId = other.nextId;
    }
}
