/*
 * Cuts an image into square tiles of MapDisplay.BASE_TILE_SIZE pixels on demand and caches each
 * tile after its first request. width and height count whole tiles, so integer division drops any
 * partial edge. An image of at most one tile each way is never split, and getPiece returns it
 * whole.
 */
package wyvern.client

import java.awt.Image
import java.awt.MediaTracker
import java.awt.Toolkit
import java.awt.image.CropImageFilter
import java.awt.image.FilteredImageSource
import javax.swing.JPanel

class TiledImage(img: Image) {
    val image = img

    val width = image.getWidth(null) / MapDisplay.BASE_TILE_SIZE
    val height = image.getHeight(null) / MapDisplay.BASE_TILE_SIZE

    // Cache of 32x32 tiles, cut out lazily; null when the image is a single tile
    private val pieces: Array<Image?>? = if (width <= 1 && height <= 1) null else arrayOfNulls(width * height)

    fun hasTiles(): Boolean = pieces != null

    fun getPiece(x: Int, y: Int): Image? {
        if (pieces == null) {
            return image
        }
        // Row-major index; for example, with width 3, tile (1, 2) is slot 7. An index past the end
        // returns the whole image.
        val pos = x + width * y
        if (pos > pieces.size - 1) {
            return image
        }
        var piece = pieces[pos]
        if (piece == null) {
            piece = extractPieceAtXY(x, y)
            pieces[pos] = piece
        }
        return piece
    }

    private fun extractPieceAtXY(xOffset: Int, yOffset: Int): Image? {
        val x = xOffset * MapDisplay.BASE_TILE_SIZE
        val y = yOffset * MapDisplay.BASE_TILE_SIZE
        val filter = CropImageFilter(x, y, MapDisplay.BASE_TILE_SIZE, MapDisplay.BASE_TILE_SIZE)
        val producer = FilteredImageSource(image.source, filter)
        val image = Toolkit.getDefaultToolkit().createImage(producer)
        // waitForID blocks until the cropped image is built. On interrupt it restores the flag and
        // returns null, which getPiece caches and retries on the next call.
        val tracker = MediaTracker(JPanel())
        tracker.addImage(image, 0)
        return try {
            tracker.waitForID(0)
            image
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        }
    }
}
