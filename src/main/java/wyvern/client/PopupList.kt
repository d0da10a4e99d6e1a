/*
 * Popup dialog showing a list in a scroll pane under a closeable title bar, without taking
 * keyboard focus. Construction builds the content, then defers display to the event queue. Display
 * sizes the window from the list's preferred size within limits set by the parent, centers it and
 * shows it. On macOS it instead brings the window forward with a simulated click.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Robot
import java.awt.event.InputEvent

import javax.swing.BorderFactory
import javax.swing.JList
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

import org.apache.commons.lang3.SystemUtils

import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.common.util.ResizeScrollPane

/**
 * Encapsulation of a popup dialog containing a list.
 */
open class PopupList(@get:JvmName("getParent_2") val parent: GameWindow, windowTitle: String, val list: JList<*>) :
    EscapeDialog(parent) {

    init {
        // Standard initialization
        isUndecorated = true
        contentPane = SwingUtils.ImageContentPane().apply {
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            layout = BorderLayout()
            add(SwingUtils.makeCloseableTitleBar(windowTitle), BorderLayout.NORTH)
            add(ResizeScrollPane(list), BorderLayout.CENTER)
        }
        // Set our requirements.
        focusableWindowState = false
        isFocusable = false
        isResizable = true
        list.font = Font("Verdana", Font.PLAIN, 20)
        SwingUtilities.invokeLater { display() }
    }

    fun display() {
        // Draw rounded corners and show
        SwingUtils.roundCorners(this)
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE

        // Set size according to the preferred size of list.
        size = Dimension((list.preferredSize.width * 1.1).toInt(), list.preferredSize.height)

        // Ensure bounds
        val w = width.coerceAtLeast(320).coerceAtMost((parent.width * 0.8).toInt())
        val h = height.coerceAtLeast(420).coerceAtMost((parent.height * 0.8).toInt())
        if (w != width || h != height) setSize(w, h)
        setLocationRelativeTo(parent)
        if (SystemUtils.IS_OS_MAC) hackyToFront()
        else isVisible = true
    }

    // Brings the window to the front by simulating a click on it, then restores the mouse position.
    private fun hackyToFront() {
        // The click lands 100 pixels right of and 10 below the window's top-left corner, then the
        // pointer returns to where it was.
        SwingUtilities.invokeLater {
            if (!isVisible) {
                isVisible = true
            }
            toFront()
            isAlwaysOnTop = true
            // Failures creating or driving the Robot are ignored.
            try {
                val oldMouseLocation: Point = MouseInfo.getPointerInfo().location
                Robot().apply {
                    mouseMove(x + 100, y + 10)
                    mousePress(InputEvent.BUTTON1_DOWN_MASK)
                    mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                    mouseMove(oldMouseLocation.x, oldMouseLocation.y)
                }
            } catch (e: Exception) {

            } finally {
                // Always-on-top is turned off in every case, so it lasts only for the click.
                isAlwaysOnTop = false
            }
        }
    }
}
