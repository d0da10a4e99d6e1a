/*
 * Popup menu that, when given an image path, tiles that image over its visible area and then
 * paints the normal menu on top.
 */
package wyvern.client

import java.awt.Graphics
import java.awt.Image

import javax.swing.JPopupMenu

/**
 * Hack to display popup menu's with a background image
 */
class MyPopupMenu @JvmOverloads constructor(path: String? = Config.getProperty("popup.background")) : JPopupMenu() {
    private var background: Image? = null
    private var drawImage = false

    init {
        if (path != null) {
            background = ImageLoader.loadImage(path)
            drawImage = true
        }
        // The menu is not opaque, so the base painting does not fill over the tiled image.
        isOpaque = false
    }

    override fun paint(g: Graphics?) {
        if (!drawImage) {
            super.paint(g)
            return
        }
        val width = background!!.getWidth(null)
        val height = background!!.getHeight(null)
        val r = visibleRect
        val left = r.x
        val top = r.y
        val right = r.x + r.width
        val bottom = r.y + r.height
        var j = top
        // Tiles start at the visible rectangle's corner. A 100 by 40 area with a 32 pixel image
        // gets columns at 0, 32, 64 and 96 and rows at 0 and 32.
        while (j < bottom) {
            var i = left
            while (i < right) {
                g!!.drawImage(background, i, j, null)
                i += width
            }
            j += height
        }
        super.paint(g)
    }
}
