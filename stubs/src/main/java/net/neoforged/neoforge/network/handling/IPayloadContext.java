// Stand-in for the host (NeoForge): only the members this project calls. The host hands one to each payload handler.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface IPayloadContext {
    Connection connection();

    /** Sends a payload back to the other side of the connection. */
    void reply(CustomPacketPayload payload);
}
