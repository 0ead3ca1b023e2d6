/*
 * Keeps egress counters that many threads can add to without locking, and copies them into an
 * immutable record. Each snapshot sums the counters one at a time, so under concurrent updates it
 * is not a single point-in-time view.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import java.util.concurrent.atomic.LongAdder;

/** Effectiveness counters. */
public final class EgressMetrics {
    public final LongAdder originalBytes = new LongAdder();
    public final LongAdder aggregateBytes = new LongAdder();
    public final LongAdder bypassBytes = new LongAdder();
    public final LongAdder wireBytes = new LongAdder();
    public final LongAdder packets = new LongAdder();
    public final LongAdder frames = new LongAdder();
    public final LongAdder exactReferences = new LongAdder();
    public final LongAdder templateReferences = new LongAdder();
    public final LongAdder definitionBytes = new LongAdder();
    public final LongAdder compressionNanos = new LongAdder();
    public final LongAdder compressionCpuNanos = new LongAdder();
    public final LongAdder queueNanos = new LongAdder();
    public final LongAdder errors = new LongAdder();

    /**
     * Arguments follow the record's component order; a new counter needs a field, an argument
     * here, an entry in reset and a record component.
     */
    public Snapshot snapshot() {
        return new Snapshot(
                originalBytes.sum(), aggregateBytes.sum(), bypassBytes.sum(), wireBytes.sum(),
                packets.sum(), frames.sum(), exactReferences.sum(), templateReferences.sum(),
                definitionBytes.sum(), compressionNanos.sum(), compressionCpuNanos.sum(),
                queueNanos.sum(), errors.sum());
    }

    /**
     * LongAdder.reset is exact only when no updates run, so increments made concurrently may be
     * lost or kept.
     */
    public void reset() {
        for (LongAdder counter : new LongAdder[]{originalBytes, aggregateBytes, bypassBytes, wireBytes,
                packets, frames, exactReferences, templateReferences, definitionBytes,
                compressionNanos, compressionCpuNanos, queueNanos, errors}) {
            counter.reset();
        }
    }

    /**
     * Plain long values copied from the counters, so a snapshot does not change after later
     * updates or a reset.
     */
    public record Snapshot(long originalBytes, long aggregateBytes, long bypassBytes, long wireBytes,
                           long packets, long frames, long exactReferences, long templateReferences,
                           long definitionBytes, long compressionNanos, long compressionCpuNanos,
                           long queueNanos, long errors) {}
}
