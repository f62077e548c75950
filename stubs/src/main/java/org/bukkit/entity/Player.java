// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getLocation();

    boolean teleport(Location location);

    void setScoreboard(Scoreboard scoreboard);

    Player getKiller();
}
