/*
 * Mixin accessor that reads the private protocolInfo field of vanilla's PacketDecoder, the
 * protocol it currently decodes.
 */
package io.github.aldero.mc.hassium.mixin.server;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.ProtocolInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PacketDecoder.class)
public interface PacketDecoderProtocolAccess {
    @Accessor("protocolInfo")
    ProtocolInfo<?> hassium$getProtocolInfo();
}
