package io.github.aldero.mc.hassium.platform.services;

import net.minecraft.network.protocol.Packet;

public interface INetworkManager {
    /** A custom payload packet on hassium:aggregation_s2c carrying the frame. */
    Packet<?> createAggregationCarrier(byte[] frame);
}
