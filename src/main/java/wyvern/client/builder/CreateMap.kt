/*
 * Shows an undecorated Swing dialog that collects a map name, a file path and a width and height,
 * then sends a "#map create" command through the builder. The constructor builds the panel,
 * installs character filters on both text fields, sizes and centres the window, and makes it
 * visible. Pressing Create (or Enter) validates the name and then the path; either check throws on
 * bad input, and only if both pass is the command sent and the dialog closed.
 */
package wyvern.client.builder

import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.text.AbstractDocument
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.client.util.WyvernUISpinner
import wyvern.common.util.CustomCharacterFilter

/**
 * The builder supplies the parent window used for positioning, and its clientCommand receives the
 * finished create command.
 */
class CreateMap(
    val builder: BuilderDialog) : EscapeDialog(builder.gameWindow, false) {

    private val mapName: JTextField
    private val mapPath: JTextField

    init {
        mapName = JTextField(FIELD_COLUMNS).apply {
            this.toolTipText = "Player-visible map name"
            isOpaque = false
            // A fully transparent background with isOpaque off lets the image content pane show
            // through behind the text.
            background = Color(0, 0, 0, 0)
        }

        mapPath = JTextField(FIELD_COLUMNS).apply {
            this.toolTipText = "Map file path (alphanumeric, no spaces)"
            isOpaque = false
            background = Color(0, 0, 0, 0)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so these spinners exist
     * before the second init block calls addUI and initSpinners.
     */
    private val widthChooser = WyvernUISpinner()
    private val heightChooser = WyvernUISpinner()

    init {
        isUndecorated = true

        val root = SwingUtils.ImageContentPane().apply {
            // Installing the image pane as contentPane before adding children means everything
            // from addUI is drawn on that pane.
            this@CreateMap.contentPane = this
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(5, 10, 5, 10)
        }
        addUI(root)

        addFilters()
        SwingUtils.roundCorners(this)
        // pack must come before setLocationRelativeTo so that centring uses the dialog's final
        // size.
        pack()
        setLocationRelativeTo(builder.gameWindow)
        // The dialog opens as soon as it is constructed, so callers only need to create an
        // instance.
        isVisible = true
    }

    private fun addUI(pane: JPanel) {
        SwingUtils.addTitle(pane, "Create New Map")
        pane.add(Box.createVerticalGlue())
        addField(pane, "Map Name:", mapName, "User-visible name such as 'My Dungeon'")
        pane.add(Box.createVerticalGlue())
        addField(pane, "Map Path:", mapPath, "File path such as mydungeon, no spaces")
        addSizeControls(pane)

        pane.add(Box.createVerticalStrut(10))

        addButtons(pane)
    }

    private fun addField(pane: JPanel, label: String, field: JTextField, tip: String) {
        val holder = SwingUtils.XBox().apply {
            add(SwingUtils.makeLabel(label).apply {
                this.toolTipText = tip
            })
            add(SwingUtils.Flow().apply {
                add(field)
            })
        }
        pane.add(holder)

    }

    private fun addSizeControls(pane: JPanel) {
        addSizeControl(pane, "Map width:", widthChooser)
        addSizeControl(pane, "Map height:", heightChooser)
        initSpinners()
    }

    private fun addSizeControl(pane: JPanel, title: String, spinner: WyvernUISpinner) {
        pane.add(SwingUtils.XBox().apply {
            glue()
            add(SwingUtils.makeLabel(title))
            glue()
            add(spinner)
            glue()
        })
    }

    private fun initSpinners() {
        handleEscape(widthChooser)
        handleEscape(heightChooser)

        (widthChooser.model as SpinnerNumberModel).apply {
            this.minimum = MIN_WIDTH
            this.maximum = MAX_WIDTH
            this.value = DEFAULT_WIDTH
        }
        (heightChooser.model as SpinnerNumberModel).apply {
            this.minimum = MIN_HEIGHT
            this.maximum = MAX_HEIGHT
            this.value = DEFAULT_HEIGHT
        }
    }

    private fun addButtons(pane: JPanel) {
        val cancel = WyvernUIButton("Cancel").apply {
            addActionListener {
                closeDialog()
            }
        }

        val create = WyvernUIButton("Create").apply {
            addActionListener {
                createMap()
                closeDialog()
            }
        }

        val holder = SwingUtils.XBox().apply {
            glue()
            add(cancel)
            glue()
            add(create)
            glue()
        }

        pane.add(holder)

        // Making Create the default button lets Enter submit the form from any field.
        rootPane.defaultButton = create
    }

    private fun createMap() {
        val name = mapName.text
        val path = mapPath.text

        // The path is checked only if the name passes. A thrown IllegalStateException leaves this
        // method and the Create listener, so closeDialog in the listener is not reached.
        if (!validateName(name) || !validatePath(path)) {
            return
        }

        val w = widthChooser.int
        val h = heightChooser.int
        // For path "mydungeon", size 15x12 and name "My Dungeon", this sends "#map create
        // mydungeon 15 12 terrain/brick3 My Dungeon"; the name goes last because it may contain
        // spaces.
        builder.clientCommand("#map create $path $w $h $DEFAULT_TERRAIN $name")
        closeDialog()
    }

    /**
     * Throws IllegalStateException for a blank path or for any path containing '/'.
     */
    private fun validatePath(path: String): Boolean {
        if (path.isBlank()) {
            throw IllegalStateException("Invalid map path")
        }
        if (path.contains("/")) {
            throw IllegalStateException("'/' not yet supported in paths.  Bug Marlowe!")
        }
        return true
    }

    /**
     * The casts rely on JTextField's default document being an AbstractDocument, which is what
     * allows a DocumentFilter to be set.
     */
    private fun addFilters() {
        (mapPath.document as AbstractDocument).documentFilter = MapPathDocumentFilter()
        (mapName.document as AbstractDocument).documentFilter = MapNameDocumentFilter()
    }

    /**
     * Name input is limited to letters, digits, underscore, space and apostrophe.
     */
    class MapNameDocumentFilter : CustomCharacterFilter() {
        override fun isValidChar(c: Char): Boolean {
            return Character.isLetterOrDigit(c) ||
                    c == '_' ||
                    c == ' ' ||
                    c == '\''
        }
    }

    /**
     * Path input is limited to letters, digits, underscore and '/'.
     */
    class MapPathDocumentFilter : CustomCharacterFilter() {
        override fun isValidChar(c: Char): Boolean {
            return Character.isLetterOrDigit(c) || c == '_' || c == '/'
        }
    }

    companion object {
        private const val MAX_NAME_LENGTH = 80
        const val DEFAULT_WIDTH = 15
        const val DEFAULT_HEIGHT = 12
        const val MAX_WIDTH = 35
        const val MAX_HEIGHT = 35
        const val MIN_WIDTH = 3
        const val MIN_HEIGHT = 3
        /**
         * Every new map is created with this fixed terrain argument.
         */
        const val DEFAULT_TERRAIN = "terrain/brick3"

        const val FIELD_COLUMNS = 30

        /**
         * A null or blank name throws, and so does a name longer than 80 characters; a name of
         * exactly 80 characters passes.
         */
        internal fun validateName(name: String?): Boolean {
            if (name == null || name.isBlank()) {
                throw IllegalStateException("Invalid map name")
            }
            if (name.length > MAX_NAME_LENGTH) {
                throw IllegalStateException("Name must be less than 80 chars")
            }
            return true
        }
    }
}
