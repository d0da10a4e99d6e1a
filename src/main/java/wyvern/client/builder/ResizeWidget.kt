/*
 * Draws a grid with one cell per tile of the new map size. Over that grid it draws the old map's
 * image, or just its outline, in a rectangle the size of the old map, placed at a whole-tile
 * offset from the top-left corner. A mouse press inside that rectangle starts a drag. Each drag
 * event that has moved more than 10 pixels since the last step shifts the offset by one tile on
 * that axis, keeping the rectangle inside the grid and the offsets non-negative. The dialog calls
 * recompute on each size change and reads tileOffsetX and tileOffsetY when it sends the resize.
 */
package wyvern.client.builder

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import wyvern.client.GameWindow
import wyvern.client.util.SwingUtils

class ResizeWidget(val dialog: ResizeMapDialog) : SwingUtils.ImageContentPane() {
    /**
     * These starting sizes are replaced by the dialog's first recompute call, before the dialog is
     * shown.
     */
    private var oldWidth = 15
    private var oldHeight = 12
    private var newWidth = 16
    private var newHeight = 13
    var tileOffsetX = 0
    var tileOffsetY = 0
    private var lastDragX = 0
    private var lastDragY = 0
    private var dragging = false
    var image: Image? = null

    init {
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                dragStart(e)
                e.consume()
            }

            override fun mouseReleased(e: MouseEvent) {
                dragStop()
                e.consume()
            }
        })
        addMouseMotionListener(object : MouseAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                dragged(e)
                e.consume()
            }
        })
    }

    fun display(map: Image) {
        this.image = map
    }

    fun recompute(oldW: Int, oldH: Int, newW: Int, newH: Int) {
        this.oldWidth = oldW
        this.oldHeight = oldH
        this.newWidth = newW
        this.newHeight = newH
        // The old map stays inside the new grid when the new size shrinks again.
        tileOffsetX = tileOffsetX.coerceAtMost(newW - oldW)
        tileOffsetY = tileOffsetY.coerceAtMost(newH - oldH)
        recomputeWidgetSize()
    }

    private fun recomputeWidgetSize() {
        // Each tile gets TILE_SIZE pixels, so a 16 x 13 map asks for 256 x 208 pixels. Fixing the
        // minimum and maximum sizes too keeps the layout from stretching the tiles.
        preferredSize = Dimension(newWidth * TILE_SIZE, newHeight * TILE_SIZE)
        minimumSize = preferredSize
        maximumSize = preferredSize
        // pack is deferred to a later event, so the dialog resizes after the current change
        // handling has finished.
        SwingUtilities.invokeLater {
            dialog.pack()
        }
    }

    override fun paintComponent(g: Graphics) {
        g.color = GameWindow.textColor
        // Integer division gives whole-pixel cells, for example 256 / 16 = 16. The loops draw
        // newWidth + 1 and newHeight + 1 lines so the outer edges are closed.
        val cellWidth = (width / newWidth).toFloat()
        val cellHeight = (height / newHeight).toFloat()
        val right = newWidth * cellWidth
        val bottom = newHeight * cellHeight
        for (i in 0..newWidth) {
            val x = i * cellWidth
            g.drawLine(x.toInt(), 0, x.toInt(), bottom.toInt())
        }
        for (j in 0..newHeight) {
            val y = j * cellHeight
            g.drawLine(0, y.toInt(), right.toInt(), y.toInt())
        }

        val rect = previewBounds()
        val bmp = image
        if (bmp != null) {
            g.drawImage(bmp, rect.x, rect.y, rect.width, rect.height, null)
        } else {
            g.color = GameWindow.textColor
            g.drawRect(rect.x, rect.y, rect.width, rect.height)
        }
    }

    private fun previewBounds(): Rectangle {
        // Both axes use the column width, so preview tiles are square; with the preferred size
        // built from TILE_SIZE, this equals the row height.
        val cellWidth = (width / newWidth)
        val previewWidth = oldWidth * cellWidth
        val previewHeight = oldHeight * cellWidth //yes width
        val previewLeft = tileOffsetX * cellWidth
        val previewTop = tileOffsetY * cellWidth
        return Rectangle(previewLeft, previewTop, previewWidth, previewHeight)
    }

    private fun dragStart(e: MouseEvent): Boolean {
        val bounds = previewBounds()
        val x = e.x
        val y = e.y
        if (!bounds.contains(x, y)) {
            return false
        }
        lastDragX = x
        lastDragY = y
        dragging = true
        return true
    }

    private fun dragged(e: MouseEvent): Boolean {
        if (!dragging) {
            return false;
        }

        val x = e.x
        val y = e.y
        val deltaX = x - lastDragX
        val deltaY = y - lastDragY
        var changed = false
        val epsilon = 10

        // Only one tile per axis moves per event, however far the pointer went. lastDragX and
        // lastDragY are updated only after a step, so small slow motions add up until they pass 10
        // pixels.
        if (deltaX > epsilon) {
            tileOffsetX++
            changed = true
        } else if (deltaX < -epsilon) {
            tileOffsetX--
            changed = true
        }
        if (deltaY > epsilon) {
            tileOffsetY++
            changed = true
        } else if (deltaY < -epsilon) {
            tileOffsetY--
            changed = true
        }
        if (!changed) {
            return true
        }
        lastDragX = x
        lastDragY = y
        val tileWidth = width / newWidth
        val tileHeight = height / newHeight
        val photoWidth = oldWidth * tileWidth
        val photoHeight = oldHeight * tileHeight
        // A step that pushed the old map past the right or bottom edge is undone.
        if (tileOffsetX * tileWidth + photoWidth > width) {
            tileOffsetX--
        }
        if (tileOffsetY * tileHeight + photoHeight > height) {
            tileOffsetY--
        }
        if (tileOffsetX < 0) tileOffsetX = 0
        if (tileOffsetY < 0) tileOffsetY = 0
        repaint()
        return true
    }

    private fun dragStop(): Boolean {
        if (!dragging) {
            return false;
        }

        dragging = false
        return true
    }

    companion object {
        const val TILE_SIZE = 16
    }
}
