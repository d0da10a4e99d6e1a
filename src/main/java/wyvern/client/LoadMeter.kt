/*
 * Shows carried load as a capsule gauge whose value and thresholds are in grams and whose label is
 * in pounds. setValues or reset stores the value, the maximum and three threshold marks, then
 * calls setText to rebuild the label and tooltip and repaint to redraw. When painting, drawNumber
 * draws black lines at each threshold before the inherited number drawing.
 */
package wyvern.client

import java.awt.Color
import java.awt.Graphics

class LoadMeter(color: List<Color>, name: String) : CapsuleGauge(UNENCUMBERED, IMMOBILIZED, INITIAL, color, name) {

    private var encumbered: Int = ENCUMBERED
    private var burdened: Int = BURDENED
    private var strained: Int = STRAINED
    private var levelName: String? = null

    /**
     * The thresholds are tested lowest first by getNextLevel, so they should rise in order and
     * stay below immobilized. gaugeMin is left unchanged.
     */
    fun setValues(current: Int, encumbered: Int, burdened: Int, strained: Int, immobilized: Int, name: String) {
        gaugeValue = current
        gaugeMax = immobilized
        this.encumbered = encumbered
        this.burdened = burdened
        this.strained = strained
        levelName = name
        setText()
        repaint()
    }

    override fun reset() {
        gaugeMin = UNENCUMBERED
        encumbered = ENCUMBERED
        burdened = BURDENED
        strained = STRAINED
        gaugeMax = IMMOBILIZED
        gaugeValue = INITIAL
        levelName = "IMMOBILIZED"
        toolTipText = "Load: $levelName"
        setText()
        repaint()
    }

    // Returns the next encumbrance level above the current level.
    private fun getNextLevel(): Int {
        // With the defaults and a value of 150, 150 is not below 100 but is below 200, so 200 is
        // returned. At or above 300 the maximum is returned.
        return when {
            gaugeValue < encumbered -> encumbered
            gaugeValue < burdened -> burdened
            gaugeValue < strained -> strained
            else -> gaugeMax
        }
    }

    override fun setText() {
        // A value of 150 grams gives 0.3315 pounds for the label.
        val curLb = LB_PER_GM * gaugeValue
        val current = Strings.formatDouble(curLb)
        // Outside countdown mode the label shows the current and next level as pounds joined by a
        // slash. In countdown mode only the current amount is shown.
        val text: String = if (!countdown) {
            val nextLb = LB_PER_GM * getNextLevel()
            val next = Strings.formatDouble(nextLb)
            current + "/" + next + " " + gaugeName
        } else "$current $gaugeName"
        toolTipText = text
        gaugeLabel = text
    }

    override fun drawNumber(g: Graphics) {
        drawLoadLines(g)
        super.drawNumber(g)
    }

    private fun drawLoadLines(g: Graphics?) {
        g!!.color = Color.black
        // The product is taken before dividing so that integer division keeps precision. With
        // width 200 and maximum 400, the 100-gram mark falls at x 50. gaugeMax must not be zero.
        var x = width * encumbered / gaugeMax
        g.drawLine(x, 0, x, height - 1)
        x = width * burdened / gaugeMax
        g.drawLine(x, 0, x, height - 1)
        x = width * strained / gaugeMax
        g.drawLine(x, 0, x, height - 1)
    }

    companion object {
        private const val LB_PER_KG = 2.21
        private const val KG_PER_LB = 0.45248868778280543
        private const val GM_PER_LB = 452.4886877828054
        private const val LB_PER_GM = 0.00221
        const val UNENCUMBERED = 0
        const val ENCUMBERED = 100 // Light load
        const val BURDENED = 200   // Medium load
        const val STRAINED = 300   // Heavy load
        const val IMMOBILIZED = 400 // Over maximum load
        private const val INITIAL = 400 // Over maximum load

    }
}
