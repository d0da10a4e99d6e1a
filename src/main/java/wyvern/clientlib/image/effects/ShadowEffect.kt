/*
 * Recolours shadow pixels in place: a scan collects every pixel that is neither fully transparent
 * nor above the translucency threshold and is black or nearly so, then each one is passed through
 * colorTransform. The Builder defaults to leaving colours unchanged.
 */
package wyvern.clientlib.image.effects

import java.awt.Color
import java.awt.image.BufferedImage

class ShadowEffect(
    val colorTransform: (Color) -> Color
) : ImageEffect() {

    override fun applyOn(image: BufferedImage): BufferedImage {
        val shadowPixels = getShadowPixels(image)

        shadowPixels.forEach {
            val color = colorTransform(Color(image.getRGB(it.first, it.second), true))
            image.setRGB(it.first, it.second, color.rgb)
        }
        return image
    }

    private fun getShadowPixels(image: BufferedImage): List<Pair<Int, Int>> {
        val shadowPixels = ArrayList<Pair<Int, Int>>()

        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val color = image.getRGB(x, y)
                if (isShadow(color)) {
                    shadowPixels.add(Pair(x, y))
                }
            }
        }

        return shadowPixels
    }

    /**
     * Alpha must lie between 1 and 128, red and blue may be 0 or 1 and green must be exactly 0;
     * e.g. 0x40010001 qualifies, 0x40000100 does not, nor does 0xFF000000 since it is opaque.
     */
    private fun isShadow(color: Int) = when {
        isTransparent(color) || !isTranslucent(color) -> false
        else -> getRed(color) <= 1 &&
                getGreen(color) == 0 &&
                getBlue(color) <= 1
    }

    class Builder(var colorTransform: ((Color) -> Color)? = null) {
        fun colorTransform(transformer: (Color) -> Color) = this.apply {
            this.colorTransform = transformer
        }

        fun build(): ShadowEffect {
            val transform = this.colorTransform ?: { color: Color -> color }
            return ShadowEffect(transform)
        }
    }
}
