// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer.resolver;

/** The stand-in connects nowhere (see ConnectScreen), so an address keeps nothing of its text. */
public final class ServerAddress {
    private ServerAddress() {
    }

    public static ServerAddress parseString(String text) {
        return new ServerAddress();
    }
}
