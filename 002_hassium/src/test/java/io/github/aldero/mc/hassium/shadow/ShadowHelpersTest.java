/*
 * Covers several helpers. The per-thread assembly scopes and the executor wrapper are checked, as
 * is world-folder ownership by path with release by server instance. Point-of-interest work is
 * shown running on a shadow server's own task loop. Block-entity snapshots are checked for copying
 * and restore counting, and dictionary snapshots for hashing and matching.
 */
package io.github.aldero.mc.hassium.shadow;

import static io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope.*;
import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.compat.ShadowPoiGate;
import io.github.aldero.mc.hassium.protocol.DictionarySnapshot;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;
import io.github.aldero.mc.hassium.shadow.server.ShadowServerOwnership;
import io.github.aldero.mc.hassium.shadow.storage.ShadowBlockEntitySnapshots;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadowHelpersTest {
    @Test
    void assemblyScopeNestsAndWrapMarksOnlyTheRunningThread() throws Exception {
        // Inner scopes end without disturbing the outer one. After a nested cacheOnly and a nested
        // call, the outer cacheOnly is still active and cache-only.
        assertTrue(cacheOnly(() -> {
            cacheOnly(() -> null);
            call(() -> null);
            return isActive() && isCacheOnlyAssembly();
        }));
        // A cacheOnly nested inside call ends and leaves call's own state: active but not
        // cache-only.
        assertTrue(call(() -> {
            cacheOnly(() -> null);
            return isActive() && !isCacheOnlyAssembly();
        }));
        assertFalse(isActive() || isCacheOnlyAssembly());

        CompletableFuture<String> seen = new CompletableFuture<>();
        // A task submitted from inside cacheOnly runs on a new thread that sees an active scope
        // but not cache-only mode. So wrap marks the task's thread with a plain scope.
        var executor = wrap(task -> new Thread(task).start());
        cacheOnly(() -> {
            executor.execute(() -> seen.complete(isActive() + " " + isCacheOnlyAssembly()));
            return null;
        });
        assertEquals("true false", seen.get(10, TimeUnit.SECONDS));
        // Even when the task runs on the calling thread, the mark lasts only as long as the task.
        wrap(Runnable::run).execute(() -> assertTrue(isActive()));
        assertFalse(isActive());
    }

    @Test
    void ownershipMatchesWorldsByPathPrefixAndReleasesByIdentity(@TempDir Path dir) {
        Path world = dir.resolve("world");
        // A relative path with a redundant x/.. segment; the lookups below show it is registered
        // as the absolute world folder.
        Path relative = Path.of("").toAbsolutePath().relativize(world.resolve("x/.."));
        var first = ShadowServerOwnership.register(relative);
        // A file under the world folder matches. A sibling whose name merely starts with world
        // does not, and neither does the parent folder.
        assertSame(first, ShadowServerOwnership.find(world.resolve("region/r.0.0.mca")));
        assertNull(ShadowServerOwnership.find(dir.resolve("world2")));
        assertNull(ShadowServerOwnership.find(dir));

        var second = ShadowServerOwnership.register(world);
        // Closing one registration leaves the other registration for the same folder in place.
        first.close();
        assertSame(second, ShadowServerOwnership.find(relative));

        var server = new ShadowSeedServer(dir, world);
        second.attach(server);
        // A server built from the same paths releases nothing; only the attached instance releases
        // the registration.
        ShadowServerOwnership.release(new ShadowSeedServer(dir, world));
        assertSame(second, ShadowServerOwnership.find(world));
        ShadowServerOwnership.release(server);
        assertNull(ShadowServerOwnership.find(world));
    }

    @Test
    void poiWorkRunsOnTheShadowServersMainLoop() throws Exception {
        Thread test = Thread.currentThread();
        var ordinary = new MinecraftServer(Path.of("p"), Path.of("p"));
        var shadow = new ShadowSeedServer(Path.of("s"), Path.of("s"));
        // Called on the test thread, the work runs right there, for the ordinary server and for
        // the shadow one alike.
        assertSame(test, ShadowPoiGate.callExclusive(ordinary, Thread::currentThread));
        assertSame(test, ShadowPoiGate.callExclusive(shadow, Thread::currentThread));

        // From a pool thread, the work completes only as the test thread pumps the shadow server's
        // tasks, and the result is the test thread. The loop gives up after ten seconds.
        var result = CompletableFuture.supplyAsync(() -> ShadowPoiGate.callExclusive(shadow, Thread::currentThread));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!result.isDone() && System.nanoTime() < deadline) shadow.runAllTasks();
        assertSame(test, result.get(1, TimeUnit.SECONDS));
    }

    @Test
    void blockEntitySnapshotsStoreMarkedCopiesAndCountRestores() {
        var snapshots = new ShadowBlockEntitySnapshots();
        var tag = new CompoundTag();
        tag.putString("k", "v");
        BlockPos a = new BlockPos(1, 2, 3), b = new BlockPos(4, 5, 6);
        snapshots.put(a, "chest", tag);
        // Changing the source tag after put, or changing the copy that get returns, leaves the
        // stored tag unchanged.
        tag.putString("k", "changed");
        snapshots.get(a).putString("k", "changed");
        CompoundTag stored = snapshots.get(a);
        assertEquals("v", stored.getString("k").orElseThrow());
        assertEquals("chest", stored.getString("id").orElseThrow());
        assertEquals(java.util.List.of(1, 2, 3), java.util.List.of(stored.getInt("x").orElseThrow(),
            stored.getInt("y").orElseThrow(), stored.getInt("z").orElseThrow()));
        assertFalse(stored.getBoolean("keepPacked").orElseThrow());
        assertTrue(stored.getBoolean(ShadowBlockEntitySnapshots.MARKER).orElseThrow());

        // Restores are counted in total and per type, and a null tag is accepted.
        snapshots.restore(b, "chest", null);
        snapshots.restore(new BlockPos(7, 8, 9), "sign", null);
        assertEquals(2, snapshots.restoredCount());
        assertEquals(1, snapshots.restoredCount("chest"));
        // A later put at a restored position drops it from the count, taking the total from 2 to
        // 1.
        snapshots.put(b, "chest", null);
        assertEquals(1, snapshots.restoredCount());
    }

    @Test
    void dictionarySnapshotHashAndIdentity() {
        // Empty input gives the starting constant. The third case shows each byte taken as
        // unsigned (-1 as 0xff), xored in, then multiplied by 0x100000001b3.
        assertEquals(0xcbf29ce484222325L, DictionarySnapshot.hash(new byte[0]));
        assertEquals(0xaf63dc4c8601ec8cL, DictionarySnapshot.hash("a".getBytes()));
        assertEquals((0xcbf29ce484222325L ^ 0xff) * 0x100000001b3L, DictionarySnapshot.hash(new byte[] {-1}));

        var empty = DictionarySnapshot.of(5, new byte[0]);
        // Although it was made with id 5, the empty snapshot matches id 0 with hash 0.
        assertTrue(empty.matches(0, 0) && empty.isEmpty());
        byte[] data = {1, 2, 3};
        var snapshot = DictionarySnapshot.of(7, data);
        // of keeps its own copy, so changing the array afterwards leaves the stored first byte at
        // 1.
        data[0] = 9;
        assertEquals(1, snapshot.data()[0]);
        assertTrue(snapshot.matches(7, DictionarySnapshot.hash(new byte[] {1, 2, 3})));
        // A different first value, or a changed second value, fails the match.
        assertFalse(snapshot.matches(8, snapshot.id()) || snapshot.matches(7, snapshot.id() + 1));
    }
}
