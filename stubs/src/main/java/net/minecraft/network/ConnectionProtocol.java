// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network;

public enum ConnectionProtocol {
    PLAY
}
