package io.github.aldero.mc.hassium.protocol;

import com.github.luben.zstd.ZstdDictTrainer;
import com.github.luben.zstd.ZstdException;

import io.github.aldero.mc.hassium.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/**
 * Server: pools plaintext batches, trains a zstd dictionary from them and publishes it. Client:
 * keeps the dictionaries received by sync, by epoch.
 */
public final class DictionaryManager {
    public static final int MAX_DICTIONARY_BYTES = 262144;
    /** Sample bytes pooled before a training run. */
    static final int TRAINING_BYTES = 2 << 20;
    /** Epochs the client keeps, so frames still in flight under an older dictionary decode. */
    private static final int CLIENT_EPOCHS = 4;

    private static final List<byte[]> samples = new ArrayList<>();
    private static int sampleBytes;
    private static int epoch;
    private static volatile DictionarySnapshot active = DictionarySnapshot.of(0, null);
    /** Trained but not yet active: waits until every enabled connection has its sync on the wire. */
    private static volatile DictionarySnapshot pending;
    private static final Map<Integer, byte[]> received = new LinkedHashMap<>();

    private DictionaryManager() {
    }

    /** Adds one batch's plaintext to the training pool; a full pool trains on the calling thread. */
    public static void collectSample(byte[] corpus) {
        List<byte[]> batch;
        int size;
        synchronized (DictionaryManager.class) {
            if (corpus.length == 0 || corpus.length > TRAINING_BYTES) return;
            samples.add(corpus);
            sampleBytes += corpus.length;
            if (sampleBytes < TRAINING_BYTES || pending != null) return;
            batch = List.copyOf(samples);
            size = sampleBytes;
            samples.clear();
            sampleBytes = 0;
        }
        ZstdDictTrainer trainer = new ZstdDictTrainer(size, MAX_DICTIONARY_BYTES);
        batch.forEach(trainer::addSample);
        try {
            byte[] dictionary = trainer.trainSamples();
            DictionarySnapshot snapshot;
            synchronized (DictionaryManager.class) {
                snapshot = pending = DictionarySnapshot.of(++epoch, dictionary);
                publish(snapshot);
            }
            Constants.LOG.info("Hassium: trained dictionary epoch {} ({} bytes from {} samples)",
                    snapshot.epoch(), dictionary.length, batch.size());
        } catch (ZstdException failure) {
            Constants.LOG.warn("Hassium: dictionary training failed", failure);
        }
    }

    /** Per-connection corpora are not kept: training draws on the shared pool that collectSample fills. */
    public static void collectCorpusSample(Connection connection, byte[] corpus) {
    }

    /** Runs under the lock that sendCurrentSyncAndEnable holds, so no joining connection misses the sync. */
    private static void publish(DictionarySnapshot snapshot) {
        List<Connection> connections = HassiumConnectionRegistry.enabled();
        AtomicInteger remaining = new AtomicInteger(connections.size());
        Runnable activate = () -> {
            synchronized (DictionaryManager.class) {
                active = snapshot;
                pending = null;
            }
        };
        if (connections.isEmpty()) activate.run();
        for (Connection connection : connections) {
            connection.send(syncPacket(snapshot), future -> {
                if (remaining.decrementAndGet() == 0) activate.run();
            });
        }
    }

    private static ClientboundCustomPayloadPacket syncPacket(DictionarySnapshot snapshot) {
        return new ClientboundCustomPayloadPacket(DictionarySyncPayload.of(snapshot));
    }

    /** The active dictionary, or an empty snapshot of epoch 0 before the first training. */
    public static DictionarySnapshot getActiveSnapshot() {
        return active;
    }

    /**
     * Sends a joining client the active dictionary (empty before the first training) and any pending one,
     * then enables the connection: the sync goes out first, so no frame can need a dictionary the client lacks.
     */
    public static synchronized void sendCurrentSyncAndEnable(Connection connection) {
        connection.send(syncPacket(active));
        if (pending != null) connection.send(syncPacket(pending));
        HassiumConnectionRegistry.markEnabled(connection);
    }

    /** Client: stores a received dictionary; an empty one is not stored, a wrong hash is refused. */
    public static synchronized void receiveSync(DictionarySyncPayload payload) {
        if (payload.dictionary().length == 0) return;
        if (DictionarySnapshot.hash(payload.dictionary()) != payload.hash())
            throw new IllegalArgumentException("Dictionary sync hash mismatch for epoch " + payload.epoch());
        received.put(payload.epoch(), payload.dictionary());
        while (received.size() > CLIENT_EPOCHS) received.remove(received.keySet().iterator().next());
    }

    /** Client: the dictionary of an epoch, or null when it was never received or is too old. */
    public static synchronized byte[] getAggregationDictForEpoch(int epoch) {
        return received.get(epoch);
    }
}
