/*
 * Builds the styled Swing pieces used by the client's dialogs: a content pane that paints either a
 * flat classic fill or a tiled background with a rounded outline, title bars that drag their
 * window (one with a hide button), game-coloured labels, clickable links, and transparent flow and
 * box panels. addDialogContentPane installs that pane on a dialog and hands back an inner vertical
 * panel for callers to fill. roundCorners clips a window to the same corner arcs the pane draws.
 * error reports through the game window, and the plusAssign operator lets any container be filled
 * with +=.
 */
package wyvern.client.util

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import java.awt.event.ComponentAdapter
import java.awt.event.MouseAdapter
import java.net.URI

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.ImageLoader
import wyvern.client.dialogs.WOptionPane
import wyvern.rpc.client.AlertMessage

object SwingUtils {
    val borderColor = Color(76, 81, 83)

    /**
     * Arc sizes shared by ImageContentPane's painted outline and the window shape set in
     * roundCorners, so the clip and the drawn border line up.
     */
    const val CORNER_WIDTH = 40
    const val CORNER_HEIGHT = 40

    /**
     * Built once when SwingUtils is first initialized; the !! makes that initialization throw if
     * the image loader returns null.
     */
    private val CLOSE_ICON = ImageLoader.loadImage("icons/error.png")!!.let {
        ImageIcon(ImageCache.getScaledImage(it, 28, 28))
    }

    /**
     * Replaces the dialog's content pane with a BorderLayout ImageContentPane and returns a
     * transparent vertical panel in its center, padded 5 px top and bottom and 10 px at the sides,
     * which is where callers add their widgets.
     */
    fun addDialogContentPane(parent: JDialog): JPanel {
        val topBox = ImageContentPane().also {
            parent.contentPane = it
            it.layout = BorderLayout()
        }

        val contentPanel = JPanel()
        contentPanel.border = EmptyBorder(5, 10, 5, 10)
        // Transparent so the background painted by ImageContentPane shows through.
        contentPanel.isOpaque = false
        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
        topBox.add(contentPanel, BorderLayout.CENTER)

        return contentPanel
    }

    /**
     * Both build a title bar, append it to pane and return the bar.
     */
    fun addTitle(pane: JPanel, title: String) = makeTitleBar(title).also { pane.add(it) }
    fun addCloseableTitle(pane: JPanel, title: String) = makeCloseableTitleBar(title).also { pane.add(it) }

    fun makeTitleBar(title: String): JPanel {
        // Dragging anywhere on this bar moves the enclosing window.
        val titlePanel = WindowMovingPanel()

        titlePanel.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        makeTitleLabel(title).apply {
            alignmentX = JLabel.CENTER_ALIGNMENT
            horizontalAlignment = JLabel.CENTER
            titlePanel.add(this)
        }

        return titlePanel
    }

    fun makeCloseableTitleBar(title: String): JPanel {
        val titlePanel =  WindowMovingPanel()

        titlePanel.layout = BorderLayout()
        titlePanel.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

        // A blank label on the west side balances the close button on the east, keeping the title
        // near the middle of the center region.
        titlePanel.add(Flow(JLabel("     ")), BorderLayout.WEST)

        makeTitleLabel(title).apply {
            alignmentX = JLabel.CENTER_ALIGNMENT
            horizontalAlignment = JLabel.CENTER
            titlePanel.add(Flow(this), BorderLayout.CENTER)
        }

        val closeButton = WyvernUIButton()
        closeButton.icon = CLOSE_ICON
        closeButton.border = null
        // Hides the window rather than disposing it, so it can be shown again; the ?. skips the
        // call while the button has no window ancestor.
        closeButton.addActionListener {
            SwingUtilities.getWindowAncestor(closeButton)?.isVisible = false
        }
        closeButton.alignmentX = JLabel.RIGHT_ALIGNMENT
        titlePanel.add(Flow(closeButton), BorderLayout.EAST)

        return titlePanel
    }

    private fun makeTitleLabel(title: String): JLabel {
        val label = JLabel(title)
        val font = label.font
        // Bold and five points above the label's default size, so a 12 pt default becomes 17 pt.
        label.font = Font(font.fontName, Font.BOLD, font.size + 5)
        label.foreground = GameWindow.textColor
        return label
    }

    /**
     * The shape is recomputed on every resize because a shape set once would keep the old size;
     * until the first resize event the window stays rectangular.
     */
    fun roundCorners(window: Window) {
        window.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                window.shape = RoundRectangle2D.Double(0.0, 0.0, window.width.toDouble(), window.height.toDouble(), CORNER_WIDTH.toDouble(), CORNER_HEIGHT.toDouble())
            }
        })
    }

    /**
     * Shows msg as an alert titled "Invalid parameters" when a game window exists and does nothing
     * otherwise; it returns false in both cases, so a validation check can end with return
     * error(...).
     */
    fun error(msg: String): Boolean {
        val gameWindow = Client.gameWindow
        if (gameWindow != null) {
            val alertMessage = AlertMessage().also {
                it.title = "Invalid parameters"
                it.message = msg
            }

            gameWindow.sendAlertMessage(alertMessage)
        }
        return false
    }

    fun makeLabel(text: String) = JLabel(text).also {
        it.foreground = GameWindow.textColor
        // Keeps the default font's name and style and adds three points.
        it.font = Font(it.font.name, it.font.style, it.font.size + 3)
        it.isOpaque = false
    }

    /**
     * Clicking tries to open url in the default browser; if that throws, for example when Desktop
     * browsing is unsupported, it shows a WOptionPane message with text and "Please visit"
     * followed by the url.
     */
    fun makeLink(text: String, url: String): JComponent {
        val label = JLabel(text)
        label.foreground = Color.blue
        label.font = Font(label.font.name, label.font.style, label.font.size + 2)
        label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                try {
                    Desktop.getDesktop().browse(URI(url))
                }
                catch (x: Exception) {
                    WOptionPane.showMessageDialog(
                        Client.gameWindow!!,
                        text,
                        "Please visit $url",
                        JOptionPane.INFORMATION_MESSAGE
                    )
                }
            }
        })
        return label
    }

    /**
     * Non-opaque, so Swing never fills the background itself and paintComponent draws all of it.
     */
    open class ImageContentPane: JPanel() {
        init {
            isOpaque = false
            background = Color.black
        }

        override fun paintComponent(gr: Graphics) {
            val g = gr as Graphics2D
            if (ClientStyle.isClassic) {
                g.color = ClientStyle.CLASSIC_BG
                g.fillRect(0, 0, width, height)
            }
            else {
                // When there is no game window or no background image, nothing is tiled and only
                // the outline is drawn.
                Client.gameWindow?.backgroundImage?.let {
                    ImageUtils.tileImage(it, g, Rectangle(0, 0, width, height))
                }

                g.color = borderColor
                g.stroke = BasicStroke(2.5f)
                // Subtracting 1 keeps the right and bottom edges of the outline inside the
                // component's bounds.
                g.drawRoundRect(0, 0, width - 1, height - 1, CORNER_WIDTH, CORNER_HEIGHT)
            }

            // Called after the custom background; because the panel is non-opaque the superclass
            // does not clear over it.
            super.paintComponent(g)
        }
    }

    /**
     * Transparent wrapper with JPanel's default FlowLayout that holds at most one child, keeping
     * it at its preferred size inside BorderLayout regions.
     */
    class Flow(component: Component? = null) : JPanel() {
        init {
            isOpaque = false
            if (component != null) {
                add(component)
            }
        }
    }

    /**
     * Transparent horizontal BoxLayout panel: glue absorbs spare width, and strut adds a fixed gap
     * of size pixels.
     */
    class XBox : JPanel() {
        init {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }

        fun glue() = add(Box.createHorizontalGlue())
        fun strut(size: Int) = add(Box.createHorizontalStrut(size))
    }

    /**
     * Vertical counterpart of XBox, with glue and struts acting on height.
     */
    class YBox : JPanel() {
        init {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

        fun glue() = add(Box.createVerticalGlue())
        fun strut(size: Int) = add(Box.createVerticalStrut(size))
    }
}

/**
 * Adds the component to the container, so panels and the boxes above are filled with
 * `container += component`.
 */
operator fun Container.plusAssign(component: Component) {
    add(component)
}
