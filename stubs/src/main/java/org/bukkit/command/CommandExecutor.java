// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
