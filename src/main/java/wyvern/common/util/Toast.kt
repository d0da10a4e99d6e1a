/*
 * Shows a borderless, non-focusable, rounded, translucent window with a message near a given
 * component, fades it in, waits, then fades it out and disposes it. makeToast does the waiting on
 * a new background thread and hands each fade to the Swing event thread through invokeLater. The
 * constructor queues finishUISetup before makeToast queues fadeIn, so layout, sizing and placement
 * are done before the window appears. Each fade uses a repeating Swing Timer that moves the
 * opacity by OPACITY_INCREMENT every FADE_REFRESH_RATE ms and stops itself at the limit.
 */
package wyvern.common.util

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.geom.RoundRectangle2D
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * A little window with some text and fade-in / fade-out effects.
 *
 * @param parent used to hint the window where to appear
 * @param toastText the message the modal will show
 */
class Toast
(parent: Component, private val toastText: String) : JFrame() {

    companion object {
        /**
         * At 0.05 per 20 ms tick, each fade takes about 16 ticks, roughly 320 ms, to travel
         * between 0 and 0.8.
         */
        private const val MAX_OPACITY = 0.8f
        private const val OPACITY_INCREMENT = 0.05f
        private const val FADE_REFRESH_RATE = 20
        private const val WINDOW_RADIUS = 15
        private const val BORDER_WIDTH = 8

        /**
         * @param where a Component of the app to hint where the toast should appear
         */
        fun makeToast(where: Component, toastText: String, durationSec: Int) {
            Thread {
                try {
                    val toast = Toast(where, toastText)
                    // Queued after the toast's own UI setup, so the window shows built and sized.
                    SwingUtilities.invokeLater { toast.fadeIn() }
                    // fadeIn only starts its timer, so this sleep is counted from when the fade-in
                    // is queued. The fade-out time comes on top of it.
                    Thread.sleep((durationSec * 1000).toLong())
                    SwingUtilities.invokeLater { toast.fadeOut() }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }.start()
        }
    }

    val parentComponent: Component = parent

    init {
        setLayout(GridBagLayout())
        // Must be set before the opacity assignment below, because AWT rejects opacity changes on
        // a decorated frame.
        isUndecorated = true
        focusableWindowState = false
        // Only an initial value: fadeIn sets the opacity to 0 before the window is shown.
        opacity = 0.4f
        foreground = Color.red

        SwingUtilities.invokeLater { this.finishUISetup() }
    }

    private fun finishUISetup() {
        val label = JLabel(toastText)
        label.isOpaque = false
        label.font = Font(label.font.name, label.font.style, label.font.size + 3)
        label.border = EmptyBorder(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH)
        add(label)
        pack()
        setLocationRelativeTo(parentComponent)
        // Uses the size that pack() just computed, so this must come after pack. The corners have
        // a 15 px radius.
        shape = RoundRectangle2D.Double(0.0, 0.0, width.toDouble(), height.toDouble(), WINDOW_RADIUS.toDouble(), WINDOW_RADIUS.toDouble())
        // The alpha of 150 out of 255 makes the dark green background partly see-through.
        contentPane.background = Color(0, 50, 0, 150)
    }

    fun fadeIn() {
        // Set to zero before the window becomes visible, so it doesn't flash at its earlier
        // opacity.
        opacity = 0.0f
        isVisible = true

        val timer = Timer(FADE_REFRESH_RATE, null /* action listener */)
        timer.isRepeats = true
        timer.addActionListener(object : ActionListener {
            // Keeps its own counter rather than reading the window's opacity. The min clamp makes
            // the last step land on exactly 0.8.
            private var currentOpacity = 0f

            override fun actionPerformed(e: ActionEvent) {
                currentOpacity += OPACITY_INCREMENT
                opacity = Math.min(currentOpacity, MAX_OPACITY)
                if (currentOpacity >= MAX_OPACITY)
                    timer.stop()
            }
        })
        timer.start()
    }

    fun fadeOut() {
        val timer = Timer(FADE_REFRESH_RATE, null)
        timer.isRepeats = true
        timer.addActionListener(object : ActionListener {
            // Shadows the frame's opacity property, so the window itself is reached through
            // this@Toast.
            private var opacity = MAX_OPACITY

            override fun actionPerformed(e: ActionEvent) {
                opacity -= OPACITY_INCREMENT
                this@Toast.opacity = Math.max(opacity, 0.0f)
                if (opacity <= 0.0f) {
                    timer.stop()
                    // Once fully faded, the window is hidden and disposed, which releases its
                    // native resources. The toast is not reused after this.
                    this@Toast.isVisible = false
                    this@Toast.dispose()
                }
            }
        })
        // Resets the window to the fade start point so the fade-out begins at 0.8, even if the
        // fade-in had not finished when the duration ran out.
        opacity = MAX_OPACITY
        timer.start()
    }
}
