/*
 * Marks, per thread, whether code is running inside an assembly scope, with a nested cache-only
 * flag. call and wrap set ACTIVE around a supplier or an executor task. cacheOnly sets CACHE_ONLY
 * and then goes through call, so cache-only work is also active. Each entry saves the prior value
 * and restores it afterwards, or removes the entry if none existed, so nested scopes unwind in
 * order and pooled threads keep no leftover flag.
 */
package io.github.aldero.mc.hassium.shadow.server;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Thread-local marker for the approved chunk-light assembly context.
 */
public final class ShadowAssemblyScope {
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> CACHE_ONLY = new ThreadLocal<>();

    private ShadowAssemblyScope() {
    }

    /**
     * A value that was never set counts as inactive, the same as false.
     */
    public static boolean isActive() {
        return Boolean.TRUE.equals(ACTIVE.get());
    }

    /**
     * Whether the current thread is running inside {@link #cacheOnly(Supplier)}.
     */
    public static boolean isCacheOnlyAssembly() {
        return Boolean.TRUE.equals(CACHE_ONLY.get());
    }

    public static <T> T cacheOnly(Supplier<T> action) {
        Boolean previous = CACHE_ONLY.get();
        CACHE_ONLY.set(true);
        try {
            return call(action);
        } finally {
            if (previous == null) {
                CACHE_ONLY.remove();
            } else {
                CACHE_ONLY.set(previous);
            }
        }
    }

    public static <T> T call(Supplier<T> action) {
        Boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    public static Executor wrap(Executor delegate) {
        // The flag is set on the thread that runs the task, because ThreadLocal values do not
        // follow a task across threads; only ACTIVE is set, so the task does not see CACHE_ONLY.
        return task -> delegate.execute(() -> {
            Boolean previous = ACTIVE.get();
            ACTIVE.set(true);
            try {
                task.run();
            } finally {
                if (previous == null) {
                    ACTIVE.remove();
                } else {
                    ACTIVE.set(previous);
                }
            }
        });
    }
}
