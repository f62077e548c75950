// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}
