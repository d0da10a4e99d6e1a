/*
 * Transparent panel that drags its enclosing window. mousePressed records the press point in panel
 * coordinates, and each drag shifts the window by the cursor's offset from that point, so the
 * pressed spot stays under the cursor. Drags that arrive before any press are ignored.
 */
package wyvern.client.util

import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

import javax.swing.JPanel
import javax.swing.SwingUtilities

class WindowMovingPanel : JPanel() {
    private var initialClick: Point? = null

    init {
        isOpaque = false

        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                initialClick = e.point
                getComponentAt(initialClick)
            }
        })

        addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                val dialog = SwingUtilities.getWindowAncestor(this@WindowMovingPanel)
                val click = initialClick ?: return
                // Because the panel moves with the window, e.x stays panel-relative: a press at
                // x=10 followed by a drag event at x=25 moves the window 15 px right.
                val newX = dialog.location.x + (e.x - click.x)
                val newY = dialog.location.y + (e.y - click.y)

                dialog.setLocation(newX, newY)
            }
        })
    }
}
