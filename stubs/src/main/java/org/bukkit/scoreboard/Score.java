// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
