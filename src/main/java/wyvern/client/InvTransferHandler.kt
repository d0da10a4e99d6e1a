/*
 * Supports drag and drop of entries in an InventoryDisplay list. createTransferable packs the
 * selected index, its text and the display's type into an InvTransferable. On a drop, canImport
 * stores the target index and insert flag in fields that importData reads later, so both must run
 * for the same drop. importData compares the dragged item's display type with this one's: a match
 * sends an "inv-drag" command, and a mismatch sends a "get" or "drop" command for the item.
 */
package wyvern.client

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.Serializable
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.TransferHandler

/**
 * The thing that supports drag&drop in both directions.
 *
 */
class InvTransferHandler(private val display: InventoryDisplay) : TransferHandler() {
    /**
     * Target row of the current drop, set by canImport; -1 when the transfer is not a drop.
     */
    private var dropIndex = -1
    /**
     * True when the drop falls between rows rather than on one; sent as the last inv-drag
     * argument.
     */
    private var isInsert = false
    private val gameWindow = Config.gameWindow

    override fun canImport(c: JComponent, flavors: Array<DataFlavor>): Boolean {
        // Checks the flavor only; the drop location is judged by the other canImport.
        return listOf(*flavors).contains(INV_DATA_FLAVOR)
    }

    override fun canImport(info: TransferHandler.TransferSupport): Boolean {
        if (!info.isDrop) {
            dropIndex = -1
            return false
        }

        // don't allow dropping into empty space
        val loc = info.dropLocation as JList.DropLocation
        dropIndex = loc.index
        isInsert = loc.isInsert
        return dropIndex >= 0
    }

    override fun getSourceActions(c: JComponent): Int {
        return MOVE
    }

    override fun importData(c: JComponent, t: Transferable): Boolean {
        try {
            if (!t.isDataFlavorSupported(INV_DATA_FLAVOR)) return false
            val dragged = t.getTransferData(INV_DATA_FLAVOR) as InvTransferable
            // Any failure in the flavor lookup or the cast is printed and reported as a failed
            // import.
            return if (sameWindow(dragged)) sameWindowDragDrop(dragged) else otherWindowDragDrop(dragged)
        } catch (xc: Exception) {
            xc.printStackTrace()
        }
        return false
    }

    private fun sameWindowDragDrop(dragged: InvTransferable): Boolean {
        // return false if there was no valid drag&drop
        val source = dragged.index
        if (source < 0) return false
        val bag = when (display.type) {
            InventoryDisplay.INV -> "inv"
            InventoryDisplay.GROUND -> "gnd"
            // A bag is named by its id, as in the bag's "sel" and "#commands" commands.
            else -> "bag ${display.bagId}"
        }

        val clientInput = gameWindow?.clientInput
        if (clientInput != null) {
            // Indexes are sent 0-based, e.g. "inv-drag inv 2 5 true" for item 2 inserted at 5, or
            // "inv-drag bag 7 2 5 true" in bag 7.
            clientInput.sendCommand("inv-drag $bag $source $dropIndex $isInsert")
        }
        // Returns true even when there is no clientInput and nothing was sent.
        return true
    }

    private fun otherWindowDragDrop(dragged: InvTransferable): Boolean {
        try {
            // List rows count from 0 but these commands count from 1: dragging row 0 sends "get
            // #1" or "drop #1".
            val source = dragged.index + 1
            // A drop onto the inventory picks the item up; a drop onto any other display type
            // drops it.
            val cmd = if (display.type == InventoryDisplay.INV) {
                "get #$source"
            } else {
                "drop #$source"
            }

            gameWindow?.clientInput?.sendCommand(cmd)
            return true
        } catch (xc: Exception) {
            xc.printStackTrace()
        }
        return false
    }

    private fun sameWindow(t: InvTransferable): Boolean {
        // Compares display types only, not display instances.
        return display.type == t.window
    }

    override fun createTransferable(c: JComponent): Transferable? {
        // we find that out by interogating the JList
        val i = display.selectedIndex
        val s = display.getTextValueAt(i)
        val w = display.type
        // A missing text becomes an empty string, so the string flavor never yields null.
        return InvTransferable(i, s ?: "", w)
    }

    class InvTransferable(
        val index: Int,
        val text: String,
        val window: Int
    ) : Transferable, Serializable {

        override fun getTransferDataFlavors(): Array<DataFlavor> = FLAVORS

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor in FLAVOR_LIST

        @Synchronized
        override fun getTransferData(flavor: DataFlavor): Any = when {
            DataFlavor.stringFlavor == flavor -> text
            // The handler's own flavor returns the object itself, giving importData the index and
            // window directly.
            INV_DATA_FLAVOR == flavor -> this
            else -> throw UnsupportedFlavorException(flavor)
        }

        override fun toString(): String = "InvTransferable: $text"

        companion object {
            val FLAVORS = arrayOf(
                DataFlavor.stringFlavor,
                INV_DATA_FLAVOR
            )
            private val FLAVOR_LIST = FLAVORS.toList()
        }
    }

    companion object {
        // required to distinguish between different types of drags
        var INV_DATA_FLAVOR = DataFlavor(
            Int::class.javaPrimitiveType,
            "Inv/Ground D&D data"
        )
    }
}
