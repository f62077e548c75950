// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
