// Stand-in for Bukkit's Bukkit: hands calls on to the stand-in Server.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static void broadcastMessage(String message) {
        server.print(message);
    }
}
