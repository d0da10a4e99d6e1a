/*
 * Holds an Image-receiving function plus an updateMap flag, which defaults to false.
 */
package wyvern.client

import java.awt.Image

data class ImageCallback(val callback: (Image) -> Unit, val updateMap: Boolean = false)
