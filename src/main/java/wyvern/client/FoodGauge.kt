/*
 * Draws a food meter as eight outlined squares, filled left to right in darker shades in
 * proportion to the gauge value. Range and gaugeValue come from BarGauge, and paint overlays the
 * squares after the superclass paints.
 */
package wyvern.client

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics

class FoodGauge : BarGauge {

    /**
     * Square i is filled with COLORS[i], so there must be at least NUM_SQUARES entries.
     */
    internal var COLORS = arrayOf(Color(231, 209, 194), Color(218, 186, 165), Color(206, 163, 135), Color(193, 140, 104), Color(181, 117, 74), Color(151, 98, 62), Color(120, 78, 50), Color(90, 58, 37))

    companion object {
        internal val SQUARE_WIDTH = 10
        internal val NUM_SQUARES = 8
        internal val SQUARE_SPACING = 3
        internal val FOOD_GAUGE_HEIGHT = 10
        // 8*10 + 7*3 = 101 pixels.
        internal val FOOD_GAUGE_WIDTH = NUM_SQUARES * SQUARE_WIDTH + (NUM_SQUARES - 1) * SQUARE_SPACING
    }

    constructor() : super(0, 100, 50) {}
    constructor(minimum: Int, maximum: Int, initial: Int) : super(minimum, maximum, initial) {}

    override fun getPreferredSize(): Dimension {
        return Dimension(FOOD_GAUGE_WIDTH, FOOD_GAUGE_HEIGHT)
    }

    override fun paint(g: Graphics?) {
        super.paint(g)
        val range = range
        // All squares fill at 90% of range; for example, range 100 and value 45 give 45/90 = 0.5,
        // which lights 4 squares.
        val fraction = gaugeValue / (range * 0.9)
        val numSquares = (NUM_SQUARES * fraction).toInt()
        for (i in 0..NUM_SQUARES - 1) {
            val x = i * (SQUARE_WIDTH + SQUARE_SPACING)
            if (i < numSquares) {
                g!!.color = COLORS[i]
                g.fillRect(x, 0, SQUARE_WIDTH, SQUARE_WIDTH)
            }//if
            g!!.color = Color.black
            // The width is reduced by 1 so that the outline covers the same 10x10 box as the fill.
            g.drawRect(x, 0, SQUARE_WIDTH - 1, SQUARE_WIDTH - 1)
        }//for
    }//paint
}//FoodGauge
