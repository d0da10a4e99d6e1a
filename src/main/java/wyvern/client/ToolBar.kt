package wyvern.client

import java.awt.Dimension
import java.awt.Image
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JPanel
import javax.swing.SwingUtilities

import wyvern.client.util.WyvernUIButton
import wyvern.rpc.client.ButtonUpdate

/**
 * The ToolBar is a row of 24 numbered buttons.  They can be assigned to different
 * commands by the server, and Ctrl-clicking a button asks to configure it.
 */
class ToolBar(private val gameWin: GameWindow) : JPanel() {

    companion object {
        private const val NUM_BUTTONS = 24
        const val DEFAULT_SIZE = 48
        private const val GLYPH_SIZE = 32

        @Suppress("unused")
        private const val VERTICAL_MARGIN_SPACE = 10
    }

    private var buttonSize = DEFAULT_SIZE
    /**
     * Construction throws if empty.png cannot be loaded.
     */
    private val empty = ImageLoader.loadImage("empty.png")!!
    private val emptyIcon = createIcon(empty)
    private val buttons = ArrayList<ToolButton>()

    init {
        buttonSize = Config.getIntProperty("icon.size")
        // A zero from the config falls back to 48.
        if (buttonSize == 0) buttonSize = DEFAULT_SIZE
        addUI()
        isFocusable = false
        isOpaque = false
        putClientProperty("name", "Toolbar")
    }

    /**
     * Create *NUM_BUTTONS* buttons and add them to the panel.  Blank buttons
     * have the consecutive number as they're added, starting at one.
     */
    fun addUI() {
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        repeat(NUM_BUTTONS) {
            val num = it + 1

            val b = ToolButton(num)
            // A plain click sends this string unchanged as the command.
            b.actionCommand = "button-bar-$num"
            // `num` is captured per iteration, so each listener reports its own button. The event
            // is assumed non-null.
            b.addActionListener { e: ActionEvent? -> handleButton(e!!, num) }

            buttons.add(b)
            add(b)
            add(Box.createHorizontalGlue())
        }
    }

    /**
     * Process button presses.
     */
    private fun handleButton(e: ActionEvent, number: Int) {
        // With Ctrl held, this asks to configure the button instead of running its command.
        if (e.modifiers and ActionEvent.CTRL_MASK == ActionEvent.CTRL_MASK) {
            gameWin.clientInput?.sendCommand("button-bar config $number")
        } else {
            gameWin.clientInput?.sendCommand(e.actionCommand)
        }
    }

    internal fun setIconSize(size: Int) {
        buttonSize = size
        gameWin.contentPane.revalidate()
    }

    /**
     * Update button information.
     */
    fun receiveButtons(update: ButtonUpdate) {
        for (info in update.buttons) {
            if (!info.isSetNumber()) continue
            // Server numbers are 1-based: number 1 maps to index 0 and 24 to index 23. A missing
            // number, 0, or anything above 24 is skipped.
            val index = info.number - 1
            if (index < 0 || index > buttons.lastIndex) continue
            // Remove puts the button's number back as its label. Blank clears the label to
            // nothing.
            if (info.isSetRemove() && info.remove) {
                val button = buttons[index]
                button.text = info.number.toString()
                button.clearToolTip()
            } else if (info.isSetBlank() && info.isBlank) {
                val button = buttons[index]
                button.text = ""
                button.clearToolTip()
            } else if (info.isSetTitle) {
                // Titles longer than one character are sent as space-delimited code points;
                // a single-character title is used as is.
                if (info.title.length == 1) buttons[index].text = info.title
                else {
                    try {
                        // The title "72 105" becomes code points 72 and 105, two characters. Any
                        // token that is not an integer throws, and the old text is kept.
                        val chars = info.title.split(" ").map { it.toInt() }
                        buttons[index].text = String(chars.toIntArray(), 0, chars.size)
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
                // The tooltip is updated even when the title could not be parsed.
                buttons[index].setToolTip(info.cmd)
            } else if (info.isSetPath) {
                buttons[index].setOrRequestImage(info.path)
                buttons[index].setToolTip(info.cmd)
            }
        }
    }

    fun refreshStyle() {
        val isClassic = ClientStyle.isClassic
        buttons.forEach {
            // This mirrors the styling in ToolButton's init. It must also undo it, so non-classic
            // restores the filled area and drops the border.
            it.isBorderPainted = isClassic
            if (isClassic) {
                it.isContentAreaFilled = false
                it.border = BorderFactory.createLineBorder(ClientStyle.CLASSIC_BEVEL_SHADOW, 1)
            } else {
                it.isContentAreaFilled = true
                it.border = null
            }
        }
    }

    fun clearButtons() {
        for (i in 0 until buttons.size) {
            // This resets every label to 1..24 with the blank icon, matching the state after
            // addUI.
            buttons[i].setTitle((i + 1).toString())
            buttons[i].clearToolTip()
        }
    }

    /**
     * One of the numbered buttons on the ToolBar.
     */
    inner class ToolButton(var number: Int, path: String? = null) : WyvernUIButton() {
        private var imagePath: String? = null

        init {
            clearToolTip()
            if (path != null) {
                setImagePath(path)
            } else {
                revertTitle()
            }
            margin = Insets(2, 2, 2, 2)
            isOpaque = false
            isFocusable = false
            isBorderPainted = ClientStyle.isClassic

            isRolloverEnabled = true

            if (ClientStyle.isClassic) {
                isContentAreaFilled = false
                border = BorderFactory.createLineBorder(ClientStyle.CLASSIC_BEVEL_SHADOW, 1)
            }

            verticalTextPosition = CENTER
            horizontalTextPosition = CENTER
        }

        private fun setImagePath(path: String?) {
            if (path != null) {
                icon = createIcon(path)
                clearToolTip()
                text = null
                revalidate()
            } else {
                icon = emptyIcon
            }
        }

        fun setTitle(title: String?) {
            text = title
            icon = emptyIcon
        }

        /**
         * A null image reverts to showing the button number.
         */
        private fun setIcon(img: ImageIcon?) {
            if (img != null) {
                icon = img
                text = null
            } else {
                revertTitle()
            }
        }

        fun clearToolTip() {
            toolTipText = "Ctrl-click to configure button"
        }

        fun setToolTip(desc: String?) {
            // A null or blank command falls back to the configure hint.
            if (desc == null || desc.isBlank()) {
                clearToolTip()
            } else {
                toolTipText = "Command: '$desc'"
            }
        }

        override fun getPreferredSize(): Dimension {
            // Square at buttonSize, 48x48 by default. Minimum and maximum return the same value,
            // so BoxLayout neither stretches nor shrinks buttons.
            val n = buttonSize
            return Dimension(n, n)
        }

        override fun getMinimumSize(): Dimension {
            return preferredSize
        }

        override fun getMaximumSize(): Dimension {
            return preferredSize
        }

        /**
         * Turn the text into the button number.
         */
        private fun revertTitle() {
            setTitle(number.toString())
        }

        /**
         * Sets the button using a image path.  A scaled version of the image
         * in the cache is used if already loaded.  If not, the button number
         * is shown and the image is requested.  Once loaded, the button is
         * refreshed with the new image.
         *
         * @param path The path utilized to uniquely identify the image.
         */
        fun setOrRequestImage(path: String) {
            val bmp = ImageCache.getImageForPath(path)
            if (bmp != null) {
                // We already have it, we're done!
                setIcon(createIcon(bmp))
            } else {
                // Default to button number
                revertTitle()

                // Request the image; the callback runs once it has been loaded.
                ImageCache.requestImage(path) { image: Image? ->
                    if (image != null) {
                        // The callback is not assumed to run on the Swing thread, so the icon
                        // change is handed to it. A null image leaves the number showing.
                        SwingUtilities.invokeLater { setIcon(createIcon(image)) }
                    }
                }
            }
        }
    }

    private fun createIcon(name: String?): ImageIcon? {
        val img = ImageLoader.loadImage(name ?: return null) ?: return null
        return createIcon(img)
    }

    private fun createIcon(img: Image): ImageIcon {
        // Glyphs are scaled to 32x32 so they fit inside the 48-pixel button with its 2-pixel
        // margins.
        val scaled = ImageCache.getScaledImage(img, GLYPH_SIZE, GLYPH_SIZE)
        return ImageIcon(scaled)
    }
}
