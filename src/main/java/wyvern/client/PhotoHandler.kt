/*
 * Delivers picture bytes either to the server output pane or, for the camera roll view, to a file
 * the user picks. The save path decodes the bytes, redraws them onto an RGB image and writes it as
 * PNG. Each outcome is reported as a game window message.
 */
package wyvern.client

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File

import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import org.apache.commons.io.FilenameUtils

import wyvern.rpc.client.ImageAlign
import wyvern.rpc.client.ImageFormat
import wyvern.rpc.client.OutputView
import wyvern.rpc.client.TextStyle

class PhotoHandler(val gameWin: GameWindow) {

    fun sendPicture(data: ByteArray, text: String, format: ImageFormat, align: ImageAlign, view: OutputView) {
        // Send or save a picture
        if (view == OutputView.CAMERA_ROLL) {
            saveToPhotos(data, text, format)
            return
        }
        // serverOutput must be set by this point, or the non-null assertion throws.
        gameWin.serverOutput!!.sendPicture(data, text, format, align)
    }

    private fun saveToPhotos(data: ByteArray, text: String, format: ImageFormat) {
        // With JPEG_SUPPORT false, the suggested file name ends in png.
        val extension = if (JPEG_SUPPORT) "jpg" else "png"

        // Show Save dialog
        val chooser = JFileChooser().apply {
            dialogTitle = "Save Picture"
            selectedFile = File("$text.$extension")
            fileFilter = FileNameExtensionFilter("PNG Files", "png")
        }
        val result = chooser.showSaveDialog(gameWin)
        if (result != JFileChooser.APPROVE_OPTION) {
            gameWin.message("Operation cancelled.")
            return
        }
        try {
            // Exceptions thrown while writing are caught here and shown as a warning.
            saveToDisk(data, chooser.selectedFile, extension)
        } catch (x: Exception) {
            gameWin.message("Unable to save picture: $x", TextStyle.TEXT_WARNING)
        }
    }

    /**
     * If the bytes cannot be decoded, readImage has already reported it and nothing is written.
     */
    private fun saveToDisk(data: ByteArray, path: File, extension: String) = readImage(data)?.let {
        // Do an old-fashioned write
        val pathSansExtension = FilenameUtils.removeExtension(path.absolutePath)
        val userExt = FilenameUtils.getExtension(path.absolutePath) ?: extension
        val realExt = "png"

        // Always write with the real extension.
        val outPath = File("$pathSansExtension.$realExt")
        // ImageIO.write returns false when no writer handles the format.
        val result = ImageIO.write(ImageEffects.toBufferedImage(it), realExt, outPath)
        if (result) gameWin.message("Picture saved to $outPath.")
        else gameWin.message("Unable to save the picture.")
    }

    private fun readImage(data: ByteArray): BufferedImage? {
        // ImageIO.read returns null when no installed reader recognizes the bytes.
        val img = ImageIO.read(ByteArrayInputStream(data))
        if (img == null) {
            gameWin.message("Error processing photo!", TextStyle.TEXT_WARNING)
            return null
        }
        // Redraw onto a plain RGB image
        val copy = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        val g2d = copy.createGraphics()
        val result = g2d.drawImage(img, 0, 0, null)
        g2d.dispose()
        return if (result) copy else null
    }

    companion object {
        const val JPEG_SUPPORT = false // No JPEG support
    }
}
