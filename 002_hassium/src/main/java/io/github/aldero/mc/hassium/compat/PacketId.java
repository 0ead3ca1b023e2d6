package io.github.aldero.mc.hassium.compat;

/** A channel or packet type id, independent of the game's identifier class. */
public record PacketId(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
