/*
 * Builds a panel for choosing the font, style, size and color of each kind of game text, and saves
 * those choices to the client config. Picking a text type loads that type's stored settings into
 * the font, style and size lists and into the sample field. Any later change to those lists
 * redraws the sample and enables Apply. Apply reads the selections back and saves them. It then
 * either has the server output reload its styles or sends a new font to the inventory and ground
 * displays. The font list's names and fonts come from shared companion lists, filled at
 * construction, whose indices must stay aligned.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Insets
import java.awt.event.ActionEvent
import java.util.LinkedList
import java.util.Locale
import java.util.StringTokenizer
import java.util.Vector

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.Config
import wyvern.client.DebugManager
import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.InventoryDisplay
import wyvern.client.ServerOutput
import wyvern.client.util.SimplePubSub
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.TableLayout

/**
 * Lays itself out in three content columns: text types, font names, and style above size. The
 * sample, the buttons and the color chooser sit in the bottom row.
 */
class FontPane : JPanel() {
    /**
     * These widget fields stay null until addUI builds them. updateColors and updateSample check
     * for null, while the later handlers assume the widgets exist.
     */
    private var typeList: JList<*>? = null
    private var fontlist: JList<String>? = null
    private var stylelist: JList<*>? = null
    /**
     * Row i of this list holds font size i + 8, so sizes 8 to 24 occupy rows 0 to 16.
     */
    private var sizelist: JList<*>? = null
    private var sample: JTextField? = null
    private var sampleRoot: JPanel? = null
    private var apply: WyvernUIButton? = null
    private var resetDefault: WyvernUIButton? = null
    private var fontScrollPane: JScrollPane? = null
    private var styleScrollPane: JScrollPane? = null
    /**
     * Loaded from the text.background config entry, and null when that entry is absent. It is
     * tiled behind the sample for every type except inv.
     */
    private var textBG: Image? = null
    /**
     * Index into TYPES of the type last loaded by handleTypeChange. getTextType falls back to it
     * when the type list has no selection.
     */
    private var shownType = 0

    /**
     * Recomputed on each read, so a switch between the classic style and the others changes the
     * color given to the lists.
     */
    private val listBg: Color
        get() =
            if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG
            else Client.DARK_RED

    /**
     * Order matters. initFonts fills FONT_NAMES before addUI hands that model to the font list.
     * Selecting type 0 last fires handleTypeChange, which needs every list and the Apply button to
     * exist.
     */
    init {
        val filename = Config.getProperty("text.background")
        if (filename != null) {
            textBG = ImageLoader.loadImage(Config.clientArtRoot + filename)
        }

        isOpaque = false
        border = Settings.BORDER

        initFonts()
        addUI()
        typeList?.selectedIndex = 0

        // invokeLater runs the recoloring on the Swing event thread, whichever thread publishes
        // style.changed.
        SimplePubSub.subscribe({
            SwingUtilities.invokeLater {
                updateColors()
            }
        }, "style.changed")
    }

    /**
     * Only colors are reset here. The sample's foreground is left alone, so a color loaded or
     * picked for the current type survives a style change.
     */
    private fun updateColors() {
        val bg = listBg
        val fg = GameWindow.textColor

        typeList?.let {
            it.background = bg
            it.foreground = fg
        }
        fontlist?.let {
            it.background = bg
            it.foreground = fg
        }
        stylelist?.let {
            it.background = bg
            it.foreground = fg
        }
        sizelist?.let {
            it.background = bg
            it.foreground = fg
        }
        fontScrollPane?.background = bg
        styleScrollPane?.background = bg
        sample?.background = bg
        sampleRoot?.background = bg

        repaint()
    }

    companion object {
        private const val DEFAULT_SIZE = 12
        private const val DEFAULT_FONT_NAME = "Verdana"

        // Column and row sizes for the TableLayout
        private const val P = -2.0
        private const val B = 5.0
        private const val X = 4.0

        /**
         * Index-aligned with FONTS: entry i of each describes the same family. The renderer and
         * setListFont rely on this.
         */
        private val FONT_NAMES: DefaultListModel<String> = DefaultListModel()
        private val FONTS: MutableList<Font> = ArrayList()
        private val STYLE_NAMES = arrayOf("Plain", "Italic", "Bold", "Bold Italic")
        /**
         * Parallel to STYLE_NAMES. Font.ITALIC + Font.BOLD equals their bitwise or, since the two
         * flags are distinct bits.
         */
        private val STYLES = intArrayOf(Font.PLAIN, Font.ITALIC, Font.BOLD, Font.ITALIC + Font.BOLD)
        private val TYPE_NAMES =
            arrayOf(
                "Normal text",
                "Signs",
                "Your commands",
                "You did damage",
                "You took damage",
                "Talk/Say",
                "Tells",
                "Guild tells",
                "System messages",
                "Fixed-width font",
                "Whispers",
                "Warnings",
                "In-App Purchases",
                "Shouts",
                "Inventory"
            )
        /**
         * Parallel to TYPE_NAMES by index, and each entry is the config key prefix for that type;
         * for example, "Tells" reads style.tell.font. Only inv lacks the style. prefix, which
         * sends its changes to the inventory displays instead of the server output.
         */
        private val TYPES =
            arrayOf(
                "style.none",
                "style.info",
                "style.echo",
                "style.hit",
                "style.damage",
                "style.talk",
                "style.tell",
                "style.wiz",
                "style.system",
                "style.fixed",
                "style.whisper",
                "style.warning",
                "style.iap",
                "style.shout",
                "inv"
            )

        private val labelFont = Font("Tahoma", Font.PLAIN, 12)

        /**
         * Tiled behind the sample and set per type by handleTypeChange. When it is null, the
         * sample paints normally and reports itself opaque.
         */
        private var previewBG: Image? = null

        /**
         * A null or unknown style name gives a plain font, and a size of zero or less gives
         * DEFAULT_SIZE. For example, ("Verdana", "Bold Italic", 0) yields Verdana bold italic at
         * 12 points.
         */
        fun createFont(name: String? = DEFAULT_FONT_NAME, style: String, size: Int): Font {
            val fontStyle = styleNameToFontStyle(style)
            val size = if (size > 0) size else DEFAULT_SIZE
            return Font(name, fontStyle, size)
        }

        private fun styleNameToFontStyle(styleName: String?): Int {
            if (styleName == null) return Font.PLAIN
            // Lowercasing with Locale.ROOT makes "BOLD" and "bold" both map to Font.BOLD under any
            // default locale.
            return when (styleName.lowercase(Locale.ROOT)) {
                "plain" -> Font.PLAIN
                "bold" ->   Font.BOLD
                "italic" -> Font.ITALIC
                "bold italic" -> Font.ITALIC + Font.BOLD
                else -> Font.PLAIN
            }
        }

        /** DEBUG: true enables debugging output.  */
        var DEBUG = false

        /**
         * Prints to stdout and forwards to DebugManager, but only while DEBUG is true.
         */
        private fun debug(msg: String) {
            if (DEBUG) {
                val m = "FontPane: $msg"
                println(m)
                DebugManager.message(m)
            }
        }
    }

    /**
     * Makes a 12-point plain font for each installed family and keeps only those that can display
     * 'a'. Names and fonts are appended in the same order, which keeps FONT_NAMES and FONTS
     * aligned.
     */
    private fun initFonts() {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // Check if they can display ASCII letters
        val fonts: MutableList<Font> = LinkedList()
        val names: MutableList<String> = LinkedList()

        for (name in env.availableFontFamilyNames) {
            val font = Font(name, Font.PLAIN, 12)
            if (font.canDisplay('a')) {
                names.add(name)
                fonts.add(font)
            }
        }

        names.forEach {
            FONT_NAMES.addElement(
                it
            )
        }

        FONTS.addAll(fonts)
    }

    /**
     * Each create method also stores its widget in a field, and the selection handlers read those
     * fields later.
     */
    private fun addUI() {
        val layout =
            arrayOf(
                doubleArrayOf(B, P, 7.0, P, 7.0, P, B),
                doubleArrayOf(B, P, 4.0, P, 4.0, P, X, P, 4.0, P, B)
            )
        this.layout = TableLayout(layout)


        var widget: Component = makeLabel("Text Type:")
        add(widget, "1, 1, l, c")

        widget = makeLabel("Font Name:")
        add(widget, "3, 1, l, c")

        widget = makeLabel("Style:")
        add(widget, "5, 1, l, c")

        widget = makeLabel("Size:")
        add(widget, "5, 5, l, b")

        widget = createTypeList()
        add(widget, "1, 3, 1, 7")

        widget = createFontChooser()
        add(widget, "3, 3, 3, 7")

        widget = createStyleChooser()
        add(widget, "5, 3, f, c")

        widget = createSizer()
        add(widget, "5, 7, f, c")

        widget = createSampleText()
        add(widget, "1, 9, c, c")

        widget = createButtonPanel()
        add(widget, "3, 9, c, c")

        widget = createColorChooser()
        add(widget, "5, 9, c, c")
    }

    /**
     * Selecting a type loads that type's stored settings through handleTypeChange.
     */
    private fun createTypeList(): JComponent {
        val list = JList(TYPE_NAMES)
        list.font = labelFont
        typeList = list
        list.foreground = GameWindow.textColor
        list.background = listBg
        // Clearing the selection, as a ctrl-click on the selected type does, keeps the type shown.
        list.addListSelectionListener { e: ListSelectionEvent? -> if (list.selectedIndex >= 0) this.handleTypeChange(list.selectedIndex) }
        return JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
    }

    private fun makeLabel(text: String): JLabel {
        return SwingUtils.makeLabel(text)
    }

    /**
     * The listener is attached before index 0 is selected, so it fires right away. At that point
     * updateSample returns early because the other lists do not exist yet, and apply is still
     * null.
     */
    private fun createFontChooser(): JComponent {
        val list: JList<String> = JList(FONT_NAMES)
        val ear = ListSelectionListener { e -> this.handleListSelection() }
        list.addListSelectionListener(ear)
        list.cellRenderer = FontChooserRenderer()
        list.selectedIndex = 0

        fontlist = list
        list.foreground = GameWindow.textColor
        list.background = listBg
        val pane =
            JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        pane.background = listBg
        fontScrollPane = pane
        return pane
    }

    /**
     * Draws each font name in its own font. The font is looked up by row index in FONTS rather
     * than taken from the value passed in.
     */
    private inner class FontChooserRenderer
        : JLabel(), ListCellRenderer<Any> {
        private val noFocusBorder: Border = EmptyBorder(1, 1, 1, 1)
        override fun getListCellRendererComponent(
            listbox: JList<*>, value: Any,
            index: Int, isSelected: Boolean, cellHasFocus: Boolean
        ): Component {
            if (isSelected) {
                background = listbox.selectionBackground
                foreground = listbox.selectionForeground
            } else {
                background = listBg
                foreground = GameWindow.textColor
            }

            // An index outside FONT_NAMES skips setting text and font, so the label keeps what it
            // was last given.
            if (index >= 0 && index < FONT_NAMES.size()) {
                text = FONT_NAMES.elementAt(index)
                font = FONTS[index]
            }

            // The focused cell gets the look-and-feel's focus border. Every other cell gets a
            // 1-pixel empty border, so the text does not shift when focus moves.
            border = if (cellHasFocus) UIManager.getBorder("List.focusCellHighlightBorder") else noFocusBorder
            return this
        }

        init {
            isOpaque = false
            border = noFocusBorder
        }
    }

    /**
     * Tiles previewBG across the visible area and then runs the normal paint, so the text is drawn
     * over the image.
     */
    private inner class SampleTextField(text: String) : JTextField(text) {
        override fun paint(g: Graphics?) {
            if (previewBG == null) {
                super.paint(g)
                return
            }
            val bg = previewBG
            // The tile step is the image's own size. For example, a 64x32 image over a 200x40
            // visible rect at the origin is drawn at x offsets 0, 64, 128 and 192, on rows 0 and
            // 32.
            val imgW = bg!!.getWidth(null)
            val imgH = previewBG!!.getHeight(null)
            val r = visibleRect

            val left = r.x
            val top = r.y
            val right = r.x + r.width
            val bottom = r.y + r.height
            var j = top
            while (j < bottom) {
                var i = left
                while (i < right) {
                    g!!.drawImage(previewBG, i, j, null)
                    i += imgW
                }
                j += imgH
            }

            super.paint(g)
        }

        /**
         * Reporting non-opaque while an image is set tells Swing that the field does not cover its
         * whole area, so whatever is behind it is painted first.
         */
        override fun isOpaque(): Boolean {
            return previewBG == null
        }
    }

    /**
     * Rows hold the strings "8" through "24". updateSample and setListSize convert between row and
     * size by the offset 8, while selectedSize parses the row's text.
     */
    private fun createSizer(): JComponent {
        val values = Vector<String?>()
        for (i in 8..24) {
            values.addElement(i.toString())
        }
        val list = JList(values)
        list.foreground = GameWindow.textColor
        list.background = listBg
        list.font = labelFont
        list.addListSelectionListener { e: ListSelectionEvent? -> this.handleListSelection() }
        list.visibleRowCount = 6
        sizelist = list
        return JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
    }

    /**
     * Setting visibleRowCount to the style count shows all four styles without scrolling.
     */
    private fun createStyleChooser(): JComponent {
        val list = JList(STYLE_NAMES)
        list.font = labelFont
        list.border = BorderFactory.createLoweredBevelBorder()
        list.visibleRowCount = STYLE_NAMES.size
        list.addListSelectionListener { e: ListSelectionEvent? -> this.handleListSelection() }
        list.foreground = GameWindow.textColor
        list.background = listBg
        stylelist = list
        val pane =
            JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        pane.background = listBg
        styleScrollPane = pane
        return pane
    }
    /**
     * The sample is read-only and cannot take focus. Its font mirrors the lists, and its
     * foreground holds the color that Apply saves.
     */
    private fun createSampleText(): JComponent {
        val root = JPanel(BorderLayout(0, 2))
        root.background = listBg
        sampleRoot = root
        val title = makeLabel("Sample:")
        title.isOpaque = false
        root.add(title, BorderLayout.NORTH)
        val sample = SampleTextField(" AaBbCcDdFfEe ")
        sample.background = listBg
        sample.isFocusable = false
        sample.isEditable = false
        sample.margin = Insets(5, 5, 5, 5)
        this.sample = sample
        root.add(sample)
        return root
    }

    private fun createButtonPanel(): JComponent {
        val buttons = JPanel()
        buttons.isOpaque = false
        buttons.layout = BoxLayout(buttons, BoxLayout.X_AXIS)
        buttons.add(createApplyButton())
        buttons.add(Box.createHorizontalStrut(8))
        buttons.add(createResetDefaultButton())
        return buttons
    }

    /**
     * Starts disabled. handleListSelection enables it, and handleTypeChange, applyChanges and
     * resetToDefault disable it, so it is on only after edits made since the last load or save.
     */
    private fun createApplyButton(): WyvernUIButton {
        val button = WyvernUIButton("Apply")
        button.isEnabled = false
        button.font = labelFont
        button.addActionListener { e: ActionEvent? -> applyChanges() }
        apply = button

        return button
    }

    private fun createResetDefaultButton(): WyvernUIButton {
        val button = WyvernUIButton("Reset to Default")
        button.font = labelFont
        button.toolTipText = "Reset this text type to the themed default for the current style"
        button.addActionListener { e: ActionEvent? -> resetToDefault() }
        resetDefault = button
        return button
    }

    /**
     * The fg action command is set, but the listener calls showColorChooser without reading it.
     */
    private fun createColorChooser(): WyvernUIButton {
        val button = WyvernUIButton("Color...")
        button.font = labelFont
        button.toolTipText = "Sets text color"
        button.actionCommand = "fg"
        button.addActionListener { e: ActionEvent? -> showColorChooser() }
        return button
    }

    /**
     * Reads prefix.font, .size, .style, .fg and .bg, selects the matching list rows and redraws
     * the sample. Each selection fires the list listeners, which enable Apply, so the callers
     * switch it off afterwards.
     */
    private fun loadFontStyle(prefix: String) {
        debug("loadFontStyle: $prefix")
        // // FONT
        var value: String? = Config.getFontProperty("$prefix.font")
        if (value != null) {
            setListFont(value)
        } else {
            // Font.SANS_SERIF is selected only if that exact name appears in FONT_NAMES. Otherwise
            // setListFont clears the font list's selection.
            setListFont(Font.SANS_SERIF)
        }

        // // SIZE
        value = Config.getFontProperty("$prefix.size")
        setListSize(value)

        // // STYLE
        value = Config.getFontProperty("$prefix.style")
        // A missing style entry leaves the style list's previous selection in place.
        setListStyle(value)

        // // COLORS
        val fgStr = Config.getFontProperty("$prefix.fg")
        val bgStr = Config.getFontProperty("$prefix.bg")
        // A missing or malformed color leaves the sample's current color unchanged.
        setColors(fgStr, bgStr)

        updateSample()
    }

    private fun handleTypeChange(index: Int) {
        debug("handleTypeChange: $index")
        val type = TYPES[index]
        shownType = index

        if (type == "inv") {
            val inv = this.invDisplay
            // For the inventory type, the sample is tiled with the inventory's own background so
            // the preview matches it; the other types use the configured text background.
            previewBG = inv?.backgroundImage
        } else {
            previewBG = textBG
        }

        loadFontStyle(type)

        // This redraws the sample and enables Apply. The next line turns Apply back off, since
        // freshly loaded settings are not edits.
        handleListSelection()

        apply!!.isEnabled = false
    }

    private fun handleListSelection() {
        debug("handleListSelection")

        updateSample()
        apply?.isEnabled = true
    }

    /**
     * Returns early until all three lists and the sample exist, which is not yet the case while
     * addUI is running.
     */
    private fun updateSample() {
        if (fontlist == null || sizelist == null || stylelist == null || sample == null) {
            return
        }

        // These fallbacks are used for any list with no selection.
        var fontName = "Dialog"
        var size = DEFAULT_SIZE
        var style = Font.PLAIN

        var ix = fontlist!!.selectedIndex
        if (ix != -1) {
            fontName = FONT_NAMES.elementAt(ix)
        }

        ix = sizelist!!.selectedIndex
        if (ix != -1) {
            // Row to size: row 4 gives 4 + 8 = 12.
            size = ix + 8
        }

        ix = stylelist!!.selectedIndex
        if (ix != -1) {
            style = STYLES[ix]
        }

        val f = Font(fontName, style, size)

        sample!!.font = f
        sample!!.invalidate()
        // repaint(100) asks for a repaint within 100 milliseconds.
        sample!!.repaint(100)
    }

    /**
     * Uses an exact, case-sensitive match on the family name. The first match is selected and
     * scrolled into view. If nothing matches, the selection is cleared and updateSample falls back
     * to Dialog.
     */
    private fun setListFont(name: String?) {
        val list = fontlist ?: return

        val size = FONT_NAMES.size()
        for (i in 0..<size) {
            if (FONT_NAMES.elementAt(i) == name) {
                list.selectedIndex = i
                list.ensureIndexIsVisible(i)
                return
            }
        }
        list.clearSelection()
    }

    /**
     * A missing or non-numeric size means DEFAULT_SIZE. The row chosen is size - 8, so "14"
     * selects row 6.
     */
    private fun setListSize(sizeString: String?) {
        var size = DEFAULT_SIZE
        if (sizeString != null) {
            try {
                size = sizeString.toInt()
            } catch (m: NumberFormatException) {
                // leave it
            }
        }

        val index = size - 8
        sizelist!!.selectedIndex = index
        sizelist!!.ensureIndexIsVisible(index)
    }

    /**
     * Matches the lowercase names that applyChanges writes. Any other non-null value selects
     * Plain, and null leaves the selection alone.
     */
    private fun setListStyle(style: String?) {
        if (style == null) return

        val list = stylelist ?: return
        when (style) {
            "italic" -> list.selectedIndex = 1
            "bold" -> list.selectedIndex = 2
            "bold italic" -> list.selectedIndex = 3
            else -> list.selectedIndex = 0
        }
    }

    private fun setColors(fg: String?, bg: String?) {
        var color = parseColor(fg)
        if (color != null) {
            sample!!.foreground = color
        }
        color = parseColor(bg)
        if (color != null) {
            sample!!.background = color
        }
    }

    /**
     * Opens a modal chooser seeded with the sample's text color. Calling handleListSelection
     * afterwards enables Apply even when the dialog was cancelled.
     */
    private fun showColorChooser() {
        val initial = sample!!.foreground
        val color = JColorChooser.showDialog(null, "Choose Color", initial)
        // A cancelled dialog returns null; keep the current color then
        if (color != null) {
            sample!!.foreground = color
        }

        handleListSelection()
    }

    /**
     * Expects three whitespace-separated integers, such as "255 128 0". A different token count, a
     * non-integer, or a component outside 0 to 255 prints a message to stderr and yields null.
     */
    private fun parseColor(text: String?): Color? {
        if (text == null) return null
        var tokenizer = StringTokenizer(text)
        if (tokenizer.countTokens() != 3) {
            System.err.println("Invalid RGB triple: $text")
            return null
        }
        val r = tokenizer.nextToken()
        val g = tokenizer.nextToken()
        val b = tokenizer.nextToken()
        var color: Color? = null
        try {
            val red = r.toInt()
            val green = g.toInt()
            val blue = b.toInt()
            color = Color(red, green, blue)
        } catch (x: Exception) {
            System.err.println("Invalid RGB triple: $text")
        }
        return color
    }

    /**
     * The inverse of parseColor: Color(255, 128, 0) is written as "255 128 0", and alpha is
     * dropped.
     */
    private fun formatColor(c: Color): String {
        val sb = StringBuffer()
        sb.append(c.red)
        sb.append(" ")
        sb.append(c.green)
        sb.append(" ")
        sb.append(c.blue)
        return sb.toString()
    }

    /**
     * With no selection or an out-of-range index, this returns the first font name.
     */
    private val selectedFontName: String
        get() {
            val list: JList<*> = fontlist!!

            var ix = list.selectedIndex

            if (ix < 0) ix = 0
            if (ix >= FONT_NAMES.size()) ix = 0

            return FONT_NAMES.elementAt(ix)
        }

    /**
     * Falls back to "Plain" the same way. applyChanges lowercases the result before saving it.
     */
    private val selectedStyle: String
        get() {
            val list = stylelist
            var ix = list!!.selectedIndex

            if (ix < 0) ix = 0
            if (ix >= STYLE_NAMES.size) ix = 0

            return STYLE_NAMES[ix]
        }

    /**
     * Parses the selected row's text rather than adding 8 to its index. With no selection it reads
     * row 0, giving size 8, and unparsable text gives DEFAULT_SIZE.
     */
    private val selectedSize: Int
        get() {
            val list = sizelist
            var ix = list!!.selectedIndex

            val model = list.model

            if (ix < 0 || ix >= model.size) ix = 0

            val size = model.getElementAt(ix) as String
            try {
                // The trim removes every character at or below a space, not only whitespace.
                return size.trim { it <= ' ' }.toInt()
            } catch (xc: Exception) {
                return DEFAULT_SIZE
            }
        }

    /**
     * Removes this type's five user entries under the current color scheme's key, then saves and
     * reloads, so the lists show whatever getFontProperty now returns. It then sends the result to
     * the server output or, for inv, to the inventory displays.
     */
    private fun resetToDefault() {
        val type = getTextType()
        val sc = ClientStyle.colorScheme.key
        for (suffix in listOf("font", "style", "size", "fg", "bg")) {
            Config.removeUserProperty("$sc.$type.$suffix")
        }
        Config.saveUserSettings()

        loadFontStyle(type)
        apply!!.isEnabled = false

        if (type.startsWith("style.")) {
            updateServerOutput()
        } else {
            // Reads the reloaded config rather than the lists. The fallbacks are the same ones
            // createFont would apply.
            val fontName = Config.getFontProperty("$type.font") ?: DEFAULT_FONT_NAME
            val styleName = Config.getFontProperty("$type.style") ?: "plain"
            val size = Config.getFontProperty("$type.size")?.toIntOrNull() ?: DEFAULT_SIZE
            this.updateInvDisplays(createFont(fontName, styleName, size))
        }
    }

    /**
     * The style is lowercased so that setListStyle and styleNameToFontStyle can match it on
     * reload; "Bold Italic" is saved as "bold italic".
     */
    private fun applyChanges() {
        apply!!.isEnabled = false
        debug("applying changes")

        val type = getTextType()
        val fontName: String = selectedFontName
        val style: String = selectedStyle.lowercase(Locale.ROOT)
        val size: Int = selectedSize
        // The color comes from the sample's foreground, where loadFontStyle and the color chooser
        // put it.
        val color: Color = sample!!.foreground

        debug("text type: $type")
        debug("font: $fontName")
        debug("style: $style")
        debug("size: $size")
        debug("color: $color")

        writeValues(type, fontName, style, size, color)
    }

    /**
     * Writes the font, style, size and fg entries. No bg entry is written here, although
     * loadFontStyle reads one.
     */
    private fun writeValues(type: String, fontName: String, style: String, size: Int, color: Color) {
        Config.setFontProperty("$type.font", fontName)
        Config.setFontProperty("$type.style", style)
        Config.setIntFontProperty("$type.size", size)
        Config.setFontProperty("$type.fg", formatColor(color))

        Config.saveUserSettings()

        // Types with the style. prefix take effect through the server output reloading its styles
        // from config. inv goes directly to the inventory and ground displays.
        if (type.startsWith("style.")) {
            this.updateServerOutput()
        } else {
            this.updateInvDisplays(createFont(fontName, style, size))
        }
    }

    /**
     * Returns the config key prefix from TYPES for the selected type.
     */
    private fun getTextType(): String {
        val list = typeList
        // With no list or no selection, this is the type last shown (at first "style.none").
        val index = list?.selectedIndex?.takeIf { it >= 0 } ?: shownType

        return TYPES[index]
    }

    /**
     * Does nothing while there is no game window or no server output.
     */
    private fun updateServerOutput() {
        val gw = this.gameWindow
        if (gw != null) {
            val so = gw.serverOutput
            so?.loadStylesFromClientIni()
        }
    }

    private val serverOutput: ServerOutput?
        get() {
            val gw = this.gameWindow
            return gw?.serverOutput
        }

    /**
     * Gives both the inventory and ground displays the sample's text color and the given font.
     * With no game window it returns without changing anything.
     */
    private fun updateInvDisplays(font: Font) {
        val gw = this.gameWindow ?: return

        val inv = gw.inventoryDisplay as InventoryDisplay
        val gnd = gw.groundDisplay as InventoryDisplay

        val color = sample!!.foreground
        inv.foreground = color
        gnd.foreground = color

        inv.updateFont(font)
        gnd.updateFont(font)
    }

    /**
     * Null when there is no game window or when its inventory display is not an InventoryDisplay.
     * handleTypeChange then sets previewBG to null for the inv type.
     */
    private val invDisplay: InventoryDisplay?
        get() {
            val gw = this.gameWindow
            val component = gw?.inventoryDisplay
            return if (component is InventoryDisplay) component else null
        }

    /**
     * Read from Client on every access, so the pane always works with the current game window.
     */
    private val gameWindow: GameWindow?
        get() = Client.gameWindow
}
