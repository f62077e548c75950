// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
