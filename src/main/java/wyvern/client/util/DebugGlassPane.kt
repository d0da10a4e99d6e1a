package wyvern.client.util

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JMenuBar
import javax.swing.SwingUtilities
import javax.swing.event.MouseInputAdapter
import wyvern.client.Client
import wyvern.client.GameWindow

/**
 * A pane to catch mouse events, and redispatch them to the content pane.
 * On click, displays the name of the component under the mouse in the game window's message area.
 */
@Suppress("unused")
class DebugGlassPane(val contentPane: JComponent,
                     val menuBar: JMenuBar? = null) : JComponent() {

    /**
     * Set only on events with clicks, so repeated clicks on the same component report it once.
     */
    private var lastComponent: Component? = null
    /** Last clicked location, or null for none */
    private var lastClick: Point? = null

    /** Mouse listener for all mouse events */
    inner class DebugMouseListener : MouseInputAdapter() {

        override fun mouseMoved(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mouseDragged(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mouseClicked(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mouseEntered(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mouseExited(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mousePressed(e: MouseEvent) {
            redispatchMouseEvent(e, false);
        }
        override fun mouseReleased(e: MouseEvent) {
            // Only releases ask for a repaint, so the click marker moves when a click completes.
            redispatchMouseEvent(e, true)
        }

        /**
         * A basic implementation of redispatching events. Events over
         * the content pane are forwarded to the deepest component under
         * the mouse; events above the content pane are ignored.
         * Redraws the GlassPane when repaint is set and the event has clicks.
         */
        private fun redispatchMouseEvent(e: MouseEvent,
                                         repaint: Boolean) {
            var glassPanePoint = e.getPoint();
            val contentPanePoint:Point = SwingUtilities.convertPoint(
                this@DebugGlassPane, glassPanePoint, contentPane)
            // A negative y means the point is above the content pane. Nothing there is forwarded,
            // whether or not it falls on the menu bar.
            if (contentPanePoint.y < 0) { //we're not in the content pane
                if (menuBar != null
                    && contentPanePoint.y + menuBar.height >= 0) {
                    // The mouse event is for one of the menu items; it is not forwarded.
                } else {  //The mouse event is over neither the menu bar nor the contentPane.  Ignore.
                }
            } else { //The mouse event is over the contentPane.
                // Find out which subComponent it is over.
                val container = SwingUtilities.getDeepestComponentAt(
                    contentPane, contentPanePoint.x, contentPanePoint.y)
                if (container != null) {
                    // Moves and enter/exit events have a click count of 0, so only presses,
                    // releases and clicks report a component.
                    if (e.clickCount > 0 && lastComponent != container) {
                        lastComponent = container
                        printComponent(container)
                    }
                    // Compute the relative coordinates.
                    val containerPoint: Point =  SwingUtilities.convertPoint(
                        this@DebugGlassPane, glassPanePoint, container)
                    // The copy is retargeted to the deepest component with coordinates relative to
                    // it; the other fields come from the original event.
                    val mouseEvent:MouseEvent = MouseEvent(container, e.getID(),
                        e.getWhen(), e.getModifiers(),
                        containerPoint.x, containerPoint.y, e.getClickCount(),
                        e.isPopupTrigger())
                    // Forward events over to the component under the mouse.
                    container.dispatchEvent(mouseEvent)
                }
            }
            if (repaint && e.clickCount > 0) {
                lastClick = glassPanePoint;
                this@DebugGlassPane.repaint();
            }
        }
    }
    init {
        // One listener takes both button and motion events, so all are redispatched by the same
        // method.
        DebugMouseListener().also {
            addMouseListener(it);
            addMouseMotionListener(it);
        }
    }

    override fun paintComponent(g: Graphics) {
        // The content pane opts out by setting its "name" client property to "GameWindow".
        if (contentPane.getClientProperty("name") == "GameWindow") {
            // Nothing is drawn over the game window
            return
        }
        // The 10-pixel dot is offset by 5 so it is centered on the last click.
        lastClick?.also { g.color = Color.orange; g.fillOval(it.x - 5, it.y - 5, 10, 10) }
    }

    private fun printComponent(container: Component) {
        val spec: String =
            if (container is JComponent) {
                // A String "name" client property takes precedence over the class name.
                container.getClientProperty("name") as? String ?: container.javaClass.getName()
            } else {
                container.javaClass.getName()
            }
        showComponent(spec)
    }

    private fun showComponent(spec: String) {
        // With no game window, the name is not shown.
        Client.gameWindow?.message(spec)
    }
}
