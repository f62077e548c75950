// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces the server on every call, so each test's new server takes over; Bukkit refuses to
     * set it a second time.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
