// Stand-in for the host (NeoForge): only the members this project calls.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    NETWORK
}
