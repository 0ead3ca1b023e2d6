/*
 * Adds Hassium's egress and ingress handlers to a Netty channel that already carries the vanilla
 * pipeline, and keeps per-channel state in channel attributes. installServer puts an outbound
 * handler before the native encoder and, if a handler named "prepender" exists, a byte meter
 * before that. encoded records Metadata for each encoded ByteBuf, and the outbound handler later
 * takes it back by identity. writeMeasured sets a PLAY marker that the meter reads while it
 * registers its listener. activateClient adds the inbound handler on the event loop once the
 * decoder reports PLAY, and fail disconnects and closes the connection on any error.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.compat.PacketId;
import io.github.aldero.mc.hassium.config.HassiumConfigService;
import io.github.aldero.mc.hassium.mixin.server.PacketDecoderProtocolAccess;
import io.github.aldero.mc.hassium.platform.Services;
import io.github.aldero.mc.hassium.protocol.AggregatedPacketExporter;
import io.github.aldero.mc.hassium.protocol.ConnectionChannelAccess;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.github.aldero.mc.hassium.protocol.PacketCompressionBlacklist;
import io.github.aldero.mc.hassium.protocol.PacketTypeHelper;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Composes Hassium v3 egress/ingress with the native vanilla pipeline. */
public final class EgressPipeline {
    static final String OUT = "hassium_egress_v3";
    static final String IN = "hassium_ingress_v3";
    /**
     * Identity-keyed, so two buffers with equal contents still get separate entries and a lookup
     * matches only the exact instance the encoder produced.
     */
    private static final AttributeKey<IdentityHashMap<ByteBuf, Metadata>> META = AttributeKey.valueOf("hassium:encoded_v3");
    /**
     * While true, every packet passed to encoded on this channel is marked as a barrier.
     */
    private static final AttributeKey<Boolean> CALLBACK = AttributeKey.valueOf("hassium:callback_v3");
    /**
     * Set only for the span of writeMeasured; the wire meter reads it inside its write call.
     */
    private static final AttributeKey<Boolean> WIRE_PLAY = AttributeKey.valueOf("hassium:wire_play_v3");
    public static final EgressMetrics METRICS = new EgressMetrics();
    /**
     * Lets flushAll and flushConnection reach handlers from any thread; unregister removes an
     * entry only if it still maps to the given handler, so a stale handler cannot evict a newer
     * one on the same channel.
     */
    private static final ConcurrentHashMap<Channel, EgressOutboundHandler> SERVERS = new ConcurrentHashMap<>();

    /**
     * key is the packet id text or null when it could not be resolved; barrier holds the decision
     * made in encoded.
     */
    record Metadata(String key, ProtocolInfo<?> protocol, boolean barrier) {}

    @FunctionalInterface
    interface CarrierEncoder {
        void encode(ProtocolInfo<?> protocol, ByteBuf output, byte[] frame);
    }

    public static void callback(Channel channel, boolean value) {
        if (channel != null) channel.attr(CALLBACK).set(value);
    }

    static void register(Channel channel, EgressOutboundHandler handler) {
        SERVERS.put(channel, handler);
    }

    static void unregister(Channel channel, EgressOutboundHandler handler) {
        SERVERS.remove(channel, handler);
    }

    public static void flushAll() {
        SERVERS.values().forEach(EgressOutboundHandler::requestFlush);
    }

    public static void flushConnection(Connection connection) {
        Channel channel = ConnectionChannelAccess.getConnectionChannel(connection);
        EgressOutboundHandler handler = channel == null ? null : SERVERS.get(channel);
        if (handler != null) handler.requestFlush();
    }

    /**
     * Half the available processors, clamped to 2..8: 12 processors give 6, 2 give max(2, 1) = 2,
     * 32 give 8. The threads are daemons, so they do not keep the JVM running.
     */
    static final ExecutorService WORKERS = Executors.newFixedThreadPool(
        Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2)),
        r -> {
            Thread t = new Thread(r, "Hassium-EgressV3");
            t.setDaemon(true);
            return t;
        });

    public static void installServer(ChannelHandlerContext encoder) {
        Channel channel = encoder.channel();
        // Returns early if the handler is already installed, so repeated calls add nothing twice.
        if (channel.pipeline().get(OUT) != null) return;
        Connection connection = channel.pipeline().get(Connection.class);
        // Skips channels without a Connection handler and skips in-process memory connections.
        if (connection == null || connection.isMemoryConnection()) return;
        channel.attr(META).set(new IdentityHashMap<>());
        // Outbound writes move toward the head of the pipeline, so a handler placed before the
        // encoder receives the encoder's output rather than Packet objects.
        channel.pipeline().addBefore(encoder.name(), OUT, new EgressOutboundHandler(connection));
        if (channel.pipeline().get("prepender") != null) {
            channel.pipeline().addBefore("prepender", "hassium_wire_meter", new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    // Messages that are not ByteBufs are counted as zero bytes.
                    int size = msg instanceof ByteBuf b ? b.readableBytes() : 0;
                    // A void promise cannot take listeners, so a fresh promise is used in its
                    // place.
                    ChannelPromise observed = promise.isVoid() ? ctx.newPromise() : promise;
                    // The marker is read now, at write time, because writeMeasured restores it as
                    // soon as the write call returns, well before the write completes.
                    boolean play = Boolean.TRUE.equals(ctx.channel().attr(WIRE_PLAY).get());
                    observed.addListener(f -> { if (f.isSuccess() && play) METRICS.wireBytes.add(size); });
                    ctx.write(msg, observed);
                }
            });
        }
    }

    /**
     * Does nothing when installServer never ran on this channel, because the metadata map only
     * exists after installation.
     */
    public static void encoded(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf bytes, ProtocolInfo<?> protocol) {
        IdentityHashMap<ByteBuf, Metadata> map = ctx.channel().attr(META).get();
        if (map == null) return;
        String key = null;
        // Any failure to resolve the id leaves key null, which forces barrier to true below.
        try { PacketId id = PacketTypeHelper.getPacketType(packet); if (id != null) key = id.toString(); }
        catch (Exception ignored) {}
        boolean barrier = packet.isTerminal() || Boolean.TRUE.equals(ctx.channel().attr(CALLBACK).get()) || key == null
            || key.contains("bundle_delimiter") || key.contains("disconnect") || key.contains("keep_alive")
            || key.contains("start_configuration") || !PacketCompressionBlacklist.shouldAggregate(key);
        // Caps the map at 4096 entries by clearing all of them, so buffers that are never taken
        // cannot grow it without bound; entries dropped this way make take return null.
        if (map.size() >= 4096) map.clear();
        map.put(bytes, new Metadata(key, protocol, barrier));
        if (protocol.id() == ConnectionProtocol.PLAY) AggregatedPacketExporter.exportNativeBytes(
            ctx.pipeline().get(Connection.class), key == null ? "unknown" : key, bytes);
    }

    /**
     * Removes as well as reads, so each buffer's metadata is handed out at most once.
     */
    static Metadata take(Channel channel, ByteBuf bytes) {
        IdentityHashMap<ByteBuf, Metadata> map = channel.attr(META).get();
        return map == null ? null : map.remove(bytes);
    }

    /**
     * False unless the "encoder" handler implements EgressEncoderBinding and reports a non-null
     * PLAY protocol.
     */
    static boolean outboundPlay(Channel channel) {
        Object encoder = channel.pipeline().get("encoder");
        if (!(encoder instanceof EgressEncoderBinding binding)) return false;
        ProtocolInfo<?> protocol = binding.hassium$getNativeProtocol();
        return protocol != null && protocol.id() == ConnectionProtocol.PLAY;
    }

    /** Sets the wire-play marker for the duration of the write and restores the previous value afterwards. */
    static void writeMeasured(ChannelHandlerContext ctx, Object bytes, ChannelPromise promise, boolean play) {
        // The previous value is restored even if the write throws, so a nested call leaves the
        // outer marker intact.
        Boolean previous = ctx.channel().attr(WIRE_PLAY).get();
        ctx.channel().attr(WIRE_PLAY).set(play);
        try {
            ctx.write(bytes, promise);
        } finally {
            ctx.channel().attr(WIRE_PLAY).set(previous);
        }
    }

    /**
     * Throws at once when there is no TCP channel; the other checks run on the event loop, and ack
     * runs only after the inbound handler is in place and the connection is marked enabled.
     */
    public static void activateClient(Connection connection, Runnable ack) {
        Channel channel = ConnectionChannelAccess.getConnectionChannel(connection);
        if (channel == null || connection.isMemoryConnection())
            throw EgressBytes.invalid("Missing TCP pipeline");
        channel.eventLoop().execute(() -> {
            try {
                // An inactive channel is skipped silently, and ack is not run.
                if (!channel.isActive()) return;
                ProtocolInfo<?> protocol = inboundProtocol(channel);
                if (protocol == null || protocol.id() != ConnectionProtocol.PLAY)
                    throw EgressBytes.invalid("Native PLAY decoder is not ready");
                // Added before "decoder" only if it is absent, so a repeated activation does not
                // install it twice.
                if (channel.pipeline().get(IN) == null)
                    channel.pipeline().addBefore("decoder", IN, new EgressInboundHandler(connection));
                HassiumConnectionRegistry.markEnabled(connection);
                ack.run();
            } catch (Throwable error) { fail(connection, channel.pipeline().firstContext(), error); }
        });
    }

    /**
     * Null when the "decoder" handler does not expose PacketDecoderProtocolAccess.
     */
    static ProtocolInfo<?> inboundProtocol(Channel channel) {
        Object decoder = channel.pipeline().get("decoder");
        return decoder instanceof PacketDecoderProtocolAccess access ? access.hassium$getProtocolInfo() : null;
    }

    public static void inboundReady(Channel channel) {
        if (channel != null && channel.pipeline().get(IN) instanceof EgressInboundHandler handler)
            handler.protocolReady();
    }

    /**
     * Wraps the frame in the platform's aggregation carrier packet and writes it with the given
     * protocol's codec.
     */
    static void encodeCarrier(ProtocolInfo<?> protocol, ByteBuf output, byte[] frame) {
        protocol.codec().encode(output, Services.NETWORK_MANAGER.createAggregationCarrier(frame));
    }

    static int compressionLevel() {
        return HassiumConfigService.getInstance().getCompressionLevel();
    }

    public static void disconnectInvalid(Connection connection, ChannelHandlerContext ctx, Throwable cause) {
        fail(connection, ctx, cause);
    }

    /**
     * Counts the error, logs it, disconnects with a reason, then closes the given context.
     */
    static void fail(Connection connection, ChannelHandlerContext ctx, Throwable cause) {
        METRICS.errors.increment();
        Constants.LOG.error("Hassium egress v3 connection failed", cause);
        // A cause without a message falls back to its simple class name, for example a bare
        // NullPointerException yields "Hassium egress v3: NullPointerException".
        String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        connection.disconnect(Component.literal("Hassium egress v3: " + message));
        ctx.close();
    }

    private EgressPipeline() {}
}
