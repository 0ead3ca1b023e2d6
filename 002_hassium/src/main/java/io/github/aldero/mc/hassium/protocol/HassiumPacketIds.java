package io.github.aldero.mc.hassium.protocol;

/** Channel strings of Hassium's payloads, as they stand on the wire. */
public final class HassiumPacketIds {
    public static final String AGGREGATION_S2C = "hassium:aggregation_s2c";
    public static final String DICTIONARY_SYNC_S2C = "hassium:dictionary_sync_s2c";

    private HassiumPacketIds() {
    }
}
