package io.github.aldero.mc.hassium.protocol.egress;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Per-thread CPU clock; reports 0 where the JVM does not support it. */
final class EgressCpuClock {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    static long now() {
        // A value of -1 from a disabled clock is clamped to 0, so measured differences are never
        // negative.
        return THREADS.isCurrentThreadCpuTimeSupported() ? Math.max(0, THREADS.getCurrentThreadCpuTime()) : 0;
    }

    private EgressCpuClock() {
    }
}
