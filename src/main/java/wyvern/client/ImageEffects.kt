package wyvern.client

import java.awt.Color
import java.awt.Image
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.awt.image.FilteredImageSource
import java.awt.image.RescaleOp

import javax.swing.GrayFilter

import wyvern.clientlib.image.effects.BorderEffect
import wyvern.clientlib.image.effects.OutlinerEffect
import wyvern.rpc.client.ObjectEffect

/**
 * ImageEffects applies game-state effects to images and caches
 * the results per effect and tile.
 */
object ImageEffects {
  /**
   * Loaded once when the object first initializes. If the image is missing, initialization fails.
   */
  private val glowImage = ImageLoader.loadImage("glow.png")!!

  /**
   * For each type of special image effect fx, we maintain a map Integer -> Image
   * which caches computed results.
   */
  private val cacheByEffect: Map<ObjectEffect, MutableMap<Int, TiledImage>> = mapOf(
          ObjectEffect.PETRIFICATION to mutableMapOf(),
          ObjectEffect.DETECT_OBJECT to mutableMapOf(),
          ObjectEffect.BOSS_MONSTER to mutableMapOf(),
          ObjectEffect.DESTINATION to mutableMapOf(),
          ObjectEffect.OUTLINE to mutableMapOf(),
          ObjectEffect.OUTLINED_BOSS to mutableMapOf()
  )

  /**
   * Clean out all of the caches.
   */
  fun clearCaches() {
    cacheByEffect[ObjectEffect.PETRIFICATION]?.clear()
    cacheByEffect[ObjectEffect.DETECT_OBJECT]?.clear()
    cacheByEffect[ObjectEffect.BOSS_MONSTER]?.clear()
    cacheByEffect[ObjectEffect.DESTINATION]?.clear()
    cacheByEffect[ObjectEffect.OUTLINE]?.clear()
    cacheByEffect[ObjectEffect.OUTLINED_BOSS]?.clear()
  }

  /**
   * Given an image and tile number, renders the image according to the
   * specified effect, caching the result per tile.
   */
  fun renderImage(image: Image, tile: Int, effect: ObjectEffect): TiledImage {
    return try {
      // Tile -1 always gets the placeholder and skips the cache.
      if (tile == -1)
        ImageCache.unknownImage()
      else {
        val cache = cacheByEffect[effect] ?: return TiledImage(image)
        var renderedImage = cache.get(tile)
        if (renderedImage == null) {
          var newImage = when(effect) {
            ObjectEffect.BOSS_MONSTER      -> renderBoss(image)
            ObjectEffect.DETECT_OBJECT     -> renderDetect(image)
            ObjectEffect.PETRIFICATION     -> renderPetrification(image)
            ObjectEffect.DESTINATION       -> renderDestination(image)
            ObjectEffect.OUTLINE                 -> renderSelect(image)
            ObjectEffect.OUTLINED_BOSS          -> renderOutlinedBoss(image)
            else                           -> image
          }
          renderedImage = TiledImage(newImage)
          // Keyed by tile alone, so a later call with the same tile returns this result even for a
          // different image, until clearCaches runs.
          cache.put(tile, renderedImage)
        }
        renderedImage
      }
    } catch (e: Throwable) {
      // Failures are not cached, so the same tile is tried again on the next call.
      ImageCache.unknownImage()
    }
  }

  /**
   * Render a Boss Monster.
   */
  private fun renderBoss(image: Image): Image {
    // Rescaling a copy leaves the source image unchanged.
    val darker = toBufferedImage(image)
    // Each color channel becomes value * 0.5 + 1, so 200 becomes 101.
    RescaleOp(0.5f, 1.0f, null).filter(darker,darker)
    return darker
  }

  private fun renderOutlinedBoss(image: Image): Image {
    return renderSelect(renderBoss(image))
  }

  /**
   * Outlines the image in yellow.
   */
  private fun renderDetect(image: Image): Image {
    val outlineColor = Color(255, 216, 0)
    return OutlinerEffect { outlineColor }.applyOn(toBufferedImage(image))
  }

  private fun renderSelect(image: Image): Image {
    val outlineColor = Color(255, 216, 0)
    return BorderEffect { outlineColor }.applyOn(toBufferedImage(image))
  }


  /**
   * Renders the image in grayscale.
   */
  private fun renderPetrification(image: Image): Image {
    // Brightened grayscale at 25 percent gray.
    val filter = GrayFilter(true, 25)
    val prod = FilteredImageSource(image.source, filter)
    return Toolkit.getDefaultToolkit().createImage(prod)
  }

  /**
   * Outlines an image and draws the glow image centered over it.
   */
  private fun renderDestination(src: Image): Image {
    // If the outline fails, the plain source is used and the glow is still attempted.
    val select = try {
      renderSelect(src)
    } catch (t: Throwable) {
      src
    }
    return try {
      // An unloaded image reports -1 here. The buffer creation then throws, and the outline alone
      // is returned.
      val w = src.getWidth(null)
      val h = src.getHeight(null)
      val out = toBufferedImage(select)
      val (glowW, glowH) = computeGlow(w, h)
      val graphics = out.graphics
      // Centered. A 40x32 image gets a 32x32 glow drawn at (4, 0).
      graphics.drawImage(glowImage, (w - glowW) / 2, (h - glowH) / 2, glowW, glowH, null)
      graphics.dispose()
      out
    } catch (t: Throwable) {
      select
    }
  }

  /**
   * Given a w,h, compute a glow size w1,h1.
   * @return Pair(w1,h1)
   */
  private fun computeGlow(w: Int, h: Int): Pair<Int, Int> {
    // A square as large as the shorter side.
    return if (w == h) {
      Pair(w, h)
    } else if (w < h)
      Pair(w, w)
    else
      Pair(h, h)
  }

  fun toBufferedImage(img: Image): BufferedImage {
    // ARGB keeps transparency for the effects that draw over it.
    val bImage = BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
    val bGr = bImage.createGraphics()
    bGr.drawImage(img, 0, 0, null)
    bGr.dispose()
    return bImage
  }

}//ImageEffects
