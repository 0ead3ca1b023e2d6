// Stand-in for the host (NeoForge): keeps the registered payload handlers and dispatches received payloads to them.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps one handler per payload id, which PayloadRegistrar fills, and runs it inline on receipt,
 * throwing when the id has none.
 */
public final class NetworkRegistry {
    static final Map<Identifier, IPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        var handler = (IPayloadHandler<CustomPacketPayload>) HANDLERS.get(payload.type().id());
        if (handler == null) throw new IllegalStateException("No handler for payload " + payload.type().id());
        handler.handle(payload, context);
    }

    private NetworkRegistry() {
    }
}
