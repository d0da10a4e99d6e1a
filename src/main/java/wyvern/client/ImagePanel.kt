/*
 * A transparent panel that tiles a background behind its children, using the classic style's
 * image, else its own image if given, else nothing. Children paint afterwards through
 * super.paintComponent.
 */
package wyvern.client

import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Image
import java.awt.LayoutManager

import javax.swing.JPanel

import wyvern.client.util.ImageUtils

open class ImagePanel(
    private val backgroundImage: Image? = null,
    layout: LayoutManager = FlowLayout()
) : JPanel(layout) {

    init {
        this.isOpaque = false
    }

    override fun paintComponent(g: Graphics) {
        if (ClientStyle.isClassic) {
            ImageUtils.tileImage(ClientStyle.classicBgImage, g, visibleRect)
        } else {
            backgroundImage?.let{ ImageUtils.tileImage(it, g, visibleRect) }
        }
        super.paintComponent(g)
    }
}
