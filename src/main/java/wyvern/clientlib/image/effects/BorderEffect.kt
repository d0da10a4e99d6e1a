/*
 * Recolours the border pixels of an image in place: it collects every pixel that
 * ImageEffect.isBorder accepts, then replaces each with colorTransform applied to its colour,
 * alpha included. The Builder falls back to an identity transform when none is set.
 */
package wyvern.clientlib.image.effects

import java.awt.Color
import java.awt.image.BufferedImage

class BorderEffect(
    val colorTransform: (Color) -> Color
) : ImageEffect() {

    override fun applyOn(image: BufferedImage): BufferedImage {
        // Positions are gathered before any write, so a transform that changes alpha cannot alter
        // which later pixels count as border.
        val borderPixels = getBorderPixels(image)

        borderPixels.forEach {
            val color = colorTransform(Color(image.getRGB(it.first, it.second), true))
            image.setRGB(it.first, it.second, color.rgb)
        }

        return image
    }

    private fun getBorderPixels(image: BufferedImage): List<Pair<Int, Int>> {
        val borders = ArrayList<Pair<Int, Int>>()

        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                if (isBorder(image, x, y)) {
                    borders.add(Pair(x, y))
                }
            }
        }

        return borders
    }

    class Builder(var colorTransform: ((Color) -> Color)? = null) {
        fun colorTransform(transformer: (Color) -> Color) = this.apply {
            this.colorTransform = transformer
        }

        fun build(): BorderEffect {
            val transform = this.colorTransform ?: { color: Color -> color }
            return BorderEffect(transform)
        }
    }
}
