/*
 * Shows the command-line editing macros in a list and lets the user bind a new Ctrl or Alt
 * shortcut to the selected one. Selecting a row fills the read-only current-key field from the
 * "kbd." property of that macro. Pressing a Ctrl or Alt letter or digit in the new-key field
 * builds text such as "Ctrl-a" and enables Assign. Assign writes that text to the user settings,
 * saves them and asks ClientInput to rebuild its editing table, while Reset All drops the user
 * "kbd." entries and reloads the shown key. MACRO_NAMES and MACROS are parallel arrays, so one
 * list index picks both the label and the property suffix.
 */
package wyvern.client.dialogs

import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.Collections
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import wyvern.client.Client
import wyvern.client.ClientInput
import wyvern.client.ClientStyle
import wyvern.client.Config
import wyvern.client.GameWindow
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.TableLayout

/**
 * Provides a UI listing the command line editing shortcuts and allowing them
 * to be redefined.
 */
class KeyPane : JPanel() {
    /**
     * Creates a TableLayout based KeyPane.
     */
    init {
        isOpaque = false
        border = Settings.BORDER
        putClientProperty("name", "KeyPane")

        addUI()
        // No row is selected yet, so this only disables Assign; the first row is selected later by
        // the deferred call in createMacroList.
        handleSelection()
    }

    private lateinit var macroList: JList<*>
    /**
     * Read-only display of the stored shortcut; assignKey compares the new text against it to skip
     * unchanged writes.
     */
    private lateinit var currentKey: JTextField
    /**
     * Filled only by handleKeyTyped, and cleared on every selection change and after every assign.
     */
    private lateinit var newKey: JTextField
    /**
     * Enabled only after a valid shortcut is typed with a row selected; selection changes and
     * assignKey turn it off again.
     */
    private lateinit var assign: WyvernUIButton
    private lateinit var resetAll: WyvernUIButton

    /**
     * Cut, copy, paste and select-all do nothing here, and the field is not editable, so its text
     * is only what handleKeyTyped() writes.
     */
    inner class NewTextField(columns: Int) : JTextField(columns) {
        override fun cut() {
        }

        override fun copy() {
        }

        override fun paste() {
        }

        override fun selectAll() {
        }
    }

    /**
     * Builds a label from a transparent JTextArea with a font two points larger than the default,
     * kept out of keyboard focus.
     */
    private fun fatLabel(text: String): JTextArea {
        val area = JTextArea(text)
        area.font = Font(area.font.name, area.font.style, area.font.size + 2)
        area.foreground = GameWindow.textColor
        area.isOpaque = false
        area.isFocusable = false
        return area
    }

    fun addUI() {
        // LAYOUT gives eight columns (5-pixel margins at both ends, preferred-width columns 1, 4
        // and 6, two 7-pixel gaps and a filling column 5) and thirteen rows (preferred rows at odd
        // indices 1 to 11 between fixed gaps, then a filling row); the constraint strings below
        // place components on those indices.
        layout = TableLayout(LAYOUT)

        add(createHelpText(), "1, 1, 6, 1")
        val area = fatLabel("Macro:")
        area.border = EmptyBorder(8, 0, 3, 0)
        area.putClientProperty("name", "Macro label")
        add(area, "1, 3, l, c")
        add(createMacroList(), "1, 5, 1, 11")
        val area1 = fatLabel("Current shortcut key:")
        area1.putClientProperty("name", "Current shortcut label")
        add(area1, "3, 5, 4, 1")
        add(createCurrentDisplay(), "4, 7, c, c")
        add(createResetAll(), "6, 7, c, c")
        val area2 = fatLabel("Press new shortcut key:")
        area2.putClientProperty("name", "new shortcut label")
        add(area2, "3, 9, 4, 1")
        add(createNewMacroField(), "4, 11, c, c")
        add(createAssignButton(), "6, 11, c, c")
    }

    private fun createAssignButton(): WyvernUIButton {
        assign = WyvernUIButton("Assign")
        // Stays disabled until handleKeyTyped accepts a shortcut.
        assign.isEnabled = false
        assign.addActionListener { assignKey() }
        return assign
    }

    private fun createNewMacroField(): JComponent {
        newKey = NewTextField(10)
        // Not editable, so typed characters never enter the text, but still focusable, so key
        // presses reach the listener below.
        newKey.isEditable = false
        newKey.isOpaque = false
        newKey.font = Font(newKey.font.name, Font.BOLD, newKey.font.size + 2)
        newKey.foreground = GameWindow.textColor
        newKey.requestFocusInWindow()
        // keyPressed is used because KEY_TYPED events carry VK_UNDEFINED as their key code, which
        // handleKeyTyped could not name.
        newKey.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                handleKeyTyped(e)
            }
        })
        newKey.border = BorderFactory.createLoweredBevelBorder()
        newKey.putClientProperty("name", "new macro TextField")
        return newKey
    }

    private fun createResetAll(): WyvernUIButton {
        val enumeration = Config.userSettings.keys()
        val list = Collections.list(enumeration)
        // Reset All starts enabled only if the user settings already hold at least one "kbd."
        // override.
        val userMods = list.stream().anyMatch { o: Any -> (o as String).startsWith("kbd.") }

        resetAll = WyvernUIButton("Reset All")
        resetAll.addActionListener { resetAll() }
        resetAll.isEnabled = userMods
        return resetAll
    }

    private fun createCurrentDisplay(): JComponent {
        currentKey = JTextField(10)
        currentKey.isEditable = false
        // Not focusable, so it never takes the key presses meant for the new-key field.
        currentKey.isFocusable = false
        currentKey.isOpaque = false
        currentKey.font = Font(currentKey.font.name, Font.BOLD,
                currentKey.font.size + 2)
        currentKey.border = BorderFactory.createLoweredBevelBorder()
        currentKey.foreground = GameWindow.textColor
        currentKey.putClientProperty("name", "current hotkey text field")
        return currentKey
    }

    private fun createMacroList(): JComponent {
        val list = JList(MACRO_NAMES)
        list.isOpaque = true
        list.background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Client.DARK_RED
        list.putClientProperty("name", "macro JList")
        macroList = list

        list.addListSelectionListener(MacroChangeListener())
        // Deferred because setting the selection fires MacroChangeListener at once, and
        // handleSelection needs currentKey, newKey and assign, which addUI creates only after this
        // list.
        SwingUtilities.invokeLater { list.selectedIndex = 0 }

        list.foreground = GameWindow.textColor
        list.isOpaque = false
       list.font = Font(list.font.name, list.font.style,
               list.font.size + 2)
       // Eight of the 17 rows show at a time; the scroll pane adds a vertical bar for the rest.
       list.visibleRowCount = 8


        val pane = JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        pane.isOpaque = false
        pane.viewport.isOpaque = false
        pane.putClientProperty("name", "macro list scroll pane")
        pane.border = BorderFactory.createLoweredBevelBorder()
        return pane
    }

    inner class MacroChangeListener : ListSelectionListener {
        /**
         * Runs for every selection change, including the deferred first one, so switching rows
         * always discards a pending new key.
         */
        override fun valueChanged(e: ListSelectionEvent) {
            handleSelection()
        }
    }

    private fun createHelpText(): JComponent {
        val area = JTextArea()
        area.text = "You can change the command-line editing keys here." +
                "  Click on a macro and type a new shortcut key for it, " +
                "then press the Assign button to make the change."
        area.lineWrap = true
        area.wrapStyleWord = true
        area.isOpaque = false
        area.font = Font("Verdana", Font.PLAIN, 14)
        area.foreground = GameWindow.textColor
        area.isEditable = false
        area.isFocusable = false
        area.border = EmptyBorder(0, 0, 5, 0)
        area.putClientProperty("name", "Help JTextArea")
        return area
    }

    fun handleSelection() {
        val index = macroList.selectedIndex
        // With nothing selected (index -1), Assign is disabled and this returns early. MACROS must
        // stay parallel to MACRO_NAMES, so each selected row's index also indexes MACROS.
        if (index < 0 || index >= MACROS.size) {
            assign.isEnabled = false
            return
        }
        // For example, row 2 reads the property "kbd.wordLeft".
        currentKey.text = Config.getProperty("kbd." + MACROS[index])
        // Disabling Assign and clearing the new key stop a shortcut typed for one macro being
        // assigned to another.
        assign.isEnabled = false
        newKey.text = ""
    }

    fun handleKeyTyped(e: KeyEvent) {
        val mods = e.modifiersEx
        // VK_A gives "A", while named keys give longer text that the length check below rejects.
        var key = KeyEvent.getKeyText(e.keyCode)
        // Only single character key names are accepted
        if (key.length > 1) {
            return
        }

        val c = key[0]
        // Fail if it's not a letter or digit
        if (!Character.isLetterOrDigit(c)) {
            return
        }
        // Letters are stored lower case, so a press of A is shown as "a".
        key = key.lowercase()

        // Decide if they pressed an alt or a ctrl plus a char
        var mod = false
        // Alt is prefixed first and Ctrl second, so Ctrl+Alt+A gives "Ctrl-Alt-a"; Shift is not
        // checked, so Ctrl+Shift+A also gives "Ctrl-a".
        if (mods and KeyEvent.ALT_DOWN_MASK != 0) {
            mod = true
            key = "Alt-$key"
        }
        if (mods and KeyEvent.CTRL_DOWN_MASK != 0) {
            mod = true
            key = "Ctrl-$key"
        }
        // Fail if no ctrl or alt
        if (!mod) {
            return
        }
        newKey.text = key
        // Assign is offered only while a row is selected, which assignKey relies on to index
        // MACROS.
        assign.isEnabled = macroList.selectedIndex >= 0
    }

    private fun assignKey() {
        // Both are reset before the comparison, so even an unchanged key leaves the field empty
        // and Assign off until another key is pressed.
        assign.isEnabled = false
        val text = newKey.text
        newKey.text = ""

        // They typed the same as the current key: avoid changing
        // the user file
        val old = currentKey.text
        if (old == text) {
            return
        }

        currentKey.text = text
        // A "kbd." entry now exists in the user settings, so Reset All has something to undo.
        resetAll.isEnabled = true
        val index = macroList.selectedIndex
        val macro = MACROS[index]
        val key = "kbd.$macro"
        // Stored as, for example, "kbd.wordLeft" = "Ctrl-w", and saved before ClientInput is told
        // to rebuild.
        Config.setUserProperty(key, text)
        Config.saveUserSettings()
        notifyClientInput()
    }

    private fun resetAll() {
        val props = Config.userSettings
        val e = props.propertyNames()
        while (e.hasMoreElements()) {
            val name = e.nextElement() as String
            // Only keyboard settings are reset
            if (!name.startsWith("kbd.")) {
                continue
            }
            // So remove it
            props.remove(name)
        }
        // Keys assigned here are kept with the saved settings, so they are removed there too.
        Config.settings.keys.map { it as String }.filter { it.startsWith("kbd.") }.forEach { Config.removeUserProperty(it) }

        // Save the mods
        Config.mergeUserSettings()
        Config.saveUserSettings()
        // No user "kbd." entries remain, so the button stays off until the next assign.
        resetAll.isEnabled = false

        // Reload the current key (should be the system wide keys now)
        handleSelection()

        // Called after saving, as in assignKey, so the rebuild follows the stored state.
        notifyClientInput()
    }

    private fun notifyClientInput() {
        val instance = ClientInput.instance
        // When ClientInput has no instance, the rebuild is skipped.
        if (instance != null) {
            instance.recreateEditingTable()
        }
    }

    companion object {
        /**
         * Used to add spacing between the labels, text fields and buttons.
         */
        private val B = 5.0

        /**
         * Used to designate a row/column as "preferred size".
         */
        private val P = -2.0

        /**
         * Used to designate a row/column as "filling".
         */
        private val F = -1.0

        /**
         * Table Layout constraints.  The first array holds the columns,
         * the second the rows.
         */
        private val LAYOUT = arrayOf(
                doubleArrayOf(B, P, 7.0, 7.0, P, F, P, B),
                doubleArrayOf(B, P, 6.0, P, 4.0, P, 4.0, P, 4.0, P, 4.0, P, F))

        /**
         * Labels shown in the list; each index must match the entry at the same index in MACROS,
         * 17 entries in each.
         */
        val MACRO_NAMES = arrayOf("cursor left", "cursor right", "word left", "word right", "end line",
                "begin line", "delete", "del to end", "del to front", "del word left", "del word right",
                "erase line", "cut", "copy", "paste", "previous command", "next command")
        /**
         * Property suffixes: a macro's shortcut lives under "kbd." plus its entry here, for
         * example "kbd.prev" for "previous command".
         */
        val MACROS = arrayOf("left", "right", "wordLeft", "wordRight", "endLine", "beginLine",
                "delete", "delToEnd", "delToFront", "delWordLeft", "delWordRight", "eraseLine",
                "cut", "copy", "paste", "prev", "next")
    }
}
