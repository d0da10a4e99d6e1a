package wyvern.client.util

import java.awt.Graphics
import java.awt.Image
import java.awt.Rectangle
import java.lang.Math.floorMod

@Suppress("unused")
class ImageUtils {
    companion object {

        /**
         * Draw background image, tiled evenly throughout r, with the tile grid
         * placed so that one tile is centered on the center of r.
         */
        fun tileImage(background: Image, g: Graphics, r: Rectangle) {
            // Width and height must be positive. An unknown size is -1, a zero size makes floorMod
            // throw, and a negative step makes the loop throw.
            val w = background.getWidth(null);
            val h = background.getHeight(null);
            val left = r.x
            val top = r.y
            val right = r.x + r.width
            val bottom = r.y + r.height
            val cx = r.x + r.width / 2
            val cy = r.y + r.height / 2
            // floorMod keeps the offset in [0, w), so the first tile starts at or before the left
            // edge. Example: x=0, width=100, w=30 gives startX=-25, and the tile at 35 is centered
            // on 50.
            val startX = left - floorMod(left - (cx - w / 2), w)
            val startY = top - floorMod(top - (cy - h / 2), h)
            for (j in startY until bottom step h) {
                for (i in startX until right step w) {
                    g.drawImage(background, i, j, null);
                }
            }
        }

    }
}
