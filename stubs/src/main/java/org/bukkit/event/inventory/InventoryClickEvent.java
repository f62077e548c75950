// Stand-in for the server's API, written for this project: only the members EventSMP calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final InventoryType.SlotType slotType;
    private final int slot;
    private final ItemStack cursor;
    private boolean cancelled;

    /**
     * Takes the cursor item directly, while Bukkit builds this event from an inventory view, click
     * type and action.
     */
    public InventoryClickEvent(HumanEntity whoClicked, InventoryType.SlotType slotType, int slot, ItemStack cursor) {
        this.whoClicked = whoClicked;
        this.slotType = slotType;
        this.slot = slot;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
