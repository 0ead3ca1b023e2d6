// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private static final int DEFAULT_PORT = 25565;
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host" or "host:port"; an unreadable port gives the address server.invalid. */
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) return new ServerAddress(text, DEFAULT_PORT);
        try {
            return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return new ServerAddress("server.invalid", DEFAULT_PORT);
        }
    }
}
