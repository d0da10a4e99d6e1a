/*
 * Reads images either from classpath resources or from the local file cache, returning null on
 * failure instead of throwing. loadImage adds .png unless the name ends in .jpg and makes the path
 * start with a slash, so "ui/icon" becomes "/ui/icon.png".
 */
package wyvern.client

import java.awt.Image
import java.io.File

import javax.imageio.ImageIO

import org.apache.commons.lang3.StringUtils

import wyvern.common.util.FileCache

object ImageLoader {
    fun loadImage(origPath: String): Image? {
        var path = origPath
        if (!path.endsWith(".jpg")) {
            path = StringUtils.appendIfMissing(path, ".png")
        }
        path = StringUtils.prependIfMissing(path, "/")

        return try {
            val stream = javaClass.getResourceAsStream(path)
            if (stream == null) {
                System.err.println("ImageLoader couldn't load resource: $path")
                null
            } else stream.use { ImageIO.read(it) }
        } catch (xc: Exception) {
            xc.printStackTrace()
            null
        }

    }

    @Suppress("UNUSED")
    fun loadImageFromCache(relPath: String): Image? {
        return try {
            ImageIO.read(File(FileCache.cacheDir, canonicalize(relPath)))
        } catch (x: Exception) {
            null //not in cache
        }

    }

    /**
     * Adds .png when the name has no png or jpg ending and puts bare names under art/game, so
     * "sword" becomes "art/game/sword.png".
     */
    private fun canonicalize(origPath: String): String {
        var path = origPath
        if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
            path += ".png"
        }
        if (!path.startsWith("art/") && !path.startsWith("wiz/")) {
            path = "art/game/$path"
        }
        return path
    }
}
