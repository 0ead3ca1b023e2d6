/*
 * Buffers inbound channel messages in a FIFO and forwards them in arrival order. Byte buffers that
 * carry an aggregation frame go to a worker executor for decoding instead. Only one frame decodes
 * at a time: drain submits it, sets busy and stops, and the worker hands the decoded packets back
 * to the event loop, which fires them, clears busy and drains again. Draining also pauses until
 * the ready check passes, and protocolReady restarts it. A byte counter bounds the backlog, and
 * any failure closes the handler, releases queued messages and reports through the failure
 * callback.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.protocol.DictionaryManager;
import io.github.aldero.mc.hassium.protocol.HassiumPacketIds;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;

/** Per-connection, bounded inbound adapter that unpacks aggregated frames in order. */
final class EgressInboundHandler extends ChannelInboundHandlerAdapter {
    /**
     * Marker queued in place of a read-complete event so it fires after the reads before it;
     * compared by identity and never released.
     */
    private static final Object READ_COMPLETE = new Object();
    private final Connection connection;
    /**
     * Maps a buffer to a frame or null; when null, carrier parses the native envelope instead.
     */
    private final Function<ByteBuf, byte[]> extractor;
    private final Executor worker;
    private final BiConsumer<ChannelHandlerContext, Throwable> failure;
    /**
     * When null, readiness means the channel has an inbound protocol.
     */
    private final BooleanSupplier ready;
    private final EgressFrameCodec codec = new EgressFrameCodec(EgressPipeline.compressionLevel());
    /**
     * Holds buffers, other messages and READ_COMPLETE markers in arrival order.
     */
    private final ArrayDeque<Object> fifo = new ArrayDeque<>();
    private ChannelHandlerContext context;
    /**
     * Protocol for which payloadPacketId was learned; a different protocol instance triggers a new
     * probe.
     */
    private ProtocolInfo<?> identifiedProtocol;
    private int payloadPacketId = -1;
    /**
     * Readable bytes plus 128 per buffer, kept until the buffer is passed on or its decoded
     * packets are fired; non-buffer messages are not counted.
     */
    private long queuedBytes;
    /**
     * True while a frame decodes on the worker; later messages wait behind it.
     */
    private boolean busy;
    private boolean closed;

    /**
     * Both extractor and ready are null, so the built-in carrier parser and the inbound-protocol
     * readiness check apply.
     */
    EgressInboundHandler(Connection connection) {
        this(connection, null, EgressPipeline.WORKERS,
                (ctx, cause) -> EgressPipeline.fail(connection, ctx, cause), null);
    }

    EgressInboundHandler(
            Connection connection,
            Function<ByteBuf, byte[]> extractor,
            Executor worker,
            BiConsumer<ChannelHandlerContext, Throwable> failure) {
        this(connection, extractor, worker, failure, () -> true);
    }

    EgressInboundHandler(
            Connection connection,
            Function<ByteBuf, byte[]> extractor,
            Executor worker,
            BiConsumer<ChannelHandlerContext, Throwable> failure,
            BooleanSupplier ready) {
        this.connection = connection;
        this.extractor = extractor;
        this.worker = worker;
        this.failure = failure;
        this.ready = ready;
    }

    /**
     * Drain is scheduled on the event loop, so this may be called from another thread; context
     * must already be set by handlerAdded.
     */
    void protocolReady() {
        context.executor().execute(this::drain);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        context = ctx;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (closed) {
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof ByteBuf bytes) {
            // Example: a 1000-byte buffer adds 1128.
            queuedBytes += bytes.readableBytes() + 128L;
            // Over the limit, the buffer is rejected only if it would have to wait; with nothing
            // queued, no decode running and the protocol ready, it is accepted and drained at
            // once.
            if (queuedBytes > EgressOutboundHandler.HARD_LIMIT
                    && (busy || !fifo.isEmpty() || !nativeReady())) {
                bytes.release();
                fail(EgressBytes.invalid("Inbound FIFO exceeds 8 MiB"));
                return;
            }
        }
        fifo.add(msg);
        drain();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Consecutive read-complete events collapse into one marker.
        if (fifo.peekLast() != READ_COMPLETE) fifo.add(READ_COMPLETE);
        drain();
    }

    private void drain() {
        // A pending decode ends this call; its callback calls drain again.
        if (busy || closed) return;
        try {
            while (!fifo.isEmpty() && !closed) {
                // Leaves the message queued; protocolReady or the next read restarts draining.
                if (!nativeReady()) return;
                Object msg = fifo.remove();
                if (msg == READ_COMPLETE) {
                    context.fireChannelReadComplete();
                    continue;
                }
                if (!(msg instanceof ByteBuf bytes)) {
                    context.fireChannelRead(msg);
                    continue;
                }

                // Same 128-byte overhead as in channelRead, so the counter returns to its earlier
                // value.
                final int size = bytes.readableBytes() + 128;
                final byte[] frame;
                try {
                    frame = (extractor == null ? carrier(bytes) : extractor.apply(bytes));
                } catch (Throwable e) {
                    bytes.release();
                    throw e;
                }
                // Not an aggregation frame: the original buffer is passed on unchanged.
                if (frame == null) {
                    queuedBytes -= size;
                    context.fireChannelRead(bytes);
                    continue;
                }
                bytes.release();
                busy = true;
                worker.execute(() -> {
                    try {
                        List<byte[]> packets = codec.decode(frame, DictionaryManager::getAggregationDictForEpoch);
                        // Results return to the event loop so pipeline events and handler state
                        // stay on one thread.
                        context.executor().execute(() -> {
                            // If the handler closed meanwhile, the decoded packets are dropped and
                            // busy stays set.
                            if (closed) return;
                            queuedBytes -= size;
                            for (byte[] packet : packets) {
                                // Once the channel goes inactive, the remaining packets are
                                // dropped.
                                if (closed || !context.channel().isActive()) break;
                                context.fireChannelRead(Unpooled.wrappedBuffer(packet));
                            }
                            busy = false;
                            drain();
                        });
                    } catch (Throwable error) {
                        context.executor().execute(() -> fail(error));
                    }
                });
                // One frame in flight at a time; the rest of the FIFO waits for the callback.
                return;
            }
        } catch (Throwable e) {
            fail(e);
        }
    }

    private boolean nativeReady() {
        return ready == null ? EgressPipeline.inboundProtocol(context.channel()) != null : ready.getAsBoolean();
    }

    private byte[] carrier(ByteBuf bytes) {
        ProtocolInfo<?> protocol = EgressPipeline.inboundProtocol(context.channel());
        // Outside the PLAY protocol nothing counts as a carrier.
        if (protocol == null || protocol.id() != ConnectionProtocol.PLAY) return null;
        if (identifiedProtocol != protocol) {
            // Encode an empty carrier once per protocol to learn the payload packet id.
            ByteBuf probe = context.alloc().buffer();
            try {
                EgressPipeline.encodeCarrier(protocol, probe, new byte[0]);
                // The first VarInt of the encoded probe is the carrier's packet id.
                payloadPacketId = new FriendlyByteBuf(probe).readVarInt();
                identifiedProtocol = protocol;
            } finally {
                probe.release();
            }
        }
        // A duplicate keeps the original reader index unchanged, so the buffer can still pass
        // through intact when null is returned.
        FriendlyByteBuf reader = new FriendlyByteBuf(bytes.duplicate());
        if (reader.readVarInt() != payloadPacketId) return null;
        String channel = reader.readUtf(32767);
        if (!HassiumPacketIds.AGGREGATION_S2C.equals(channel)) return null;
        int length = reader.readVarInt();
        // The declared length must be positive, within the codec's frame limit and equal to the
        // remaining bytes; a malformed carrier fails the connection instead of passing through.
        if (length <= 0
                || length > EgressFrameCodec.MAX_FRAME_BYTES
                || reader.readableBytes() != length) {
            throw EgressBytes.invalid("Invalid native carrier envelope");
        }
        byte[] frame = new byte[length];
        reader.readBytes(frame);
        return frame;
    }

    /**
     * Only the first failure is reported.
     */
    private void fail(Throwable cause) {
        if (closed) return;
        cleanup();
        failure.accept(context, cause);
    }

    /**
     * Reached from failure, inactivity and removal; the closed flag makes later calls do nothing.
     */
    private void cleanup() {
        if (closed) return;
        closed = true;
        for (Object msg : fifo) {
            if (msg != READ_COMPLETE) ReferenceCountUtil.release(msg);
        }
        fifo.clear();
        queuedBytes = 0;
        worker.execute(codec::close);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        fail(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Queued messages are released, but inactivity is still propagated downstream.
        cleanup();
        ctx.fireChannelInactive();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        cleanup();
    }
}
