/*
 * Shows the player's inventory, the ground or a bag as a list chosen by type, and turns clicks and
 * popup-menu choices into text commands sent through gameWin.clientInput. Server updates arrive
 * through add, modify, remove, resend and the InvAddModify overload, and each one passes an Int
 * index on to the ImageList methods. Mouse events reach the list only when process finds them over
 * a cell. MyMouseAdapter calls itemSelected on a release with no drag, and that call stores the
 * click point that showCommandMenu later uses to place its popup.
 */
package wyvern.client

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Image
import java.awt.event.ActionListener
import java.awt.event.InputEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DropMode
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.TransferHandler
import wyvern.client.dialogs.FontPane
import wyvern.client.util.ImageUtils
import wyvern.rpc.client.Charm
import wyvern.rpc.client.InvAddModify
import wyvern.rpc.client.InvDisplay
import wyvern.rpc.client.InvInfo
import wyvern.rpc.client.InvResend
import wyvern.rpc.client.Rarity

/**
 * Scrollable display for the player's inventory, ground or a bag.
 */
class InventoryDisplay(
    val gameWin: GameWindow,
    var type: Int,
) : ImageList(5), ClientInventory {

    /**
     * paintComponent tiles this image only while the component is opaque and the classic style is
     * off.
     */
    var backgroundImage: Image = gameWin.backgroundImage
    /**
     * Stays -1 until a caller sets it, and goes into the bag command that itemSelected builds.
     */
    var bagId: Int = -1
    /**
     * These hold the last non-left-button click point, so showCommandMenu places its popup
     * correctly only after itemSelected has run.
     */
    private var lastX = 0
    private var lastY = 0

    init {
        // The router must implement KeyListener, or this cast throws during construction.
        addKeyListener(gameWin.inputRouter as KeyListener)
        addMouseListener(MyMouseAdapter())
        initDragAndDrop()
        // paneFont is read once here, so later changes to it reach an existing display only
        // through updateFont.
        font = paneFont
        isFocusable = false
        isOpaque = false
        putClientProperty("name", "InventoryDisplay")
    }

    private fun initDragAndDrop() {
        dragEnabled = true
        autoscrolls = true
        // Drops are accepted both onto an item and between items.
        dropMode = DropMode.ON_OR_INSERT
        transferHandler = InvTransferHandler(this)
    }

    override fun getMinimumSize(): Dimension = Dimension(0, 35)

    // -------------------- ClientInventory methods --------------------
    override fun add(
        name: String,
        itemId: Int,
        pic: Int,
        index: Short,
        x: Int,
        y: Int,
        rarity: Rarity,
        charm: Charm,
    ) {
        // The protocol's Short index is widened to the Int that ImageList uses.
        super.add(name, itemId, pic, index.toInt(), x, y, rarity, charm)
    }

    override fun remove(index: Short) {
        super.remove(index.toInt())
    }

    override fun modify(name: String, itemId: Int, pic: Int, index: Short, x: Int, y: Int, rarity: Rarity, charm: Charm) {
        try {
            // Any RuntimeException from replaceItem is swallowed, so the caller sees no error.
            super.replaceItem(name, itemId, pic, index.toInt(), x, y, rarity, charm)
        } catch (ignored: RuntimeException) { }
    }

    override fun resend(info: InvResend) {
        val names = info.names
        val pics = info.tiles
        val offsets = info.offsets
        val itemIds = info.itemIds
        val rarities = info.rarities
        val charms = info.charms

        // The list is cleared first, so a resend replaces the whole contents and does not merge
        // into them.
        super.removeAll()

        // Rarities and charms may be missing; fall back to defaults.
        val haveRarities = rarities != null && rarities.isNotEmpty()
        val haveCharms = charms != null && charms.isNotEmpty()

        // names sets the item count, and every other array is read at the same i, so each must be
        // at least that long. With 3 names and empty rarities, all 3 items get COMMON.
        for (i in names.indices) {
            var x = 0
            var y = 0

            // With no offsets array, every item is drawn at offset (0, 0).
            if (offsets != null) {
                x = offsets[i].x
                y = offsets[i].y
            }

            val rarity = if (haveRarities) rarities!![i] else Rarity.COMMON
            val charm = if (haveCharms) charms!![i] else Charm.NORMAL

            // i.toShort() wraps above 32767; for example, 40000 becomes -25536.
            add(names[i], itemIds[i].toInt(), pics[i].toInt(), i.toShort(), x, y, rarity, charm)
        }
    }

    fun itemSelected(index: Int, e: MouseEvent) {
        // locationToIndex returns -1 when no cell is found.
        if (index < 0) return

        // A left-button event sends the legacy select and starts a drag, and skips the command
        // path below.
        if ((e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK) != 0) {
            legacyItemSelected(index, e.modifiersEx)
            transferHandler.exportAsDrag(this, e, TransferHandler.MOVE)
            return
        }

        lastX = e.x
        lastY = e.y

        // This keeps getElementAt from being called past the end of the model.
        if (index >= model.size) return

        val item = model.getElementAt(index)

        val modNames = getModifierNames(e)

        when (type) {
            // trim drops the trailing space when no modifier is held, giving for example
            // "#commands inv 42".
            INV -> gameWin.clientInput!!.sendCommand("#commands inv ${item.itemId} $modNames".trim())
            GROUND -> gameWin.clientInput!!.sendCommand("#commands gnd ${item.itemId} $modNames".trim())
            else -> gameWin.clientInput!!.sendCommand("#commands bag $bagId ${item.itemId}")
        }
    }

    /**
     * Holding shift and ctrl gives "shift ctrl", and holding no modifier gives an empty string.
     */
    private fun getModifierNames(e: MouseEvent): String {
        val result = StringBuilder()

        if (e.isShiftDown) result.append("shift ")
        if (e.isControlDown) result.append("ctrl ")
        if (e.isAltDown) result.append("alt ")

        return result.toString().trim()
    }

    fun showCommandMenu(info: InvInfo) {
        val menu = JPopupMenu()
        val ear = ActionListener { e ->
            handleMenuAction(e.actionCommand, info)
        }
        addMenuOptions(menu, info, ear)
        menu.show(this, lastX, lastY)
    }

    private fun addMenuOptions(menu: JPopupMenu, info: InvInfo, ear: ActionListener) {
        for (cmd in info.commands) {
            val menuItem = JMenuItem(cmd)

            menuItem.actionCommand = cmd
            menuItem.addActionListener(ear)
            menu.add(menuItem)
        }
    }

    private fun handleMenuAction(command: String, info: InvInfo) {
        when (command) {
            "move up", "move down" -> {
                // The second word, "up" or "down", is sent as the direction.
                val dir = command.split(" ")[1]
                // In a bag this gives "adjust #baghash 7 #hashcode 42 up"; otherwise it gives
                // "adjust #hashcode 42 up".
                val bagArg = if (type == BAG) "#baghash ${info.bagId} " else ""
                val clientInput = gameWin.clientInput
                clientInput?.sendCommand("adjust $bagArg#hashcode ${info.itemId} $dir")
            }
            else -> {
                // For a type other than INV, GROUND or BAG, cmd stays null and nothing is sent.
                var cmd: String? = null
                if (type == INV) {
                    cmd = "sel inv id=${info.itemId} $command"
                } else if (type == GROUND) {
                    cmd = "sel gnd id=${info.itemId} $command"
                } else if (type == BAG) {
                    cmd = "sel bag ${info.bagId} id=${info.itemId} $command"
                }

                if (cmd != null) {
                    gameWin.clientInput!!.sendCommand(cmd)
                }
            }
        }
    }

    /**
     * Send the appropriate command to the server for the selected item.
     */
    private fun legacyItemSelected(index: Int, mods: Int) {
        if (index < 0) return

        val cmd = StringBuilder("sel ")

        cmd.append(if (type == GROUND) "gnd " else "inv ")
        // mods is the raw modifiersEx integer, written out in decimal.
        cmd.append(index).append(" ").append(mods)

        gameWin.clientInput!!.sendCommand(cmd.toString())
    }

    /**
     * A bag display also reports itself as InvDisplay.
     */
    override fun toString(): String = if (type == GROUND) "GroundDisplay" else "InvDisplay"

    override fun paintComponent(g: Graphics) {
        // init sets isOpaque to false, so no background is tiled unless the component is later
        // made opaque.
        if (isOpaque) {
            if (ClientStyle.isClassic) {
                ImageUtils.tileImage(ClientStyle.classicBgImage, g, visibleRect)
            } else {
                ImageUtils.tileImage(backgroundImage, g, visibleRect)
            }
        }

        super.paintComponent(g)
    }

    fun updateFont(f: Font) {
        font = f
    }

    // -------------------- Extended ClientInventory API methods -----------------
    fun add(item: InvAddModify) {
        val name = item.name
        val itemId = item.itemId
        val pic = item.tile
        val index = item.index
        // The offset and its defaults are used only when the message marks them as set.
        val x = if (item.isSetOffset) item.offset.x.toInt() else 0
        val y = if (item.isSetOffset) item.offset.y.toInt() else 0
        val rarity = if (item.isSetRarity) item.rarity else Rarity.COMMON
        val charm = if (item.isSetCharm) item.charm else Charm.NORMAL

        // isReplace decides whether the item at index is replaced or a new one is inserted.
        if (item.isReplace) {
            modify(name, itemId, pic, index, x, y, rarity, charm)
        } else {
            add(name, itemId, pic, index, x, y, rarity, charm)
        }
    }

    /**
     * Only handle mouse movement when over list items. Otherwise, like when
     * the mouse is at the bottom of an empty list, it is assumed that the
     * logical coordinates are at the last list item, which leads to incorrect
     * behavior.
     */
    private fun process(e: MouseEvent): Boolean {
        // locationToIndex can return the nearest cell even for a point below the last item, so the
        // bounds check is what rejects such points.
        val index = locationToIndex(e.point)
        return if (index > -1) {
            getCellBounds(index, index).contains(e.point)
        } else false
    }

    override fun processMouseEvent(e: MouseEvent) {
        if (process(e)) {
            super.processMouseEvent(e)
        }
    }

    override fun processMouseMotionEvent(e: MouseEvent) {
        if (process(e)) {
            super.processMouseMotionEvent(e)
        }
    }

    // MouseAdapter that only selects an item on release when no drag happened.
    private inner class MyMouseAdapter : MouseAdapter() {
        /**
         * Reset on every press, so only a drag within the current press suppresses selection.
         */
        var dragged = false

        override fun mousePressed(e: MouseEvent) {
            dragged = false
            super.mousePressed(e)
        }

        override fun mouseDragged(e: MouseEvent?) {
            dragged = true
            super.mouseDragged(e)
        }

        /**
         * A release that ends a drag leaves selection to the drag-and-drop handling.
         */
        override fun mouseReleased(e: MouseEvent) {
            if (!dragged) {
                itemSelected(locationToIndex(e.point), e)
            }
        }
    }

    companion object {
        const val ROW_HEIGHT = 34
        const val DEFAULT_WIDTH = 250

        /**
         * These match the InvDisplay protocol values that the type field is compared against.
         */
        internal val INV = InvDisplay.INVENTORY.value
        internal val GROUND = InvDisplay.GROUND.value
        internal val BAG = InvDisplay.BAG.value

        private val DEFAULT_FONT = Font("Arial", Font.PLAIN, 14)
        internal var paneFont = DEFAULT_FONT

        /**
         * Runs once when the class loads. The size falls back to 14 when inv.size is missing or
         * not an integer; for example, "12pt" gives 14.
         */
        init {
            val name = Config.getFontProperty("inv.font")
            val fontProperty = Config.getFontProperty("inv.size")
            val size = fontProperty?.toIntOrNull() ?: 14
            // A missing inv.style falls back to plain, as in GameWindow.reloadInventoryFont.
            val style = Config.getFontProperty("inv.style") ?: "plain"

            // name may be null here and is passed to createFont unchanged.
            paneFont = FontPane.createFont(name, style, size)
        }
    }
}
