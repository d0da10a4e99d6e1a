package wyvern.client

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Toolkit
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.roundToInt

/**
 * This base class provides support for drawing capsule-shaped gauges filled with a top-to-bottom gradient of the
 * given colors, drawn over a translucent dark background.
 */
open class CapsuleGauge(
    min: Int,
    max: Int,
    initial: Int,
    colors: List<Color>,
    name: String
) : BarGauge(min, max, initial) {

    companion object {
        /**
         * The display scale factor used for these gauges. Swing controls do NOT automatically scale
         * themselves or their X or Y sizes to match the current screen DPI setting, so
         * CapsuleGauges scale their sizing by the current screen DPI.
         */
        val dpiScale: Double by lazy {
            // Computed once on first use; later DPI changes are not picked up. Example: 144 DPI
            // gives 1.5, so scaled(3) rounds 4.5 up to 5.
            val toolkit = Toolkit.getDefaultToolkit()
            val dpi = toolkit.screenResolution
            dpi / 96.0
        }

        /**
         * Ensure the given integer is proportionaly scaled for the current DPI. This should be
         * used on any integer pixel count within this control. It smoothes out differences in the
         * displayed size of the gauge depending upon screen DPI.
         * @param px The pixel count being used to size something.
         */
        fun scaled(px: Int): Int = (px * dpiScale).roundToInt()

        /**
         * Ensure the given floating point value is proportionaly scaled for the current DPI. This
         * should be used on any fractional pixel count within this control. It smoothes out
         * differences in the displayed size of the gauge depending upon screen DPI.
         * @param px The pixel count being used to size something.
         */
        fun scaled(px: Double): Double = px * dpiScale
    }

    protected var gaugeName: String = name
    var drawNumber = false
        set(drawNum) {
            field = drawNum
            repaint()
        }
    protected var gaugeLabel: String = ""
    private val colors: MutableList<Color> = ArrayList()
    /**
     * Translucent black, fading from alpha 128 at the top to 80 at the bottom.
     */
    private val backgroundColors: List<Color> = listOf(Color(0, 0, 0, 128), Color(0, 0, 0, 80))

    init {
        // The list needs at least two colors; only the first two are read, as the gradient's top
        // and bottom.
        setColors(colors)
    }

    fun setColors(colors: List<Color>) {
        this.colors.clear()
        this.colors.addAll(colors)
        repaint()
    }

    fun toggleNumbers() {
        drawNumber = !drawNumber
    }

    override fun setText() {
        super.setText()
        gaugeLabel = when {
            gaugeValue == StatView.BERSERK_HP -> "BERSERK"
            countdown -> "$gaugeValue $gaugeName"
            else -> "$gaugeValue/$gaugeMax $gaugeName"
        }
    }

    override fun paint(g: Graphics) {
        super.paint(g)
        val g2 = g as Graphics2D
        drawScrim(g2)
        // In countdown mode the fill grows as the value falls, so it is drawn even when the value
        // is zero or less.
        if (gaugeValue > 0 || countdown) {
            drawFluid(g2, fluidWidth)
        }
        drawCapsule(g2)
    }

    private val fluidWidth: Int
        get() {
            val range = range
            // Example: min 0, max 100, value 30 fills 30% of the width, or 70% in countdown mode.
            val progress = (if (countdown) maximum - gaugeValue else gaugeValue) - minimum
            val fraction = progress.toDouble() / range
            var fluidWidth = (fraction * width).toInt()
            // A value above max gives a fraction over 1, so the fill is trimmed to the full width.
            if (fluidWidth > width) {
                fluidWidth = width
            }
            return fluidWidth
        }

    private fun drawScrim(g: Graphics2D) {
        // One pixel less than the size, so the fill stays inside the outline on the last row and
        // column.
        val h = (height - 1).toDouble()
        val w = (width - 1).toDouble()
        drawCapsuleContents(g, w, h, backgroundColors)
    }

    private fun drawFluid(g: Graphics2D, fluidWidth: Int) {
        val h = (height - 1).toDouble()
        val w = (fluidWidth - 1).toDouble()
        drawCapsuleContents(g, w, h, colors)
    }

    private fun drawCapsuleContents(g: Graphics2D, w: Double, h: Double, colors: List<Color>) {
        g.paint = GradientPaint(
            Point2D.Double(0.0, 0.0),
            colors[0],
            Point2D.Double(0.0, h),
            colors[1]
        )
        // Corner arc of 5 px, scaled for DPI.
        val arc = scaled(5.0)
        g.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, arc, arc))
    }

    /**
     * Outline order: black edges, then single black corner pixels, then white highlight pixels
     * near the top-left. The label is drawn last, over everything.
     */
    private fun drawCapsule(g: Graphics) {
        g.color = Color.black

        val w = width
        val h = height
        val s1 = scaled(1)
        val s2 = scaled(2)
        val s3 = scaled(3)

        // Each edge stops short of the corners, and the lone pixels at s1 give the corners a
        // rounded look.
        g.drawLine(s2, 0, w - s3, 0)
        g.drawLine(0, s2, 0, h - s3)
        g.drawLine(w - s1, s2, w - s1, h - s3)
        g.drawLine(s2, h - s1, w - s3, h - s1)
        // A line with the same start and end draws one pixel.
        g.drawLine(s1, s1, s1, s1)
        g.drawLine(s1, h - s2, s1, h - s2)
        g.drawLine(w - s2, s1, w - s2, s1)
        g.drawLine(w - s2, h - s2, w - s2, h - s2)

        g.color = Color.white
        val s4 = scaled(4)
        val s5 = scaled(5)
        g.drawLine(s4, s3, s4, s3)
        g.drawLine(s3, s4, s3, s4)
        g.drawLine(s2, s5, s2, s5)
        drawNumber(g)
    }

    open fun drawNumber(g: Graphics) {
        // don't draw the value if the number isn't to be displayed
        if (!drawNumber) {
            return
        }

        // set the font
        val f = Font("verdana", Font.PLAIN, Math.max((height * 0.6).roundToInt(), scaled(9)))
        g.font = f
        val text: String = gaugeLabel
        val fm: FontMetrics = g.fontMetrics
        val bounds: Rectangle2D = fm.getStringBounds(text, g)
        val x = (width / 2 - bounds.width / 2).toInt()
        // Places the baseline so the glyphs sit vertically centered.
        val y = height / 2 + fm.ascent / 2 - fm.descent / 2
        // The black copy goes first, offset one scaled pixel down and right, so the white text
        // sits over its shadow.
        val shadow = scaled(1)
        g.color = Color.black
        g.drawString(text, x + shadow, y + shadow)
        g.color = Color.white
        g.drawString(text, x, y)
    }

    override fun toString(): String = "CapsuleGauge for $gaugeName"
}
