/*
 * Shows a modal, undecorated dialog that edits one map's name, start location, outdoor flag and
 * light level, and sends the result as a single "#map setProps" client command through the game
 * window. The property initializers seed the controls from the MapProperties, and the init block
 * then builds the layout group by group and shows the dialog. Map path and dimensions are shown as
 * plain labels only. Only the "Set Props" button sends anything; "Cancel" just closes the dialog.
 */
package wyvern.client.builder

import java.awt.Color
import java.awt.event.ItemEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.text.AbstractDocument

import wyvern.client.GameWindow
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.client.util.WyvernUISpinner
import wyvern.client.util.plusAssign
import wyvern.rpc.client.MapProperties

/**
 * A dialog for editing map properties
 */
class MapPropsEditor constructor(val gameWin: GameWindow, val props: MapProperties) : EscapeDialog(gameWin, "Map Properties", true) {

    /**
     * The field is made fully transparent so the image content pane shows behind it.
     */
    private val mapName: JTextField = JTextField(30).apply {
        toolTipText = "Player-visible map name"
        isOpaque = false
        background = Color(0, 0, 0, 0)
        text = props.name
    }

    /**
     * The range and starting value are set later in initSpinners, once the dialog is being built.
     */
    private val startXChooser = WyvernUISpinner()
    private val startYChooser = WyvernUISpinner()
    private val outdoors = JCheckBox().apply {
        isSelected = props.outdoors
    }
    /**
     * The first entry is selected when the box is built; the current map's light level is not read
     * into it.
     */
    private val lightLevel = JComboBox(LIGHT_LEVELS)


    companion object {
        private const val SPACING = 20
        private const val X_SPACING = 8

        // The order matters: updateMapProps turns the chosen index into a number that counts
        // backwards through this array.
        private val LIGHT_LEVELS = arrayOf(
                "Daylight",
                "Shaded",
                "Dim",
                "Dusk",
                "Gloom",
                "Twilight",
                "Darkness"
        )

    }

    /**
     * These fields are declared above this block, so Kotlin has already created them when initUI
     * runs here.
     */
    init {
        isUndecorated = true
        val imagePane = SwingUtils.ImageContentPane()
        contentPane = imagePane
        imagePane.layout = BoxLayout(imagePane, BoxLayout.Y_AXIS)
        imagePane.border = BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING)

        initUI(imagePane)
        SwingUtils.roundCorners(this)
        // The dialog is modal, so the constructor does not return until the dialog is hidden.
        showDialog()
    }

    private fun initUI(root: JPanel) {
        SwingUtils.addTitle(root, "Map Properties")
        addMapPathGroup(root)
        addMapNameGroup(root)
        addLightingGroup(root)
        addStartLocGroup(root)
        addDimensionsGroup(root)
        // The map-name filter is installed after the field is already filled from props.name, so
        // that starting text was not filtered.
        addFilters()
        addButtons(root)
    }

    private fun addMapPathGroup(root: JPanel) {
        val top = SwingUtils.Flow()
        top += SwingUtils.makeLabel("Map properties for ${props.path}")
        root += top
        root += Box.createVerticalStrut(SPACING)
    }

    private fun addMapNameGroup(root: JPanel) {
        val nameBox = SwingUtils.XBox()
        nameBox += SwingUtils.makeLabel("Map name:")
        val flow = SwingUtils.Flow()
        flow += mapName
        nameBox += flow
        root += nameBox
    }

    private fun addLightingGroup(root: JPanel) {
        root += SwingUtils.YBox().apply {
            strut(SPACING)
            this += SwingUtils.XBox().apply {
                glue()
                this += SwingUtils.makeLabel("Map is outdoors:")
                glue()
                this += outdoors
                glue()
            }
            strut(SPACING)
            this += SwingUtils.XBox().apply {
                glue()
                this += SwingUtils.makeLabel("Light level:")
                strut(X_SPACING)
                this += lightLevel
                glue()
            }
            strut(SPACING)
        }
        // Light level only applies to indoor maps
        lightLevel.isEnabled = !outdoors.isSelected
        outdoors.addItemListener {
            // The controls are enabled only while the box is unchecked.
            lightLevel.isEnabled = it.stateChange == ItemEvent.DESELECTED
        }
    }

    private fun addStartLocGroup(root: JPanel) {
        initSpinners()
        val locBox = SwingUtils.XBox()
        locBox.glue()
        locBox += SwingUtils.makeLabel("Start X:")
        locBox.strut(X_SPACING)
        locBox += startXChooser

        locBox.glue()
        locBox += SwingUtils.makeLabel("Start Y:")
        locBox.strut(X_SPACING)
        locBox += startYChooser
        locBox.glue()
        root += locBox
        root += Box.createVerticalStrut(SPACING)
    }

    private fun addDimensionsGroup(root: JPanel) {
        val dbox = SwingUtils.XBox()
        dbox.glue()
        dbox += SwingUtils.makeLabel("Map dimensions: ${props.mapWidth} x ${props.mapHeight}")
        dbox.glue()
        root += dbox
        root += Box.createVerticalStrut(SPACING)
    }

    private fun showDialog() {
        // pack() runs first so the dialog has its real size before it is centred on the game
        // window.
        pack()
        setLocationRelativeTo(gameWin)
        isVisible = true
    }

    private fun initSpinners() {
        handleEscape(startXChooser)
        handleEscape(startYChooser)
        val xModel = startXChooser.model as SpinnerNumberModel
        xModel.minimum = 0
        // Both bounds are inclusive, so the start X can go from 0 up to and including mapWidth.
        xModel.maximum = props.mapWidth
        xModel.value = props.startX

        val yModel = startYChooser.model as SpinnerNumberModel
        yModel.minimum = 0
        yModel.maximum = props.mapHeight
        yModel.value = props.startY
    }

    private fun addButtons(root: JPanel) {
        val setPropsButton = WyvernUIButton("Set Props").apply {
            addActionListener {
                updateMapProps()
                closeDialog()
            }
        }
        val buttonBox = SwingUtils.XBox()
        buttonBox.glue()
        buttonBox += WyvernUIButton("Cancel").apply {
            addActionListener {
                closeDialog()
            }
        }
        buttonBox.glue()
        buttonBox += setPropsButton
        buttonBox.glue()
        root += buttonBox
        // Pressing Enter in the dialog clicks "Set Props".
        rootPane.defaultButton = setPropsButton
    }

    private fun addFilters() {
        (mapName.document as AbstractDocument)
                .documentFilter = CreateMap.MapNameDocumentFilter()
    }

    private fun updateMapProps() {
        val name = mapName.text
        // If the name fails validation, nothing is sent and this method returns early.
        if (!CreateMap.validateName(name))
            return
        val startX = startXChooser.getInt()
        val startY = startYChooser.getInt()
        val mapPath = props.path
        // The right-hand side still reads the checkbox field, because the new local name is not in
        // scope until its initializer ends.
        val outdoors = if (outdoors.isSelected) "outdoor" else "indoor"
        // With 7 entries, "Daylight" (index 0) gives 6 and "Darkness" (index 6) gives 0.
        val light = LIGHT_LEVELS.size - lightLevel.selectedIndex - 1
        // The name is placed last in the command, after the fixed-position numeric and
        // indoor/outdoor fields.
        gameWin.clientCommand("#map setProps $mapPath $startX $startY $outdoors $light $name")
        closeDialog()
    }
}
