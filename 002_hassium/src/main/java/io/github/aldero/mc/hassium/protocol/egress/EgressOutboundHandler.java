/*
 * Queues a channel's outbound writes so that play-protocol packets, while aggregation is enabled,
 * are gathered into batches and sent as one compressed carrier, and everything else keeps its
 * place in write order. Writes go either straight through or into a FIFO that holds single writes,
 * control messages, flush markers and sealed batches. Draining stops at each batch, whose packets
 * are copied out and encoded on a worker executor. The encoded frame comes back to the event loop,
 * is written, and then draining resumes. Byte accounting with a soft and a hard limit pauses
 * aggregation or fails the channel, and failure releases every queued buffer and completes every
 * promise.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import io.github.aldero.mc.hassium.config.HassiumConfigService;
import io.github.aldero.mc.hassium.mixin.server.CompressionThresholdAccess;
import io.github.aldero.mc.hassium.protocol.AggregatedPacketExporter;
import io.github.aldero.mc.hassium.protocol.DictionaryManager;
import io.github.aldero.mc.hassium.protocol.DictionarySnapshot;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.github.aldero.mc.hassium.server.ServerNetworkGate;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;

/** Per-channel outbound handler that aggregates play packets into compressed frames while keeping write order. */
final class EgressOutboundHandler extends ChannelDuplexHandler {
    /**
     * Ceiling for queuedBytes, which counts each queued packet's readable bytes plus 128; a write
     * that would pass it fails both its promise and the whole handler.
     */
    static final int HARD_LIMIT = 8 * 1024 * 1024;
    /**
     * Reaching this sets paused, which stops batching until queuedBytes drains back to zero.
     */
    static final int SOFT_LIMIT = 6 * 1024 * 1024;

    private final Connection connection;
    private final BooleanSupplier enabledGate;
    private final Function<ByteBuf, EgressPipeline.Metadata> metadata;
    private final EgressPipeline.CarrierEncoder carrierEncoder;
    private final Executor worker;
    private final BiConsumer<ChannelHandlerContext, Throwable> failure;
    private final Supplier<EgressFrameCodec.Dictionary> dictionarySupplier;
    /**
     * Lock shared by worker-side encoding and the close in cleanup, so the codec is never closed
     * during an encode.
     */
    private final Object codecLifecycle = new Object();
    /**
     * Holds Write, Other, Batch and the FLUSH marker in the order they must reach the next
     * handler.
     */
    private final ArrayDeque<Object> fifo = new ArrayDeque<>();
    /**
     * Batches handed to the worker or written but not yet completed; identity-based so two records
     * with equal components stay distinct.
     */
    private final Set<Batch> inFlight = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Writes of the open batch, moved into a Batch by seal.
     */
    private final List<Write> pending = new ArrayList<>();
    private ChannelHandlerContext context;
    private EgressFrameCodec codec;
    private ProtocolInfo<?> protocol;
    /**
     * Bumped whenever aggregation switches on or the protocol changes, and passed to the codec
     * with each batch.
     */
    private long epoch;
    private long queuedBytes;
    /**
     * Sum of size + 6 over the pending writes, checked against the batch size cap.
     */
    private int pendingBytes;
    /**
     * busy is true from the start of a batch's compression until its carrier is written, and drain
     * does nothing meanwhile; flushRequested defers a flush until the open batch is sealed.
     */
    private boolean active, paused, busy, flushRequested;
    /**
     * Volatile because worker tasks read it.
     */
    private volatile boolean closed;
    private ScheduledFuture<?> timer;
    private DictionarySnapshot cachedSnapshot;
    private EgressFrameCodec.Dictionary cachedDictionary;

    /**
     * One outbound packet; bytes is set to null once ownership passes to a write or to
     * compression.
     */
    private static final class Write {
        ByteBuf bytes;
        final ChannelPromise promise;
        final EgressPipeline.Metadata meta;
        final long enqueued;
        final boolean play;
        boolean completed;
        Write(ByteBuf bytes, ChannelPromise promise, EgressPipeline.Metadata meta, long enqueued, boolean play) {
            this.bytes = bytes;
            this.promise = promise;
            this.meta = meta;
            this.enqueued = enqueued;
            this.play = play;
        }
    }

    /**
     * size is the sum of readable bytes + 128 per write, matching what was added to queuedBytes.
     */
    private record Batch(List<Write> writes, ProtocolInfo<?> protocol, long epoch, int size) {}
    private static final Object FLUSH = new Object();

    /**
     * Aggregation is on only when the connection is registered as enabled, the config allows it
     * and the network server is active; a null metadata function makes write use
     * EgressPipeline.take.
     */
    EgressOutboundHandler(Connection connection) {
        this(connection, () -> HassiumConnectionRegistry.isEnabled(connection)
                        && HassiumConfigService.getInstance().isPacketAggregationEnabled()
                        && ServerNetworkGate.isNetworkServerActive(),
                null, EgressPipeline::encodeCarrier, EgressPipeline.WORKERS,
                (ctx, cause) -> EgressPipeline.fail(connection, ctx, cause), null);
    }

    EgressOutboundHandler(Connection connection, BooleanSupplier enabledGate,
                          Function<ByteBuf, EgressPipeline.Metadata> metadata,
                          EgressPipeline.CarrierEncoder carrierEncoder, Executor worker,
                          BiConsumer<ChannelHandlerContext, Throwable> failure) {
        // No dictionary is used: the supplier always returns null.
        this(connection, enabledGate, metadata, carrierEncoder, worker, failure, () -> null);
    }

    private EgressOutboundHandler(Connection connection, BooleanSupplier enabledGate,
                          Function<ByteBuf, EgressPipeline.Metadata> metadata,
                          EgressPipeline.CarrierEncoder carrierEncoder, Executor worker,
                          BiConsumer<ChannelHandlerContext, Throwable> failure,
                          Supplier<EgressFrameCodec.Dictionary> dictionarySupplier) {
        this.connection = connection;
        this.enabledGate = enabledGate;
        this.metadata = metadata;
        this.carrierEncoder = carrierEncoder;
        this.worker = worker;
        this.failure = failure;
        // A null supplier falls back to the shared active dictionary snapshot.
        this.dictionarySupplier = dictionarySupplier == null ? this::activeDictionary : dictionarySupplier;
    }

    /**
     * Rebuilds the codec dictionary only when the snapshot object changes; a null or empty
     * snapshot yields null.
     */
    private EgressFrameCodec.Dictionary activeDictionary() {
        DictionarySnapshot snapshot = DictionaryManager.getActiveSnapshot();
        if (snapshot != cachedSnapshot) {
            cachedSnapshot = snapshot;
            cachedDictionary = snapshot == null || snapshot.isEmpty() ? null
                    : new EgressFrameCodec.Dictionary(snapshot.epoch(), snapshot.data());
        }
        return cachedDictionary;
    }

    @Override public void handlerAdded(ChannelHandlerContext ctx) {
        context = ctx;
        // The context is stored first because every later method writes through it.
        EgressPipeline.register(ctx.channel(), this);
    }

    /** Seals pending writes and queues a flush on the channel's event loop. */
    void requestFlush() {
        // Handler state is confined to the event loop, so the flush request is handed to it
        // instead of running on the caller's thread.
        context.executor().execute(() -> {
            if (closed) return;
            seal();
            queueFlush();
            drain();
        });
    }

    @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (closed) {
            ReferenceCountUtil.release(msg);
            if (!promise.isVoid()) promise.tryFailure(new ClosedChannelException());
            return;
        }
        if (msg instanceof ByteBuf bytes) {
            // Metadata comes from the injected function, or from the channel when none was
            // injected; it may be null.
            var meta = metadata == null ? EgressPipeline.take(ctx.channel(), bytes) : metadata.apply(bytes);
            int size = bytes.readableBytes();
            // Without metadata, the channel's outbound state decides whether the packet counts as
            // play for metrics.
            boolean play = meta == null ? EgressPipeline.outboundPlay(ctx.channel())
                    : meta.protocol().id() == ConnectionProtocol.PLAY;
            if (play) {
                EgressPipeline.METRICS.originalBytes.add(size);
                EgressPipeline.METRICS.packets.increment();
            }
            // Batching needs metadata, the play protocol and an open gate.
            boolean enabled = meta != null && meta.protocol().id() == ConnectionProtocol.PLAY
                    && enabledGate.getAsBoolean();
            // Sealing on any switch keeps one batch from mixing protocols or epochs.
            if (enabled != active || (enabled && protocol != meta.protocol())) {
                seal();
                active = enabled;
                if (enabled) {
                    epoch++;
                    protocol = meta.protocol();
                }
            }
            // Clamps the configured maximum, for example 2,000,000 becomes 1,048,000 and 100
            // becomes 1024.
            int maxBatch = Math.max(1024, Math.min(1048000,
                    HassiumConfigService.getInstance().getAggregationMaxSize()));
            Write write = new Write(bytes, promise, meta, System.nanoTime(), play);
            // Anything already queued or compressing forces this write into the queue too, so it
            // cannot overtake earlier writes; only when all are empty does an unbatchable write go
            // direct.
            if ((enabled && !paused && !meta.barrier() && size + 6 <= maxBatch) || !pending.isEmpty()
                    || !fifo.isEmpty() || busy) {
                // For example, with queuedBytes at 8,388,000, a 500-byte packet gives 8,388,628,
                // which passes 8,388,608 and fails the channel.
                if (queuedBytes + size + 128L > HARD_LIMIT) {
                    bytes.release();
                    if (!promise.isVoid()) {
                        promise.tryFailure(EgressBytes.invalid("Outbound queue exceeds 8 MiB"));
                    }
                    fail(EgressBytes.invalid("Outbound queue exceeds 8 MiB"));
                    return;
                }
                queuedBytes += size + 128L;
                // The batch is sealed at once so pausing takes effect on the next check.
                if (queuedBytes >= SOFT_LIMIT) { paused = true; seal(); }
                // Unbatchable writes seal the open batch first so they queue behind the packets
                // written before them.
                if (!enabled || paused || meta.barrier() || size + 6 > maxBatch) {
                    seal();
                    fifo.add(write);
                    drain();
                    return;
                }
                // Seals when the packet would push the batch past maxBatch or the batch already
                // holds the codec's packet limit.
                if (pendingBytes + size + 6 > maxBatch || pending.size() >= EgressFrameCodec.MAX_PACKETS) seal();
                pending.add(write);
                pendingBytes += size + 6;
                // The first packet of a batch arms a timer that seals and flushes it after the
                // configured wait, at least 1 ms.
                if (timer == null) {
                    timer = ctx.executor().schedule(() -> {
                        timer = null;
                        seal();
                        queueFlush();
                        drain();
                    }, Math.max(1L, HassiumConfigService.getInstance().getAggregationMaxWaitTimeMs()),
                            TimeUnit.MILLISECONDS);
                }
                drain();
            } else {
                // Unaccounted, as nothing was added to queuedBytes for this write.
                writeDirect(write, false);
            }
        } else {
            // Non-buffer messages are charged a flat 128 bytes.
            if (queuedBytes + 128L > HARD_LIMIT) {
                ReferenceCountUtil.release(msg);
                var cause = EgressBytes.invalid("Outbound control queue exceeds 8 MiB");
                if (!promise.isVoid()) promise.tryFailure(cause);
                fail(cause);
                return;
            }
            queuedBytes += 128;
            // Sealing first keeps previously written packets ahead of this message.
            seal();
            fifo.add(new Other(msg, promise));
            drain();
        }
    }

    private record Other(Object message, ChannelPromise promise) {}

    @Override public void flush(ChannelHandlerContext ctx) {
        // While a batch is open, the flush is deferred so it lands after that batch rather than
        // before it.
        if (!pending.isEmpty()) flushRequested = true;
        else queueFlush();
        drain();
    }

    private void queueFlush() {
        // Consecutive flush markers collapse into one.
        if (fifo.peekLast() != FLUSH) fifo.add(FLUSH);
    }

    private void seal() {
        // The timer is cancelled even when nothing is pending.
        if (timer != null) { timer.cancel(false); timer = null; }
        if (pending.isEmpty()) return;
        // The pending writes are copied, since the list is cleared and reused.
        fifo.add(new Batch(List.copyOf(pending), protocol, epoch,
                pending.stream().mapToInt(w -> w.bytes.readableBytes() + 128).sum()));
        pending.clear();
        pendingBytes = 0;
        // A flush that arrived while the batch was open now follows it.
        if (flushRequested) {
            flushRequested = false;
            queueFlush();
        }
    }

    /**
     * Processes the FIFO until it empties or reaches a batch; a batch starts asynchronous
     * compression and returns, and send resumes draining.
     */
    private void drain() {
        if (closed || busy) return;
        while (!fifo.isEmpty() && !closed) {
            Object item = fifo.remove();
            if (item == FLUSH) {
                context.flush();
            } else if (item instanceof Write write) {
                writeDirect(write, true);
            } else if (item instanceof Other other) {
                ChannelPromise result = context.newPromise();
                result.addListener(future -> {
                    // Accounting is skipped after close because cleanup has already zeroed
                    // queuedBytes.
                    if (!closed) queuedBytes -= 128;
                    if (!other.promise.isVoid()) {
                        if (future.isSuccess()) other.promise.trySuccess();
                        else other.promise.tryFailure(future.cause());
                    }
                    if (!future.isSuccess()) fail(future.cause());
                });
                EgressPipeline.writeMeasured(context, other.message, result, false);
            } else if (item instanceof Batch batch) {
                compress(batch);
                return;
            }
        }
        // Aggregation resumes only once every queued byte has been written.
        if (queuedBytes == 0) paused = false;
    }

    /**
     * accounted says whether size + 128 was charged to queuedBytes and must be returned when the
     * write completes.
     */
    private void writeDirect(Write write, boolean accounted) {
        // Size is read before the buffer reference is cleared and handed off.
        int size = write.bytes.readableBytes();
        ChannelPromise result = context.newPromise();
        result.addListener(future -> {
            if (accounted && !closed) queuedBytes -= size + 128L;
            if (future.isSuccess()) {
                if (write.play) EgressPipeline.METRICS.bypassBytes.add(size);
                complete(write, null);
            } else { complete(write, future.cause()); fail(future.cause()); }
            if (queuedBytes == 0) paused = false;
        });
        ByteBuf bytes = write.bytes;
        write.bytes = null;
        EgressPipeline.writeMeasured(context, bytes, result, write.play);
    }

    /**
     * Copies each packet into a byte array and releases its buffer on the event loop, so the
     * worker touches only arrays.
     */
    private void compress(Batch batch) {
        busy = true;
        inFlight.add(batch);
        List<EgressFrameCodec.PacketBytes> packets = new ArrayList<>(batch.writes.size());
        try {
            for (Write write : batch.writes) {
                ByteBuf bytes = write.bytes;
                write.bytes = null;
                try {
                    byte[] data = new byte[bytes.readableBytes()];
                    bytes.readBytes(data);
                    packets.add(new EgressFrameCodec.PacketBytes(write.meta.key(), data));
                } finally {
                    bytes.release();
                }
            }
            // Bind the active dictionary here, before offload.
            EgressFrameCodec.Dictionary dictionary = dictionarySupplier.get();
            // packets, batch and dictionary are all captured before the task runs, so it reads no
            // event-loop state except the shared codec, which is locked.
            worker.execute(() -> {
                long start = System.nanoTime(), cpu = EgressCpuClock.now();
                try {
                    final EgressFrameCodec.Encoded frame;
                    synchronized (codecLifecycle) {
                        // The closed check under the lock keeps an encode from using a codec that
                        // cleanup has closed.
                        if (closed) return;
                        // The codec is created lazily on first use and its level refreshed on
                        // every batch.
                        if (codec == null) {
                            codec = new EgressFrameCodec(EgressPipeline.compressionLevel());
                        }
                        codec.setLevel(EgressPipeline.compressionLevel());
                        frame = codec.encode(packets, batch.epoch, dictionary);
                    }
                    EgressPipeline.METRICS.compressionNanos.add(System.nanoTime() - start);
                    EgressPipeline.METRICS.compressionCpuNanos.add(EgressCpuClock.now() - cpu);
                    // Flatten the plaintext packets into a corpus for dictionary sampling.
                    EgressBytes.Writer raw = new EgressBytes.Writer().integer(packets.size());
                    for (EgressFrameCodec.PacketBytes p : packets) {
                        byte[] packetData = p.bytes(); raw.integer(packetData.length).bytes(packetData);
                    }
                    byte[] corpus = raw.toByteArray();
                    DictionaryManager.collectSample(corpus);
                    DictionaryManager.collectCorpusSample(connection, corpus);
                    // Writing must happen on the event loop.
                    context.executor().execute(() -> send(batch, frame));
                } catch (Throwable error) {
                    // Encoding errors are also routed to the event loop, where fail runs.
                    context.executor().execute(() -> fail(error));
                }
            });
        } catch (Throwable e) {
            // Failures before offload, such as a rejected worker task, fail the handler directly.
            fail(e);
        }
    }

    /**
     * Writes the encoded frame as one carrier packet and completes every write in the batch from
     * that single result.
     */
    private void send(Batch batch, EgressFrameCodec.Encoded frame) {
        if (closed) return;
        ByteBuf carrier = context.alloc().buffer();
        try {
            carrierEncoder.encode(batch.protocol, carrier, frame.bytes());
            ChannelPromise result = context.newPromise();
            result.addListener(future -> {
                // The batch leaves inFlight and releases its charged bytes whether the write
                // succeeded or not.
                inFlight.remove(batch);
                if (!closed) queuedBytes -= batch.size;
                // Each packet's promise gets the carrier's outcome.
                for (Write write : batch.writes) complete(write, future.isSuccess() ? null : future.cause());
                if (!future.isSuccess()) {
                    fail(future.cause());
                    return;
                }
                var metrics = EgressPipeline.METRICS;
                metrics.aggregateBytes.add(frame.bytes().length);
                metrics.frames.increment();
                metrics.exactReferences.add(frame.exactReferences());
                metrics.templateReferences.add(frame.templateReferences());
                metrics.definitionBytes.add(frame.definitionBytes());
                AggregatedPacketExporter.exportV3Frame(
                        connection, frame.bytes(), batch.writes.size(), frame.availableDictionaryEpoch());
                // Metrics and export run only after a successful write.
                if (queuedBytes == 0) paused = false;
            });
            // The carrier is already compressed: raise the compression threshold so the
            // encoder passes it through, then restore the previous threshold.
            ChannelHandler compress = context.pipeline().get("compress");
            if (compress instanceof CompressionEncoder encoder
                    && compress instanceof CompressionThresholdAccess access) {
                int threshold = access.hassium$getThreshold();
                encoder.setThreshold(Integer.MAX_VALUE);
                try {
                    EgressPipeline.writeMeasured(context, carrier, result, true);
                } finally {
                    encoder.setThreshold(threshold);
                }
            } else {
                EgressPipeline.writeMeasured(context, carrier, result, true);
            }
            // Ownership passed to the write, so finally must not release it.
            carrier = null;
            // Clearing busy before drain lets the next queued item proceed.
            busy = false;
            drain();
        } catch (Throwable e) {
            fail(e);
        } finally {
            // On failure before the handoff, the unwritten carrier is released here.
            if (carrier != null && carrier.refCnt() > 0) carrier.release();
        }
    }

    private void complete(Write write, Throwable failure) {
        // Idempotent, because a write can be reached both by its write listener and by cleanup.
        if (write.completed) return;
        write.completed = true;
        if (write.play) {
            EgressPipeline.METRICS.queueNanos.add(System.nanoTime() - write.enqueued);
        }
        if (!write.promise.isVoid()) {
            if (failure == null) write.promise.trySuccess();
            else write.promise.tryFailure(failure);
        }
    }

    private void fail(Throwable cause) {
        // Only the first failure acts; later ones find closed set.
        if (closed) return;
        cleanup(cause);
        // A closed-channel error on an already closed channel just closes the context instead of
        // reporting.
        if (cause instanceof ClosedChannelException && !context.channel().isOpen()) {
            context.close();
        } else {
            failure.accept(context, cause);
        }
    }

    /**
     * Marks the handler closed, releases every buffer it still owns and fails every outstanding
     * promise with cause.
     */
    private void cleanup(Throwable cause) {
        if (closed) return;
        closed = true;
        EgressPipeline.unregister(context.channel(), this);
        if (timer != null) timer.cancel(false);
        // safeRelease tolerates writes whose bytes were already handed off and set to null.
        for (Write write : pending) { ReferenceCountUtil.safeRelease(write.bytes); complete(write, cause); }
        pending.clear();
        for (Object item : fifo) {
            if (item instanceof Write write) { ReferenceCountUtil.safeRelease(write.bytes); complete(write, cause); }
            else if (item instanceof Batch batch) for (Write write : batch.writes) {
                ReferenceCountUtil.safeRelease(write.bytes); complete(write, cause);
            }
            else if (item instanceof Other other) {
                ReferenceCountUtil.release(other.message);
                if (!other.promise.isVoid()) other.promise.tryFailure(cause);
            }
        }
        fifo.clear();
        for (Batch batch : inFlight) for (Write write : batch.writes) {
            ReferenceCountUtil.safeRelease(write.bytes);
            write.bytes = null;
            complete(write, cause);
        }
        inFlight.clear();
        // Listeners that run later skip their decrements because closed is set.
        queuedBytes = 0;
        cachedSnapshot = null;
        cachedDictionary = null;
        // Closing on the worker under the lock waits for any running encode to finish.
        worker.execute(() -> {
            synchronized (codecLifecycle) {
                if (codec != null) codec.close();
            }
        });
    }

    @Override public void channelInactive(ChannelHandlerContext ctx) {
        // Queued work is dropped before the inactive event moves on.
        cleanup(new ClosedChannelException());
        ctx.fireChannelInactive();
    }

    @Override public void handlerRemoved(ChannelHandlerContext ctx) {
        // Removal discards queued writes as if the channel had closed.
        cleanup(new ClosedChannelException());
    }

    @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline exception tears the handler down through fail.
        fail(cause);
    }
}
