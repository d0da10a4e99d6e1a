package wyvern.client

import javax.swing.JComponent

/**
 * A simple component for displaying a bar, similar to a progress bar but with different behavior for the value and
 * bar contents.  The following attributes exist:
 *
 * Minimum: The integer value represented by a completely empty gauge
 * Maximum: The integer value represented by a completely full gauge
 * Value: The integer value represented by the current state of the gauge
 *
 * Where BarGauge differs from a progress bar is that the value can exist outside the minimum and maximum ranges.
 */
open class BarGauge(protected var gaugeMin: Int, protected var gaugeMax: Int, protected var gaugeValue: Int) : JComponent() {

    var isTnl = false
    var countdown = false
        set(value) {
            field = value
            repaint()
        }

    /**
     * A max below the current min is raised to min, so this never throws, unlike the maximum
     * setter. The value is not clamped.
     */
    fun setValueAndMax(value: Int, max: Int) {
        // Use the max that was set, unless it is less than the min
        gaugeMax = max.coerceAtLeast(gaugeMin)

        // Set the value to the value sent
        gaugeValue = value
        setText()
        repaint()
    }

    protected open fun setText() {
        // When isTnl, the tooltip is left unchanged.
        if (isTnl) {
            return
        }
        toolTipText = when {
            // A value of exactly 54321 is labelled BERSERK, checked before countdown.
            // CapsuleGauge.setText makes the same check.
            gaugeValue == StatView.BERSERK_HP -> "BERSERK"
            countdown -> gaugeValue.toString()
            else -> "$gaugeValue/$gaugeMax"
        }
    }

    /**
     * Zero when min equals max.
     */
    val range: Int
        get() = gaugeMax - gaugeMin

    var minimum: Int
        get() = gaugeMin
        set(min) {
            // Only the value and max appear in the text, so a min change does not call setText.
            if (min > gaugeMax) {
                throw IllegalArgumentException("$this: min greater than max")
            }
            gaugeMin = min
            repaint()
        }

    var maximum: Int
        get() = gaugeMax
        set(max) {
            if (max < gaugeMin) {
                throw IllegalArgumentException("$this: max less than min")
            }
            gaugeMax = max
            setText()
            repaint()
        }

    var value: Int
        get() = gaugeValue
        set(value) {
            gaugeValue = value
            setText()
            repaint()
        }

    /**
     * Restores a 0..100 gauge that is full.
     */
    open fun reset() {
        gaugeMin = 0
        gaugeMax = 100
        gaugeValue = 100
        setText()
        repaint()
    }
}
