package io.github.aldero.mc.hassium.shadow.storage;

/**
 * Internal access point to a chunk's block-entity snapshots.
 */
public interface ShadowBlockEntitySnapshotAccess {
    /**
     * Returns the snapshot store held by the implementing chunk.
     */
    ShadowBlockEntitySnapshots hassium$blockEntitySnapshots();
}
