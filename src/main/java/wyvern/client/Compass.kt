package wyvern.client

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlin.system.exitProcess

import wyvern.rpc.client.MissionState

/** Handles the compass rendering and mission status update.  */
class Compass(
        /** The gameWindow window component that this compass is part of.  */
        val gameWindow: GameWindow) : JPanel(true) {
    /**
     * Holds the negated degrees from setDirection. The rotate helpers read it, so setDirection
     * must run first.
     */
    private var angle = 0.0
    /**
     * Fixed square size in pixels. Preferred, minimum and maximum sizes are all set to it.
     */
    private val size = 72

    // Angle -degrees, at last compass update.
    private var compassAngle = 0.0
    /**
     * The last successfully applied state. It stays unchanged if sendMission throws.
     */
    private var compassMission = MissionState.UNKNOWN

    // Compass images
    private val compassBase: BufferedImage
    private val compassBaseDot: BufferedImage
    private val compassNeedle: BufferedImage
    private val compassPin: BufferedImage
    private val compassSword: BufferedImage
    private val compassTalk: BufferedImage
    private val compassEye: BufferedImage
    private val compassQuestion: BufferedImage

    /** The current image representing the compass base.  */
    private var currentBackground: BufferedImage

    /** The current image representing the compass needle.  */
    private var currentNeedle: BufferedImage

    /**
     * A missing image ends the process through loadOrDie, so these must all exist.
     */
    init {
        compassBase = loadOrDie("compass/compass_base")
        compassBaseDot = loadOrDie("compass/compass_base_dot")
        compassNeedle = loadOrDie("compass/compass")
        compassPin = loadOrDie("compass/compass_pin")
        compassSword = loadOrDie("compass/compass_sword")
        compassTalk = loadOrDie("compass/compass_figure")
        compassEye = loadOrDie("compass/compass_seek")
        compassQuestion = loadOrDie("compass/compass_qmark")
        currentBackground = compassBase
        currentNeedle = compassNeedle
        preferredSize = Dimension(size, size)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isOpaque = false
        // Stays hidden until sendMission gets a state other than DISABLED.
        isVisible = false
        toolTipText = "Compass - points towards your next destination"
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Forward clicks on the compass to the map display
                val mapDisplay = gameWindow.mapDisplay ?: return
                // Converts the click into the map display's coordinates, so the map handles it as
                // a click on itself.
                mapDisplay.dispatchEvent(SwingUtilities.convertMouseEvent(e.component, e, mapDisplay))
            }
        })
    }

    /**
     * Update the compass with a position and state based on a broadcast.
     * @param newAngle
     * @param state
     */
    fun sendMission(newAngle: Short, state: MissionState) {
        try {
            // Set the angle before choosing images, because rotateBase and rotateNeedle read it.
            setDirection(newAngle)
            when (state) {
                MissionState.DISABLED -> {
                    //don't show a compass
                    hideCompass()
                }
                MissionState.UNKNOWN -> {
                    rotateNone(compassQuestion)
                }
                MissionState.ARRIVED -> {
                    rotateNone(compassPin)
                }
                MissionState.ATTACK -> {
                    rotateNeedle(compassSword)
                }
                MissionState.OFFSCREEN -> {
                    rotateNeedle(compassNeedle)
                }
                MissionState.TALK -> {
                    // TALK keeps the figure upright and turns the dotted base ring instead.
                    rotateBase(compassTalk)
                }
                MissionState.VICINITY -> {
                    rotateNone(compassEye)
                }
                MissionState.VISIBLE -> {
                    rotateNeedle(compassNeedle)
                }
                else -> {
                    rotateNeedle(compassNeedle)
                }
            }
            // Reached only when nothing above threw.
            compassAngle = angle
            compassMission = state
        } catch (t: Throwable) {
            // If compass drawing fails, don't lose the client!
        }
    }

    /**
     * Paint the compass - use the suppled images.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Both layers use the same 4 pixel upward offset so they stay aligned.
        g.drawImage(currentBackground, 0, -4, this)
        g.drawImage(currentNeedle, 0, -4, this)
    }

    /** Hide the compass.  */
    private fun hideCompass() {
        isVisible = false
    }

    fun showCompass() {
        isVisible = true
    }

    /** Rotate the image surrounding the base (Only) - show the supplied needle.  */
    private fun rotateBase(needle: BufferedImage) {
        setBaseImage(rotate(compassBaseDot, angle))
        setNeedleImage(needle)
        showCompass()
    }

    /** Rotate the needle (Only) - show the plain base.  */
    private fun rotateNeedle(needle: BufferedImage) {
        // The base is never rotated here. Only the needle turns.
        setBaseImage(compassBase)
        setNeedleImage(rotate(needle, angle))
        showCompass()
    }

    /** Don't rotate anything, use the supplied image and show.  */
    private fun rotateNone(needle: BufferedImage) {
        setBaseImage(compassBase)
        setNeedleImage(needle)
        showCompass()
    }

    /** Set the compass base image and repaint.  */
    private fun setBaseImage(base: BufferedImage) {
        currentBackground = base
        repaint()
    }

    /** Set the compass needle image and repaint.  */
    private fun setNeedleImage(needle: BufferedImage) {
        currentNeedle = needle
        repaint()
    }

    /**
     * Set the angle the needle points, falling back to 90 degrees when the angle is out of range.
     * @param newAngle
     */
    private fun setDirection(newAngle: Short) {
        var degrees = newAngle
        // Accepts 0 to 360 inclusive. For example, -5 or 400 becomes 90.
        if (degrees < 0 || degrees > 360) degrees = 90
        // Graphics2D rotation is clockwise for positive angles in screen space, so negating makes
        // the picture turn counter-clockwise as degrees grow. For example, 90 gives -90.0, a
        // quarter turn counter-clockwise.
        angle = -degrees.toDouble()
    }

    /**
     * Replace an image with a rotated version, enlarged to fit the rotation.
     * @param img
     * @param angle
     * @return
     */
    fun rotateImageByDegrees(img: BufferedImage, angle: Double): BufferedImage {
        val rads = Math.toRadians(angle)
        val sin = Math.abs(Math.sin(rads))
        val cos = Math.abs(Math.cos(rads))
        val w = img.width
        val h = img.height
        // The output is enlarged to fit the rotated bounds. For example, a 72x72 image at 45
        // degrees gives floor(72*0.7071*2) = 101 pixels per side.
        val newWidth = Math.floor(w * cos + h * sin).toInt()
        val newHeight = Math.floor(h * cos + w * sin).toInt()
        val rotated = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB)
        val g2d = rotated.createGraphics()
        val at = AffineTransform()
        // Centres the original in the larger canvas before rotating about its own centre.
        at.translate((newWidth - w) / 2.0, (newHeight - h) / 2.0)
        val x = w / 2
        val y = h / 2
        at.rotate(rads, x.toDouble(), y.toDouble())
        g2d.transform = at
        g2d.drawImage(img, 0, 0, this)
        g2d.dispose()
        return rotated
    }

    /**
     * Return a re-created image with the rotation provided.
     * @param img The BufferedImage to rotate
     * @param angle The angle to which to rotate the image
     * @return A new BufferedImage that is the rotated version of the image passed in
     */
    fun rotate(img: BufferedImage, angle: Double): BufferedImage {
        val w = img.width
        val h = img.height
        // Keeps the original size, so corners that turn outside the bounds are cut off.
        val rotated = BufferedImage(w, h, img.type)
        val g = rotated.createGraphics()
        g.rotate(Math.toRadians(angle), w / 2.0, h / 2.0)
        g.drawImage(img, null, 0, 0)
        g.dispose()
        return rotated
    }

    /** Load an image, or quit the application if it cannot be found.  */
    fun loadOrDie(image: String): BufferedImage {
        // Load an image.
        try {
            // A null from loadImage throws at the !! and ends up in the exit path below.
            return ImageEffects.toBufferedImage(ImageLoader.loadImage(image)!!)
        } catch (x: Exception) {
            x.printStackTrace()
            // exitProcess never returns, so no value is needed after the catch.
            exitProcess(1) // If we got here, all was lost anyway.
        }
    }
}
