// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.codec;

import io.netty.handler.codec.DecoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

public final class ByteBufCodecs {
    /** A registry entry as its network id in the buffer's registry. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of(
                (buf, holder) -> buf.writeVarInt(buf.registryAccess().lookupOrThrow(key).getId(holder.value())),
                buf -> {
                    int id = buf.readVarInt();
                    Registry<T> registry = buf.registryAccess().lookupOrThrow(key);
                    return registry.get(id).orElseThrow(() -> new DecoderException("Unknown registry id " + id));
                });
    }

    private ByteBufCodecs() {
    }
}
