/*
 * Builds a modal, undecorated dialog for growing a map. Two spinners pick the new width and
 * height: each is bounded below by the current size and above by CreateMap's limits. Every spinner
 * change refreshes whether the Resize button is enabled, updates the gold cost label and rebuilds
 * the ResizeWidget grid. That widget shows the old map inside the new grid and lets the user drag
 * it to place the old tiles. Pressing Resize sends one "#map resize" client command with the map
 * name, the new size and the widget's tile offsets, then closes the dialog.
 */
package wyvern.client.builder

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SpinnerNumberModel
import wyvern.client.Client
import wyvern.client.GameWindow
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils.ImageContentPane
import wyvern.client.util.SwingUtils.XBox
import wyvern.client.util.SwingUtils.addTitle
import wyvern.client.util.SwingUtils.makeLabel
import wyvern.client.util.SwingUtils.roundCorners
import wyvern.client.util.WyvernUIButton
import wyvern.client.util.WyvernUISpinner
import wyvern.rpc.client.ResizeMapInfo

class ResizeMapDialog(val gameWin: GameWindow, val info: ResizeMapInfo) :
    EscapeDialog(gameWin, true) {

    private val widthSpinner = WyvernUISpinner().apply {
        foreground = GameWindow.textColor
        background = Client.DARK_RED
        isOpaque = false
    }

    private val heightSpinner = WyvernUISpinner()
    private val costLabel = makeLabel("0 gp")
    /**
     * Starts disabled because the spinners start at the current size, so there is nothing to
     * resize yet; handleSizeChange enables it.
     */
    private val resizeButton = WyvernUIButton("Resize").apply { isEnabled = false }

    private val currentWidth = info.width
    private val currentHeight = info.height
    /**
     * Created while fields initialise; it gets its real grid sizes later, from initWidget.
     */
    private val resizer = ResizeWidget(this)

    init {
        isUndecorated = true
        
        val pane = ImageContentPane().apply {
            contentPane = this
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING)
        }

        initUI(pane)
        showDialog()
    }

    private fun initUI(pane: JPanel) {
        addTitle(pane, "Increase Map Size")
        pane.add(Box.createVerticalStrut(8))
        // Spinners must be set up before addWidget, because initWidget reads their values to size
        // the grid.
        initSpinners()
        addCurrentSizeGroup(pane)
        addSizeControls(pane)
        addCostGroup(pane)
        addWidget(pane)
        addButtons(pane)
    }

    private fun addCurrentSizeGroup(pane: JPanel) {
        pane.add(XBox().apply {
            glue()
            add(makeLabel("Current width:"))
            strut(X_SPACING)
            add(makeLabel("${info.width}"))
            strut(20)
            add(makeLabel("Current height:"))
            strut(X_SPACING)
            add(makeLabel("${info.height}"))
            glue()
        })
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addSizeControls(pane: JPanel) {
        addSizeControl(pane, "New width:", widthSpinner)
        pane.add(Box.createVerticalStrut(SPACING))
        addSizeControl(pane, "New height:", heightSpinner)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addSizeControl(pane: JPanel, label: String, spinner: WyvernUISpinner) {
        pane.add(XBox().apply {
            glue()
            add(makeLabel(label))
            strut(X_SPACING)
            add(spinner)
            glue()
        })
    }

    private fun addCostGroup(pane: JPanel) {
        pane.add(XBox().apply {
            glue()
            add(makeLabel("Cost:"))
            strut(X_SPACING)
            add(costLabel)
            glue()
        })
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addWidget(pane: JPanel) {
        initWidget()
        pane.add(resizer)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addButtons(pane: JPanel) {
        resizeButton.addActionListener {
            updateSize()
            closeDialog()
        }
        addOKCancelButtons(pane, resizeButton)
        // Pressing Enter in the dialog triggers Resize, but only while the button is enabled.
        rootPane.defaultButton = resizeButton
    }

    private fun initSpinners() {
        handleEscape(widthSpinner)
        handleEscape(heightSpinner)

        (widthSpinner.model as SpinnerNumberModel).apply {
            // The minimum is the current width, so the map can only keep its size or grow.
            setMinimum(info.width)
            setMaximum(CreateMap.MAX_WIDTH)
            setValue(info.width)
        }

        (heightSpinner.model as SpinnerNumberModel).apply {
            setMinimum(info.height)
            setMaximum(CreateMap.MAX_HEIGHT)
            setValue(info.height)
        }

        // Listeners are attached after the start values are set, so setting those values calls no
        // handleSizeChange.
        widthSpinner.addChangeListener { handleSizeChange() }
        heightSpinner.addChangeListener { handleSizeChange() }
    }

    private fun handleSizeChange() {
        // Since the spinner minimums equal the current size, any dimension that differs is a
        // larger one.
        resizeButton.isEnabled = (newWidth() != currentWidth || newHeight() != currentHeight)
        updateCost()
        updateGrid()
    }

    private fun updateCost() {
        // The cost is the difference in tile count times the per-tile terrain cost. For example,
        // going from 15x12 to 16x13 at 5 gp per tile costs (208 - 180) * 5 = 140 gp.
        val oldCost = currentWidth * currentHeight * info.terrainCost
        val newCost = newWidth() * newHeight() * info.terrainCost
        val cost = newCost - oldCost
        costLabel.text = "$cost gp"
    }

    private fun newWidth() = (widthSpinner.model as SpinnerNumberModel).value as Int
    private fun newHeight() = (heightSpinner.model as SpinnerNumberModel).value as Int

    private fun updateSize() {
        // Whole-tile position of the old map's top-left corner inside the new grid, as chosen by
        // dragging in the widget.
        val xOffset = resizer.tileOffsetX
        val yOffset = resizer.tileOffsetY
        val newW = newWidth()
        val newH = newHeight()
        val name = info.name

        gameWin.clientCommand("#map resize $name $newW $newH $xOffset $yOffset")
        closeDialog()
    }

    private fun initWidget() {
        setInitialImage()
        updateGrid()
    }

    private fun setInitialImage() {
        // Display the map
        try {
            // Extract a BufferedImage from the map JPEG we got
            val mapJpg = info.mapJpg ?: return
            // Copies the bytes left in mapJpg into an array so ImageIO can read them through a
            // stream.
            val bytes = ByteArray(mapJpg.remaining())
            mapJpg[bytes, 0, bytes.size]
            val img = ImageIO.read(ByteArrayInputStream(bytes))
            // ImageIO.read returns null when no reader recognises the data; then no image is set
            // and the widget draws only an outline of the old map's area.
            if (img != null) {
                resizer.display(img)
            }
        } catch (t: Throwable) {
            // Any decoding failure is printed, and the dialog still opens without the map picture.
            println(t)
        }
    }

    private fun updateGrid() {
        resizer.recompute(currentWidth, currentHeight, newWidth(), newHeight())
    }

    private fun showDialog() {
        roundCorners(this)
        // pack runs before setLocationRelativeTo so the dialog is centred using its final size.
        pack()
        setLocationRelativeTo(gameWin)
        isVisible = true
    }

    companion object {
        private const val SPACING = 20
        private const val X_SPACING = 10
    }
}
