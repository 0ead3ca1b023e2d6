/*
 * Reports the custom network channel as fully supported and supplies the message used when it is
 * not supported.
 */
package io.github.aldero.mc.hassium.compat;

public final class NetworkCapability {

    private NetworkCapability() {}

    public static boolean isCustomChannelFullySupported() {
        return true;
    }

    public static String unsupportedReason() {
        return "Hassium custom network channel is not fully supported on this MC version. "
            + "Forcing master.enabled=false. See docs/version-segments.md segment C.";
    }
}
