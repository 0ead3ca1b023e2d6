/*
 * Wraps an encoded aggregation frame in an AggregationCarrierPayload and returns it as a vanilla
 * clientbound custom payload packet.
 */
package io.github.aldero.mc.hassium.platform;

import io.github.aldero.mc.hassium.platform.services.INetworkManager;
import io.github.aldero.mc.hassium.protocol.AggregationCarrierPayload;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public final class NeoForgeNetworkManager implements INetworkManager {
    @Override
    public Packet<?> createAggregationCarrier(byte[] frame) {
        return new ClientboundCustomPayloadPacket(new AggregationCarrierPayload(frame));
    }
}
