/*
 * A horizontal status strip over a translucent dark gradient shows the readied spell or range
 * item, the gold being carried and a VIP crown. As a StatModel.Observer it gets gold, range, VIP
 * and reset callbacks, and each one rewrites labels that init built once. Construction order
 * matters: loadImages must set goldImage before addUI builds the gold gauge. addUI must also
 * create rangeHolder and goldDisplay before reset reaches them through !!. reset puts back the
 * disconnected defaults and runs again on every onReset.
 */
package wyvern.client

import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class StatBottomView : JPanel(), StatModel.Observer {
    private val paneFont = Font("Verdana", Font.PLAIN, 13)
    private val textColor = Color(213, 207, 181)
    /**
     * Top and bottom stops of the vertical background gradient: black at alpha 0x80 at the top,
     * darkening to 0xc0 at the bottom.
     */
    private val backgroundColors = listOf(Color(0, 0, 0, 0x80), Color(0, 0, 0, 0xc0))

    private var nameDisplay = makeLabel(NOT_CONNECTED_MSG)
    private var vipDisplay = makeLabel("")
    private var rangeHolder: JPanel? = null
    private var goldDisplay: JLabel? = null
    private lateinit var goldImage: Image

    init {
        // Not opaque, so Swing leaves the background alone and only the gradient drawn in
        // paintComponent shows behind the labels.
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        putClientProperty("name", "InventorySummary")
        loadImages()
        addUI()
        isFocusable = false
        reset()
    }

    override fun paintComponent(g: Graphics) {
        val w = width.toDouble()
        val h = height.toDouble()
        // Paints on a copy so the gradient paint set here does not carry over into
        // super.paintComponent or child painting; the copy is disposed in finally even if fill
        // throws.
        val gg = g.create() as Graphics2D
        try {
            // The gradient spans the full height, so on a 30-pixel strip alpha climbs from 0x80 at
            // y=0 to 0xc0 at y=30.
            gg.paint = GradientPaint(
                    Point2D.Double(0.0, 0.0), backgroundColors[0],
                    Point2D.Double(0.0, h), backgroundColors[1])
            gg.fill(Rectangle2D.Double(0.0, 0.0, w, h))
        } finally {
            gg.dispose()
        }

        super.paintComponent(g)
    }

    fun addUI() {
        addRangeDisplay(this)
        add(Box.createHorizontalStrut(10))
        addGoldGauge(this)
        add(Box.createHorizontalStrut(10))
        addVipDisplay(this)
    }

    private fun addVipDisplay(pane: JPanel) {
        pane.add(vipDisplay)
    }

    private fun addGoldGauge(pane: JPanel) {
        // One listener is shared by the coin icon and the amount text, so a press on either sends
        // "currencies", but only while connected; the ?. chain sends nothing when there is no game
        // window or input.
        val sendCurrencies = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (Client.connected) {
                    Client.gameWindow?.clientInput?.sendCommand("currencies")
                }
            }
        }

        val image = makeLabel(goldImage)
        image.toolTipText = GOLD_TOOLTIP
        image.addMouseListener(sendCurrencies)
        goldDisplay = makeLabel("0 gp")
        goldDisplay!!.toolTipText = GOLD_TOOLTIP
        goldDisplay!!.addMouseListener(sendCurrencies)

        val container = createGaugeContainer()
        container.add(image)
        container.add(goldDisplay!!)

        pane.add(container)
    }

    private fun addRangeDisplay(pane: JPanel) {
        val rangeDisplay = makeLabel(NO_RANGE_MSG)
        rangeDisplay.toolTipText = RANGE_TOOLTIP

        // A sub-panel whose children onRangeChanged and reset replace as a whole, so the gold and
        // VIP parts keep their order.
        rangeHolder = JPanel()
        rangeHolder!!.isOpaque = false
        rangeHolder!!.layout = BoxLayout(rangeHolder, BoxLayout.X_AXIS)
        rangeHolder!!.add(rangeDisplay)

        pane.add(rangeHolder!!)
    }

    private fun createGaugeContainer(): JPanel {
        val container = JPanel()
        container.isOpaque = false
        container.layout = BoxLayout(container, BoxLayout.X_AXIS)
        return container
    }

    private fun loadImages() {
        // The !! makes construction throw if gold.png cannot be loaded.
        goldImage = ImageLoader.loadImage("gold.png")!!
    }

    /**
     * Create a generic text label.
     */
    private fun makeLabel(text: String): JLabel {
        val label = JLabel(text)
        label.isOpaque = false
        label.font = paneFont
        label.foreground = textColor
        // The right-only empty border leaves PADDING pixels after each label, spacing neighbours
        // in the row.
        label.border = BorderFactory.createEmptyBorder(0, 0, 0, PADDING)
        return label
    }

    /**
     * Create a generic image label.
     */
    private fun makeLabel(image: Image): JLabel {
        val label = JLabel(ImageIcon(image))
        label.isOpaque = false
        label.border = BorderFactory.createEmptyBorder(0, 0, 0, PADDING)
        return label
    }

    override fun onGoldChanged(gold: Long) {
        goldDisplay!!.text = "$gold gp"
        // Revalidates because the text width changes, e.g. from "5 gp" to "12345 gp".
        revalidate()
    }

    override fun onRangeChanged(tile: Int, name: String) {
        val icon = createIcon(tile)
        // Suffix first, then prefix: "#spell fireball (readied)" becomes "fireball".
        val range = name.removeSuffix(" (readied)").removePrefix("#spell ")
        val ready = makeLabel("Ready: ")
        val pic = JLabel(icon)
        pic.isOpaque = false
        pic.toolTipText = range
        pic.border = EmptyBorder(0, 0, 0, PADDING)
        val text = makeLabel(range)
        text.toolTipText = range
        // Rebuilds the holder as "Ready: ", icon, name; the icon may be null when the tile is -1
        // or not cached, and the label then shows no picture.
        rangeHolder!!.removeAll()
        rangeHolder!!.add(ready)
        rangeHolder!!.add(pic)
        rangeHolder!!.add(text)

        revalidate()
    }

    override fun onVipChanged(vipLevel: Int) {
        // Levels 0 and 1 show no multiplier; level 7 shows "x7".
        vipDisplay.text = when (vipLevel) {
            1, 0 -> ""
            else -> "x$vipLevel"
        }

        // Crowns go in bands of four levels: 7 gives VIP2 and 20 gives VIP5, while 0, negatives
        // and anything above 20 clear the icon.
        vipDisplay.icon = when (vipLevel) {
            1, 2, 3, 4 -> VIP1
            5, 6, 7, 8 -> VIP2
            9, 10, 11, 12 -> VIP3
            13, 14, 15, 16 -> VIP4
            17, 18, 19, 20 -> VIP5
            else -> null
        }
        vipDisplay.toolTipText = if (vipLevel > 0) "You are a level $vipLevel VIP" else null
    }

    fun reset() {
        nameDisplay.text = NOT_CONNECTED_MSG
        vipDisplay.text = ""
        vipDisplay.icon = null
        // Back to the single "nothing readied" message, dropping any icon and name from
        // onRangeChanged.
        rangeHolder!!.removeAll()
        rangeHolder!!.add(makeLabel(NO_RANGE_MSG))
        goldDisplay!!.text = "0 gp"
        goldDisplay!!.toolTipText = "Gold amount"
        revalidate()
    }

    override fun onReset() {
        reset()
    }

    private fun createIcon(tile: Int): ImageIcon? {
        // -1 stands for no tile, so no icon.
        if (tile == -1) return null
        val maxSize = 18
        var img = ImageCache.getImage(tile) ?: return null
        val width = img.getWidth(null)
        val height = img.getHeight(null)
        // An image over 18 pixels in either dimension is scaled to exactly 18x18 without keeping
        // its aspect, so 32x16 becomes 18x18; smaller images keep their size.
        if (width > maxSize || height > maxSize) {
            img = img.getScaledInstance(maxSize, maxSize, Image.SCALE_SMOOTH)
        }
        return ImageIcon(img)
    }

    /**
     * These icons load once, when the class is first initialised, and are shared by every
     * instance.
     */
    companion object {
        // Pad between labels
        private const val PADDING = 5

        var DEBUG = false
        private const val NOT_CONNECTED_MSG = "You are not connected to the game."
        private const val NO_RANGE_MSG = "You have nothing readied."
        private const val GOLD_TOOLTIP = "How much gold you're carrying"
        private const val RANGE_TOOLTIP = "Readied spell or range weapon"

        // Hardcoded vip levels
        private val VIP1 = ImageIcon(ImageLoader.loadImage("crowns/vip1"))
        private val VIP2 = ImageIcon(ImageLoader.loadImage("crowns/vip2"))
        private val VIP3 = ImageIcon(ImageLoader.loadImage("crowns/vip3"))
        private val VIP4 = ImageIcon(ImageLoader.loadImage("crowns/vip4"))
        private val VIP5 = ImageIcon(ImageLoader.loadImage("crowns/vip5"))
    }
}
