/*
 * Mixin accessor that reads the private threshold field of vanilla's CompressionEncoder, the
 * packet size at which compression starts.
 */
package io.github.aldero.mc.hassium.mixin.server;

import net.minecraft.network.CompressionEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompressionEncoder.class)
public interface CompressionThresholdAccess {
    @Accessor("threshold")
    int hassium$getThreshold();
}
