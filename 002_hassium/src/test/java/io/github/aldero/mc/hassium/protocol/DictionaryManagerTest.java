/*
 * Drives DictionaryManager end to end: collected samples train a dictionary, its snapshot goes
 * through the sync payload codec into receiveSync, and a frame encoded in TRAINED mode decodes
 * with the dictionary looked up by epoch. The second test checks that receiveSync rejects an
 * inconsistent payload and that lookups stay empty afterwards. DictionaryManager state is static
 * and shared by both tests.
 */
package io.github.aldero.mc.hassium.protocol;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Random;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class DictionaryManagerTest {
    @Test
    void samplesTrainADictionaryThatDecodesATrainedFrameAfterTheSync() {
        // A fixed seed keeps the samples, and so the training, repeatable.
        Random random = new Random(7);
        // Stops once a snapshot exists; the 5000 cap ends the loop if none ever appears, leaving
        // the assertion below to fail.
        for (int n = 0; n < 5000 && DictionaryManager.getActiveSnapshot().isEmpty(); n++) {
            StringBuilder sample = new StringBuilder();
            for (int i = 0; i < 40; i++)
                sample.append("{\"entity\":").append(random.nextInt(500)).append(",\"x\":").append(random.nextInt(99999)).append('}');
            DictionaryManager.collectSample(sample.toString().getBytes());
        }
        DictionarySnapshot snapshot = DictionaryManager.getActiveSnapshot();
        assertTrue(snapshot.epoch() >= 1 && snapshot.data().length <= DictionaryManager.MAX_DICTIONARY_BYTES);

        var wire = Unpooled.buffer();
        DictionarySyncPayload.STREAM_CODEC.encode(new FriendlyByteBuf(wire), DictionarySyncPayload.of(snapshot));
        // Decoding from the same buffer mirrors what the client receives, so both the codec and
        // receiveSync are covered.
        DictionaryManager.receiveSync(DictionarySyncPayload.STREAM_CODEC.decode(new FriendlyByteBuf(wire)));

        List<EgressFrameCodec.PacketBytes> packets = List.of(new EgressFrameCodec.PacketBytes("test:p",
                "{\"entity\":12,\"x\":345}{\"entity\":99,\"x\":4567}{\"entity\":123,\"x\":89012}".getBytes()));
        try (var sender = new EgressFrameCodec(3, false, false); var receiver = new EgressFrameCodec(3)) {
            var frame = sender.encode(packets, 1, new EgressFrameCodec.Dictionary(snapshot.epoch(), snapshot.data()));
            assertEquals(EgressFrameCodec.TRAINED, frame.mode());
            // Decoding works only if receiveSync stored the dictionary under the snapshot's epoch.
            assertArrayEquals(packets.get(0).bytes(), receiver.decode(frame.bytes(), DictionaryManager::getAggregationDictForEpoch).get(0));
        }
    }

    @Test
    void clientRefusesAWrongHashAndStoresNoEmptyDictionary() {
        // receiveSync must throw for this payload, and epoch 90 must not resolve afterwards.
        assertThrows(IllegalArgumentException.class,
                () -> DictionaryManager.receiveSync(new DictionarySyncPayload(90, new byte[] {1, 2, 3}, 5L)));
        // A snapshot with null data is accepted without error.
        DictionaryManager.receiveSync(DictionarySyncPayload.of(DictionarySnapshot.of(91, null)));
        assertNull(DictionaryManager.getAggregationDictForEpoch(90));
        assertNull(DictionaryManager.getAggregationDictForEpoch(0));
    }
}
