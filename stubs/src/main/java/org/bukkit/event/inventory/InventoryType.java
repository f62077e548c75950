// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        ARMOR
    }
}
