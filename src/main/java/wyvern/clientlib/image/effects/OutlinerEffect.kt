/*
 * Reduces an image to its outline in place: every pixel is sorted into border or non-border using
 * ImageEffect.isBorder, border pixels are recoloured through colorTransform, and all others are
 * set to 0, fully transparent black.
 */
package wyvern.clientlib.image.effects

import java.awt.Color
import java.awt.image.BufferedImage

class OutlinerEffect(
    val colorTransform: (Color) -> Color
) : ImageEffect() {

    override fun applyOn(image: BufferedImage): BufferedImage {
        // Both lists are built before any write, so clearing pixels cannot turn their opaque
        // neighbours into border pixels partway through the pass.
        val (outlinePixels, otherPixels) = extractOutlinePixels(image)

        outlinePixels.forEach {
            val color = colorTransform(Color(image.getRGB(it.first, it.second), true))
            image.setRGB(it.first, it.second, color.rgb)
        }

        otherPixels.forEach {
            image.setRGB(it.first, it.second, 0)
        }

        return image
    }

    private fun extractOutlinePixels(image: BufferedImage):
            Pair<List<Pair<Int, Int>>, List<Pair<Int, Int>>> {
        val outlinePixels = ArrayList<Pair<Int, Int>>()
        val otherPixels = ArrayList<Pair<Int, Int>>()

        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                if (isBorder(image, x, y)) {
                    outlinePixels.add(Pair(x, y))
                } else {
                    otherPixels.add(Pair(x, y))
                }
            }
        }

        return Pair(outlinePixels, otherPixels)
    }

    class Builder(var colorTransform: ((Color) -> Color)? = null) {
        fun colorTransform(transformer: (Color) -> Color) = this.apply {
            this.colorTransform = transformer
        }

        /**
         * Without a transform the outline keeps its original colours.
         */
        fun build(): OutlinerEffect {
            val transform = this.colorTransform ?: { color: Color -> color }
            return OutlinerEffect(transform)
        }
    }
}
