/*
 * Holds a BufferedImage built from the given Image and lets ImageEffect instances rewrite its
 * pixels in place, one after another; applyEffect returns the processor so calls chain, and both
 * getters return that same buffer.
 */
package wyvern.clientlib.image

import java.awt.Image
import java.awt.image.BufferedImage

import wyvern.clientlib.image.effects.ImageEffect

class ImageProcessor(
    image: Image
) {
    companion object {
        /**
         * A BufferedImage input is returned as is, so effects change the caller's own image; any
         * other Image is drawn into a new ARGB buffer of the same size.
         */
        private fun getImageBuffer(image: Image): BufferedImage {
            if (image is BufferedImage) {
                return image
            }

            val bImage = BufferedImage(
                image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB
            )

            val pencil = bImage.createGraphics()
            pencil.drawImage(image, 0, 0, null)
            pencil.dispose()

            return bImage
        }
    }

    private val bufferedImage: BufferedImage = getImageBuffer(image)

    fun applyEffect(effect: ImageEffect): ImageProcessor {
        effect.applyOn(this.bufferedImage)
        return this
    }

    fun getOutputImage() = this.bufferedImage as Image

    fun getOutputBuffer() = this.bufferedImage
}
