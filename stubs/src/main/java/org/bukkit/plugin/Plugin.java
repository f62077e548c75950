// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
