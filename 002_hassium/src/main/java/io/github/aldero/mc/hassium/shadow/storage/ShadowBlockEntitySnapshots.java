/*
 * Stores one copied block-entity tag per position, stamped with id, coordinates, keepPacked false
 * and the MARKER flag. put and restore differ only in the restored bit kept beside the tag, which
 * only the counting methods read. get returns a copy, so callers cannot alter the stored tag. The
 * map is an unsynchronized HashMap.
 */
package io.github.aldero.mc.hassium.shadow.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Block-entity restore tags keyed by position. */
public final class ShadowBlockEntitySnapshots {
    public static final String MARKER = "hassium:client_nbt";
    private record Snapshot(String type, CompoundTag tag, boolean restored) {}

    private final Map<BlockPos, Snapshot> tags = new HashMap<>();

    public void put(BlockPos pos, String type, CompoundTag updateTag) {
        put(pos, type, updateTag, false);
    }

    public void restore(BlockPos pos, String type, CompoundTag updateTag) {
        put(pos, type, updateTag, true);
    }

    private void put(BlockPos pos, String type, CompoundTag updateTag, boolean restored) {
        // A null update tag yields a tag holding only the stamped fields. Copying keeps the
        // caller's later edits out of the map.
        CompoundTag tag = updateTag == null ? new CompoundTag() : updateTag.copy();
        tag.putString("id", type);
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putBoolean("keepPacked", false);
        tag.putBoolean(MARKER, true);
        // immutable() stops a mutable BlockPos key from changing after insertion. A second put at
        // the same position replaces the first snapshot, including its restored bit.
        tags.put(pos.immutable(), new Snapshot(type, tag, restored));
    }

    public boolean contains(BlockPos pos) { return tags.containsKey(pos); }
    public CompoundTag get(BlockPos pos) {
        Snapshot snapshot = tags.get(pos);
        return snapshot == null ? null : snapshot.tag().copy();
    }
    public int size() { return tags.size(); }
    public long restoredCount() { return tags.values().stream().filter(Snapshot::restored).count(); }
    public long restoredCount(String type) {
        return tags.values().stream()
            .filter(s -> s.restored() && s.type().equals(type)).count();
    }
    public long countType(String type) {
        return tags.values().stream().filter(s -> s.type().equals(type)).count();
    }
    public void remove(BlockPos pos) { tags.remove(pos); }
    public void clear() { tags.clear(); }
}
