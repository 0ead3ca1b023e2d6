/*
 * Exposes the native protocol info of a connection's encoder under a hassium-prefixed name.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.network.ProtocolInfo;

public interface EgressEncoderBinding {

    ProtocolInfo<?> hassium$getNativeProtocol();
}
