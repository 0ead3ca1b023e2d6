/*
 * Appends JSON-lines rows for phases, native packet bytes and v3 frames, and does nothing while
 * the hassium.egressCapture system property is unset. A connection gets a small integer id on its
 * first row, kept in a weak map so a closed connection can still be collected. write reads the
 * property on each call and reopens the writer when the path changes. payload and write both lock
 * the class, which guards the counter, the map and the writer.
 */
package io.github.aldero.mc.hassium.protocol;

import com.google.gson.JsonObject;

import io.github.aldero.mc.hassium.Constants;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;

/**
 * Writes the JSON-lines capture that EgressCaptureReplay reads. Off unless the JVM property
 * hassium.egressCapture names the output file.
 */
public final class AggregatedPacketExporter {
    public static final String PROPERTY = "hassium.egressCapture";
    private static final Map<Connection, Integer> CONNECTIONS = new WeakHashMap<>();
    /**
     * Pre-incremented from 0, so the first connection seen gets id 1 and the next gets 2. It only
     * grows, so an id is never reused after its connection is collected.
     */
    private static int lastConnection;
    private static String openFile;
    private static BufferedWriter out;

    private AggregatedPacketExporter() {
    }

    private static boolean enabled() {
        return System.getProperty(PROPERTY) != null;
    }

    public static void exportPhase(String phase) {
        if (enabled()) write(row("phase_v3", phase));
    }

    /** Leaves the buffer's indexes alone. */
    public static void exportNativeBytes(Connection connection, String key, ByteBuf bytes) {
        // ByteBufUtil.getBytes copies the readable bytes without moving readerIndex.
        if (enabled()) write(payload(row("native_v3", key), connection, ByteBufUtil.getBytes(bytes)));
    }

    public static void exportV3Frame(Connection connection, byte[] frame, int packets, int dictionaryEpoch) {
        if (!enabled()) return;
        JsonObject row = payload(row("agg_v3", "frame"), connection, frame);
        row.addProperty("trainedEpoch", dictionaryEpoch);
        write(row);
    }

    private static JsonObject row(String source, String type) {
        JsonObject row = new JsonObject();
        row.addProperty("src", source);
        row.addProperty("type", type);
        return row;
    }

    private static synchronized JsonObject payload(JsonObject row, Connection connection, byte[] bytes) {
        // Example row:
        // {"src":"agg_v3","type":"frame","conn":"1","payload":<base64>,"trainedEpoch":2}, where
        // conn is the id as a string.
        row.addProperty("conn", String.valueOf(CONNECTIONS.computeIfAbsent(connection, ignored -> ++lastConnection)));
        row.addProperty("payload", Base64.getEncoder().encodeToString(bytes));
        return row;
    }

    private static synchronized void write(JsonObject row) {
        String file = System.getProperty(PROPERTY);
        if (file == null) return;
        try {
            if (!file.equals(openFile)) {
                if (out != null) out.close();
                // Files.newBufferedWriter truncates an existing file, so switching the property
                // back to an earlier path starts that file over.
                out = Files.newBufferedWriter(Path.of(file));
                openFile = file;
            }
            out.write(row.toString());
            out.newLine();
            // Flushing after each row keeps the file complete up to the last row, even if the JVM
            // stops without closing the writer.
            out.flush();
        } catch (IOException failure) {
            Constants.LOG.warn("Hassium: cannot write egress capture {}", file, failure);
        }
    }
}
