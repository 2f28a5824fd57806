// Stand-in for the Bukkit API, which no registry reached here serves (see README.md).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Block clickedBlock) {
        super(who);
        this.blockClicked = clickedBlock;
    }

    public boolean hasBlock() {
        return blockClicked != null;
    }

    public Block getClickedBlock() {
        return blockClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A plain flag here; Bukkit instead denies use of both the clicked block and the item in hand.
     */
    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
