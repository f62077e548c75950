// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares bodiless server calls for broadcasting, player lookup, scoreboards, scheduling,
 * listener registration and command lookup.
 */
public interface Server {
    int broadcastMessage(String message);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    ScoreboardManager getScoreboardManager();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);
}
