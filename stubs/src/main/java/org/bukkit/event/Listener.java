// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.event;

public interface Listener {
}
