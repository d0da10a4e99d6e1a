/*
 * Shows a modal, undecorated dialog in which the player picks the map viewport's width and height
 * in tiles, seeded from the map display's current tile size. Each choice in the two combo boxes
 * goes through a VIP-level check and, if allowed, resizes an inner preview panel that shows a
 * centred window of a fixed image. That preview's size is the dialog's working state: OK closes
 * the dialog and sends it to the server as a "#view w h" command. The constructor builds, lays out
 * and shows the dialog, so creating one is enough to open it.
 */
package wyvern.client.dialogs

import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel

import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.util.SwingUtils
import wyvern.client.util.capitalized
import wyvern.client.util.WyvernUIButton

/**
 * Dialog to change the map viewport size.
 */
class ViewportDialog(private val gameWindow: GameWindow) : EscapeDialog(gameWindow, true) {
    /**
     * Both choosers list odd sizes from 5 upward, so dimensionToIndex can map a size to its index.
     */
    private val widthChooser = JComboBox(WIDTH_OPTIONS)
    private val heightChooser = JComboBox(HEIGHT_OPTIONS)
    private val previewImage = ImageLoader.loadImage("viewport-sizer.png")!!
    private lateinit var mapPreview: MapPreview

    init {
        isUndecorated = true
        val pane = SwingUtils.addDialogContentPane(this)
        SwingUtils.addTitle(pane, "Viewport Size")
        pane.add(Box.createVerticalGlue())

        // The map display must exist here; its tile width and height set both the initial combo
        // selections and the initial preview.
        val (w, h) = gameWindow.mapDisplay!!.let { Pair(it.tileWidth, it.tileHeight) }
        addControls(pane, w, h)

        pane.add(Box.createVerticalGlue())

        addMapPreview(pane, w, h)
        pane.add(Box.createVerticalStrut(10))

        addHelp(pane)
        pane.add(Box.createVerticalStrut(15))

        addButtons(pane)

        pane.add(Box.createVerticalGlue())

        SwingUtils.roundCorners(this)
        pane.border = BorderFactory.createEmptyBorder(20, 30, 20, 30)
        pack()
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    private fun addControls(pane: JPanel, w: Int, h: Int) {
        addControl(pane, "Viewport Width: ", widthChooser)
        pane.add(Box.createVerticalGlue())
        addControl(pane, "Viewport Height: ", heightChooser)
        widthChooser.addActionListener {
            @Suppress("UNCHECKED_CAST")
            val dimension = widthChooser.selectedItem as String
            widthSelected(dimension)
            this.repaint()
        }
        heightChooser.addActionListener {
            @Suppress("UNCHECKED_CAST")
            val dimension = heightChooser.selectedItem as String
            heightSelected(dimension)
            this.repaint()
        }
        // Setting these indexes fires the action listeners above, but the handlers return at once
        // because the dialog is not yet visible. This also keeps them from reaching mapPreview
        // before addMapPreview assigns it.
        widthChooser.selectedIndex = dimensionToIndex(w)
        heightChooser.selectedIndex = dimensionToIndex(h)
    }

    private fun addControl(pane: JPanel, label: String, chooser: JComboBox<String>) {
        pane.add(JPanel().apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.X_AXIS)
                add(JLabel(label).apply {
                    foreground = GameWindow.textColor
                    font = Font(font.name, font.style, font.size + 2)
                })
                add(Box.createHorizontalStrut(10))
                add(JPanel().apply {
                    isOpaque = false
                    add(chooser)
                })
            })
        })
    }

    private fun addButtons(pane: JPanel) {
        val button = WyvernUIButton("OK")
        pane.add(button)
        button.addActionListener {
            updateSize()
        }
        // Makes Enter in the dialog act as OK.
        button.rootPane.defaultButton = button
        addOKCancelButtons(pane, button)
    }

    private fun addMapPreview(pane: JPanel, w: Int, h: Int) {
        pane.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)

            add(Box.createHorizontalGlue())
            mapPreview = MapPreview(w, h)
            add(mapPreview)

            add(Box.createHorizontalGlue())
        })
    }

    /**
     * A refused choice leaves the preview, and so the size OK sends, at its previous value, even
     * though the combo box shows the new entry.
     */
    private fun widthSelected(item: String) {
        if (!isVisible) return
        if (notPermitted(item, "width")) return
        val w = parseItem(item)
        mapPreview.setPreviewSize(w, mapPreview.curHeight)
    }

    private fun heightSelected(item: String) {
        if (!isVisible) return
        if  (notPermitted(item, "height")) return
        val h = parseItem(item)
        mapPreview.setPreviewSize(mapPreview.curWidth, h)
    }

    /**
     * This assumes the size is at least 5, odd, and inside the list. For example, 17 gives (17 -
     * 5) / 2 = 6, which is "17 (requires 1x VIP)" in WIDTH_OPTIONS. A height of 15 gives 5, which
     * is "15 (requires 1x VIP)".
     */
    private fun dimensionToIndex(size: Int): Int {
        return (size - 5) / 2
    }

    /**
     * Builder mode skips the check, and so does a hidden dialog during setup. Otherwise a level
     * below the entry's requirement shows an error and reports the choice as refused.
     */
    private fun notPermitted(item: String, label: String): Boolean {
        if (!isVisible) return false
        if (gameWindow.isBuilderMode) return false
        val needLevel = getRequiredVipLevel(item)
        val haveLevel = gameWindow.getEffectiveVipLevel()
        if (haveLevel < needLevel) {
            WOptionPane.showMessageDialog(
                gameWindow,
                "You must be at least VIP level $needLevel to unlock this $label.",
                "${label.capitalized()} Not Unlocked",
                JOptionPane.ERROR_MESSAGE
            )
            return true
        }
        return false
    }

    /**
     * Plain numbers need level 0. For "19 (requires 3x VIP)", splitting on spaces gives "19",
     * "(requires", "3x" and "VIP)", and the third word "3x" without its "x" gives 3.
     */
    private fun getRequiredVipLevel(selectedSize: String): Int {
        when (selectedSize.toIntOrNull()) {
            // Entries like "17 (requires 1x VIP)" carry the level as the third word
            null -> {
                return selectedSize.split(' ')[2].removeSuffix("x").toInt()
            }
        }
        return 0
    }

    /**
     * Reads the leading number, so "21 (requires 5x VIP)" gives 21.
     */
    private fun parseItem(item: String): Int {
        return item.split(' ')[0].toInt()
    }

    /**
     * The size sent comes from the preview, not from the combo boxes, and nothing is sent when
     * there is no client input.
     */
    private fun updateSize() {
        closeDialog()
        val w = mapPreview.curWidth
        val h = mapPreview.curHeight
        gameWindow.clientInput?.sendCommand("#view $w $h")
    }

    /**
     * The panel's size is fixed to the largest viewport, MAX_WIDTH by MAX_HEIGHT tiles of
     * PREVIEW_TILE_SIZE pixels (336 by 304). Smaller sizes show as a centred part of it.
     */
    inner class MapPreview(initialWidth: Int, initialHeight: Int) : JPanel() {
        var curWidth = initialWidth
        var curHeight = initialHeight

        init {
            isOpaque = false
            setPreviewSize(initialWidth, initialHeight)
            val size = Dimension(MAX_WIDTH * PREVIEW_TILE_SIZE,
                MAX_HEIGHT * PREVIEW_TILE_SIZE)
            preferredSize = size
            minimumSize = preferredSize
            maximumSize = preferredSize
        }

        fun setPreviewSize(w: Int, h: Int) {
            curWidth = w
            curHeight = h
            repaint()
        }

        /**
         * The image is always drawn at the origin; the clip shows only the centred area of the
         * current size. For example, 11 by 9 gives x = (21 - 11) / 2 * 16 = 80 and y = (19 - 9) /
         * 2 * 16 = 80, with a 176 by 144 clip. Since every size is odd and both maxima are odd,
         * the halving is exact.
         */
        override fun paintComponent(g: Graphics) {
            val w = curWidth * PREVIEW_TILE_SIZE
            val h = curHeight * PREVIEW_TILE_SIZE
            val x = (MAX_WIDTH - curWidth) / 2 * PREVIEW_TILE_SIZE
            val y = (MAX_HEIGHT - curHeight) / 2 * PREVIEW_TILE_SIZE
            g.setClip(x, y, w, h)
            g.drawImage(previewImage, 0, 0, null)
        }
    }

    /**
     * The label behaves like a link, showing the VIP explanation in a message box when clicked.
     */
    private fun addHelp(pane: JPanel) {
        pane.add(JLabel("Learn more...").apply {
            foreground = GameWindow.textColor
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            alignmentX = Component.CENTER_ALIGNMENT
            alignmentY = Component.CENTER_ALIGNMENT
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    WOptionPane.showMessageDialog(
                        this@ViewportDialog.gameWindow,
                        "Larger viewports cost us more money in network and CPU costs,\n" +
                            "so we limit the larger ones to VIP customers.\n" +
                            "You can also use the large viewports in Builder Mode in your\n" +
                            "personal home maps, even if you are not a VIP.",
                        "Why VIP",
                        JOptionPane.INFORMATION_MESSAGE
                    )
                }
            })
        })
    }

    companion object {

        const val MAX_VIP_LEVEL = 5

        val WIDTH_OPTIONS = arrayOf(
            "5",
            "7",
            "9",
            "11",
            "13",
            "15",
            "17 (requires 1x VIP)",
            "19 (requires 3x VIP)",
            "21 (requires 5x VIP)")

        val HEIGHT_OPTIONS = arrayOf(
            "5",
            "7",
            "9",
            "11",
            "13",
            "15 (requires 1x VIP)",
            "17 (requires 3x VIP)",
            "19 (requires 5x VIP)")

        private const val MAX_WIDTH = 21
        private const val MAX_HEIGHT = 19
        private const val PREVIEW_TILE_SIZE = 16

        /**
         * Each click builds a new dialog, which shows itself from its constructor. The item starts
         * disabled, so the caller has to enable it with the returned reference.
         */
        fun addViewportMenu(parentMenu: JMenu, parent: GameWindow): JMenuItem {
            val item = JMenuItem("Map Viewport Size...")
            parentMenu.add(item)
            item.mnemonic = KeyEvent.VK_V
            item.addActionListener { ViewportDialog(parent) }
            item.isEnabled = false
            return item
        }
    }
}
