/*
 * Starts a client connection to a host string: the address is parsed, a server entry of type OTHER
 * is built for it, and a new title screen is passed as the parent screen.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class SmokeConnectCompat {
    private SmokeConnectCompat() {
    }

    public static void connect(Minecraft client, String host) {
        ConnectScreen.startConnecting(new TitleScreen(), client,
                ServerAddress.parseString(host),
                new ServerData("HassiumTest", host, ServerData.Type.OTHER), false, null);
    }
}
