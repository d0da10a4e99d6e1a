/*
 * Lets a builder choose which gates a lever opens and sends that choice to the server as a text
 * command. editLever must be called first: it stores the GateList and adds one checkbox row per
 * gate. The items and checkboxes lists are filled together, so the same index refers to the same
 * gate in both. When OK is pressed, updateLever reads the ticked boxes by index, looks up each
 * gate's coordinates in items, and sends one command.
 */
package wyvern.client.builder

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.ImageCallback
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.ResizeScrollPane
import wyvern.rpc.client.GateList

class LeverEditor(val gameWindow : GameWindow) : EscapeDialog(gameWindow, "Activate Gates", false) {

    /**
     * Set by editLever; updateLever throws if it runs before this has been assigned.
     */
    private lateinit var gates : GateList

    private val okButton = WyvernUIButton("OK")

    private val items = ArrayList<CheckboxItem>()

    private val checkboxes = ArrayList<JCheckBox>()

    init {
        okButton.addActionListener { updateLever() }
        val pane = SwingUtils.ImageContentPane()
        contentPane = pane
        pane.layout = BoxLayout(pane, BoxLayout.Y_AXIS)
        pane.border = BorderFactory.createEmptyBorder(5, 10, 5, 10)
        rootPane.defaultButton = okButton
    }

    fun editLever(gates : GateList) {
        this.gates = gates
        val root = contentPane as JPanel
        val holder = SwingUtils.YBox()
        val jsp = ResizeScrollPane(holder)
        // The terrain and wiredUp entries are read at the same index as allGates, so these arrays
        // are expected to run in parallel with allGates.
        gates.allGates.forEachIndexed { i, obj ->
            val fgTile = if (obj.isSetItem && obj.item.isSetTile) obj.item.tile else null
            val bgTile = if (gates.isSetTerrain) gates.terrain[i].tile else null
            val desc = "${obj.shortDesc} at (${obj.mapX}, ${obj.mapY})"
            val item = CheckboxItem(desc, obj.mapX, obj.mapY, fgTile, bgTile, obj.item?.itemId, gates.wiredUp[i])
            addCheckbox(holder, item)
        }
        // The holder gets enough height for every row, so the scroll pane can scroll; for example,
        // three gates give 3 × 56 = 168 pixels.
        holder.preferredSize = Dimension(ROW_WIDTH, checkboxes.size * ROW_HEIGHT)
        root.add(jsp)
        addOKCancelButtons(root, okButton)
        showDialog()
    }

    /**
     * Holds the display name, the position and tiles, the item id sent back to the server, and
     * whether the box starts ticked.
     */
    data class CheckboxItem(val name : String,
                            val mapX : Int, val mapY : Int,
                            val imageTile : Int?,
                            val backgroundTile : Int?,
                            val itemId : String?,
                            val checked : Boolean)

    private fun addCheckbox(pane : JPanel, item : CheckboxItem) {
        val panel = JPanel(BorderLayout(5, 5))
        panel.isOpaque = false
        panel.preferredSize = Dimension(ROW_WIDTH, ROW_HEIGHT)
        panel.add(GateImage(item.backgroundTile, item.imageTile), BorderLayout.WEST)
        val box = JCheckBox(item.name, item.checked)
        box.font = SwingUtils.makeLabel("").font
        box.alignmentX = JCheckBox.LEFT_ALIGNMENT
        box.alignmentY = JCheckBox.CENTER_ALIGNMENT
        /**
         * Both lists are appended in the same step, which keeps their indices aligned for
         * updateLever.
         */
        checkboxes.add(box)
        items.add(item)
        panel.add(box, BorderLayout.CENTER)
        pane.add(panel)
    }

    /**
     * Shows a square icon for the gate: the terrain tile is drawn first and the gate item's tile
     * on top of it.
     */
    private class GateImage(bgTile : Int?, fgTile : Int?) : JPanel() {

        private var backgroundImage : Image? = null

        private var foregroundImage : Image? = null

        init {
            isOpaque = false
            if (bgTile != null) {
                // Tiles load asynchronously; the callback stores the image and repaints once it
                // arrives, and null results are ignored.
                val callback = ImageCallback( { image ->
                    if (image != null) {
                        backgroundImage = image
                        repaint()
                    }
                })
                ImageCache.requestTileMapping(bgTile, callback)
            }
            if (fgTile != null) {
                val callback = ImageCallback( { image ->
                    if (image != null) {
                        foregroundImage = image
                        repaint()
                    }
                })
                ImageCache.requestTileMapping(fgTile, callback)
            }
            preferredSize = Dimension(IMAGE_HEIGHT, IMAGE_HEIGHT)
            minimumSize = preferredSize
        }

        override fun paintComponent(g: Graphics) {
            maybeDrawImage(g, backgroundImage)
            maybeDrawImage(g, foregroundImage)
        }

        private fun maybeDrawImage(g : Graphics, img : Image?) {
            if (img != null) {
                // Each image is scaled to fill the 48-pixel square, whatever its own size.
                g.drawImage(img, 0, 0, IMAGE_HEIGHT, IMAGE_HEIGHT, null)
            }
        }
    }

    private fun showDialog() {
        size = Dimension(500, 500)
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    /**
     * Builds the lever's x, y and item id, then the same three values for each ticked gate. For
     * example, a lever at (3, 4) with id L and a ticked gate at (5, 6) with id G gives "#builder
     * setLeverTargets 3 4 L 5 6 G ". A null item id is written as the text "null".
     */
    private fun updateLever() {
        val sb = StringBuilder(500)
        sb.append("#builder setLeverTargets ")
        sb.append(gates.lever.mapX).append(" ")
        sb.append(gates.lever.mapY).append(" ")
        sb.append(gates.lever.item?.itemId).append(" ")
        checkboxes.forEachIndexed { i, gate ->
            if (gate.isSelected) {
                val item = items[i]
                sb.append(item.mapX).append(" ")
                sb.append(item.mapY).append(" ")
                sb.append(item.itemId).append(" ")
            }
        }
        gameWindow.clientCommand(sb.toString())
        closeDialog()
    }

    companion object {
        private const val ROW_WIDTH = 400

        private const val IMAGE_HEIGHT = 48

        /**
         * Adds 8 pixels of padding to the icon height, giving 56 pixels per row.
         */
        private const val ROW_HEIGHT = IMAGE_HEIGHT + 8

    }

}
