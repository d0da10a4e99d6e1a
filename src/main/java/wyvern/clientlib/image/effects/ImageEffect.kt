/*
 * Base for effects that rewrite a BufferedImage's pixels, with shared helpers that read packed
 * ARGB ints and a test that decides which pixels form the edge of a visible shape.
 */
package wyvern.clientlib.image.effects

import java.awt.image.BufferedImage

abstract class ImageEffect {
    companion object {
        protected const val translucencyThreshold = 128

        // (dx, dy) offsets of the eight neighbouring pixels
        private val deltas = arrayListOf(
            0 to 1,
            0 to -1,
            1 to 0,
            1 to 1,
            1 to -1,
            -1 to 0,
            -1 to 1,
            -1 to -1,
        )

        fun getRed(color: Int) = (color shr 16) and 0xFF
        fun getGreen(color: Int) = (color shr 8) and 0xFF
        fun getBlue(color: Int)  = color and 0xFF
        private fun getAlpha(color: Int) = (color shr 24) and 0xFF

        fun isTransparent(color: Int) = getAlpha(color) == 0
        /**
         * Fully opaque (255) never counts; alpha 0 to 128 does, e.g. 128 gives true and 129 gives
         * false.
         */
        fun isTranslucent(color: Int): Boolean {
            val alpha = getAlpha(color)
            return alpha != 255 && alpha <= translucencyThreshold
        }

        private fun isOutsideBounds(image: BufferedImage, x: Int, y: Int) =
            x < 0 || y < 0 || x >= image.width || y >= image.height

        private fun isBoundaryPixel(image: BufferedImage, x: Int, y: Int) =
            x == 0 || x == image.width - 1 || y == 0 || y == image.height - 1

        /**
         * A pixel with alpha above 128 is a border if it lies on the image's outer edge or if any
         * of its eight in-bounds neighbours is translucent; e.g. an opaque pixel beside a
         * transparent one is a border, while a translucent pixel never is.
         */
        fun isBorder(image: BufferedImage, x: Int, y: Int): Boolean {
            val color = image.getRGB(x, y)
            return when {
                isTranslucent(color) -> false
                isBoundaryPixel(image, x, y) -> true
                else -> deltas.any {
                    val (deltaX, deltaY) = it
                    val neighborX = x + deltaX
                    val neighborY = y + deltaY

                    !isOutsideBounds(image, neighborX, neighborY)
                            && isTranslucent(image.getRGB(neighborX, neighborY))
                }
            }
        }
    }

    /**
     * Each implementation shown changes the given image in place and returns that same object.
     */
    abstract fun applyOn(image: BufferedImage): BufferedImage
}
