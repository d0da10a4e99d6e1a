package wyvern.client

import java.awt.Color
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.LinkedList
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextField
import javax.swing.SwingUtilities
import wyvern.rpc.client.TextStyle

class ClientInput(private val gameWin: GameWindow) : JTextField(
    INITIAL_TEXT_COLUMNS
) {
    /**
     * Lookups scan the entries rather than using get(), because this class keeps identity
     * equality. The key is lowercased to match the lowercased KeyEvent.getKeyText in
     * handleKeyDown.
     */
    inner class KeyStroke(stroke: String, modifiers: Int) {
        val key: String = stroke.lowercase()
        val modifiers: Int

        init {
            this.modifiers = modifiers
        }

        override fun toString(): String {
            return "KeyStroke: $key $modifiers"
        }
    }

    private var ignoreNextQuote = false

    init {
        hideField()
        putClientProperty("name", "ClientInput (JTextField)")
        isOpaque = false
        background = Color(0, 0, 0, 0)
        foreground = Color.WHITE

        // increase size of font
        val oldFont = font
        font = Font(oldFont.name, oldFont.style, oldFont.size + 2)
        addKeyListener(InputKeyAdapter())
        addMouseListener(InputMouseAdapter())
    }

    fun hideField() {
        // tag the field as disabled and at the same time remove keyboard
        // focus from the component.
        isEnabled = false
        isFocusable = false
        isEditable = false
    }

    fun showField() {
        isEnabled = true
        isFocusable = true
        isEditable = true
    }

    fun handleKeyDown(event: KeyEvent) {
        val code = event.keyCode
        val modifiers = event.modifiersEx
        val text = KeyEvent.getKeyText(code).lowercase()
        // Keys with no code or no known name never reach the editing table.
        if (code == 0 || text.contains("unknown")) return
        // Only Alt, Ctrl and Meta take part in the match. Shift is dropped, so a mapping never
        // depends on it.
        val maskedModifiers = modifiers and (InputEvent.ALT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK)

        // handle the escape key here
        if (code == KeyEvent.VK_ESCAPE) {
            cancelEntry()
            return
        }

        // note: if a keyboard command is being used it will still cause
        // a character to be entered.
        for (stroke in editing.keys) {
            val key = stroke.key
            // The table keeps config insertion order, and the first entry that matches wins.
            if (maskedModifiers == stroke.modifiers && text == key) {
                callEditingCommand(editing[stroke]!!)
                break
            }
        }
    }

    private val editing = createEditingTable()

    inner class InputKeyAdapter : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            // Enter goes to the input router and is never looked up in the editing table.
            if (e.keyCode == KeyEvent.VK_ENTER) {
                gameWin.inputRouter?.handleKeyDown(e)
            } else {
                handleKeyDown(e)
            }
        }
    }

    override fun processComponentKeyEvent(e: KeyEvent?) {
        // check to see if we need to discard single quotes
        if (ignoreNextQuote) {
            // The flag stays set across other keys and is cleared only when a single quote
            // actually arrives and is swallowed.
            if (e!!.keyChar == '\'') {
                ignoreNextQuote = false
                e.consume()
                return
            }
        }
        super.processComponentKeyEvent(e)
    }

    internal fun cancelEntry() {
        hideField()
        text = ""
        // This throws if the window has no input router.
        gameWin.inputRouter!!.setMacroMode(true)
        gameWin.setMacroMode()
    }

    override fun setEnabled(enabled: Boolean) {
        toolTipText = if (enabled) null else "Press 'Enter' to type in a command."
        super.setEnabled(enabled)
    }

    fun sendCommand(cmd: String, saveToHistory: Boolean) {
        // A leading '#' marks a directive. Directives get no "not connected" message and are never
        // saved to history.
        val directive = cmd.startsWith("#")
        if (!Client.instance.connected()) {
            // don't message if it is a directive
            if (!directive) {
                gameWin.message("You are not connected to the game.")
            }
            return
        }
        // Local commands are handled here and are neither sent nor saved to history.
        if (isLocalCommand(cmd)) return
        try {
            val connector = Client.connector
            if (connector != null) {
                connector.clientCommand(cmd)
            }
        } catch (x: Exception) {
            // A failed send still falls through to the history step below.
            gameWin.message("Unable to send command: $cmd")
            gameWin.client.disconnect()
        }

        // do the rest only if saveToHistory is true.
        if (!saveToHistory) return
        // A typed command is echoed to the output when Settings > General asks for it.
        if (Config.isPropertySet("command.echo")) gameWin.message(cmd, TextStyle.TEXT_ECHO)

        // and don't add a directive to history
        if (directive) return
        saveToHistory(cmd)
    }

    /**
     * The newest command is at index 0 with no duplicates, at most 50 entries. Resetting to -1
     * makes the next prev() show index 0.
     */
    fun saveToHistory(cmd: String) {
        // if the command is already in history put it at the front.

        // if it isn't in history already, add it to the front.  If too many
        // items, remove from the end.
        history.remove(cmd)
        history.addFirst(cmd)

        // now remove from the end if too many items in the list
        if (history.size > DEFAULT_HISTORY_LENGTH) {
            history.removeLast()
        }
        curHistoryItem = -1
    }

    fun sendCommand(cmd: String) {
        sendCommand(cmd, false)
    }

    fun recreateEditingTable() {
        editing.clear()
        editing.putAll(createEditingTable())
    }

    /**
     * Settings look like "kbd.beginLine=Ctrl-a", as the Keys settings pane writes them: the key
     * names the command and the value the keystroke, so "Ctrl-Alt-w" is "w" with the Ctrl and Alt
     * masks. A non-String setting value makes the cast throw.
     */
    private fun createEditingTable(): MutableMap<KeyStroke, String> {
        val table: MutableMap<KeyStroke, String> = LinkedHashMap()
        val props = Config.settings
        for (o in props.keys) {
            // only add the keyboard mappings
            val key = o as String
            if (key.startsWith("kbd.")) {
                val cmd = key.substring(4, key.length)
                val strokeName = props[key] as String
                val stroke = parseKeyChar(strokeName)
                table[stroke] = cmd
            }
        }
        return table
    }

    private fun parseKeyChar(key: String): KeyStroke {
        val k = key.lowercase()
        // the key name is whatever follows the last dash, or the whole name
        val stroke = k.substringAfterLast('-')
        var modifiers = 0
        if (k.contains("alt-")) modifiers = modifiers or InputEvent.ALT_DOWN_MASK
        if (k.contains("ctrl-")) modifiers = modifiers or InputEvent.CTRL_DOWN_MASK
        return KeyStroke(stroke, modifiers)
    }

    /**
     * The command must name a public no-argument method of this object, such as "left" or "prev".
     * Inherited public methods like "cut" also qualify, but private ones do not.
     */
    private fun callEditingCommand(command: String) {
        try {
            val c = this.javaClass
            val method = c.getMethod(command)
            method.invoke(this)
        } catch (nose: NoSuchMethodException) {
            val s =
                "Editing command: " + command + " does not exist.  Please see help docs."
            println(s)
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    fun left() {
        val pos = getCaretPosition()
        if (pos == 0) return
        // The caret change is queued to run after the current event finishes dispatching.
        SwingUtilities.invokeLater { caretPosition = pos - 1 }
    }

    fun right() {
        val pos = getCaretPosition()
        if (pos == text.length) return
        SwingUtilities.invokeLater { caretPosition = pos + 1 }
    }

    fun wordLeft() {
        val spot = findLeftWordBoundary()
        SwingUtilities.invokeLater { caretPosition = spot }
    }

    fun wordRight() {
        val spot = findRightWordBoundary()
        SwingUtilities.invokeLater { caretPosition = spot }
    }

    fun endLine() {
        caretPosition = text.length
    }

    fun beginLine() {
        caretPosition = 0
    }

    fun delWordLeft() {
        try {
            moveCaretPosition(findLeftWordBoundary())
            cut()
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    fun delWordRight() {
        try {
            // The +1 also takes the whitespace that ends the word; the last word has none.
            moveCaretPosition(minOf(findRightWordBoundary() + 1, text.length))
            cut()
        } catch (xc: Exception) {
            xc.printStackTrace()
        }
    }

    fun delToEnd() {
        moveCaretPosition(text.length)
        cut()
    }

    fun delToFront() {
        moveCaretPosition(0)
        cut()
    }

    fun eraseLine() {
        selectAll()
        cut()
    }

    fun delete() {
        val pos = getCaretPosition()
        // With no selection, the character after the caret is selected and deleted.
        moveCaretPosition(if (selectionStart == selectionEnd && pos < text.length) pos + 1 else pos)
        replaceSelection("") // this should delete but not place a char in the buffer.
    }

    fun prev() {
        if (history.isEmpty()) return
        // This stops at the oldest entry and keeps showing it.
        curHistoryItem++
        if (curHistoryItem >= history.size) curHistoryItem--
        text = history[curHistoryItem]
    }

    fun next() {
        if (history.isEmpty()) return

        // Do not go into history beyond the first command.
        if (curHistoryItem <= 0) return
        curHistoryItem--
        text = history[curHistoryItem]
    }

    /**
     * This skips whitespace left of the caret, then the word itself. For "go north" with the caret
     * at 8 it returns 3.
     */
    private fun findLeftWordBoundary(): Int {
        val text = text
        var pos = getCaretPosition()
        if (pos == 0 || text == "") return 0

        var hit = false
        while (pos-- > 0) {
            val c = text[pos]
            val ws = Character.isWhitespace(c)
            if (hit && ws) {
                // if a previous character has hit and current is whitespace
                // move right 1 character and leave loop
                pos++
                break
            }
            if (!ws) hit = true
        }
        if (pos < 0) pos = 0
        return pos
    }

    private fun findRightWordBoundary(): Int {
        val text = text
        val max = text.length
        var pos = getCaretPosition()

        // this is already pointing to the end of the text
        if (pos == max) return max

        // Scanning starts one past the caret and returns the next whitespace index or the text
        // length. For "go north" with the caret at 0 it returns 2.
        while (++pos < max) {
            if (Character.isWhitespace(text[pos])) break
        }
        if (pos > max) pos = max
        return pos
    }

    fun debug(message: String) {
        var msg = message
        if (DEBUG) {
            msg = "ClientInput: $msg"
            println(msg)
            DebugManager.message(msg)
        }
    }

    override fun toString(): String {
        return "ClientInput"
    }

    // used to ignore the 'non-smart' smart quotes...
    fun ignoreNextQuote() {
        ignoreNextQuote = true
    }

    private inner class InputMouseAdapter : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            requestFocus()

            // show the popup menu unless the primary button is down;
            // otherwise enable command entry.
            if (e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK == 0) {
                InputPopupMenu(this@ClientInput, e.x, e.y)
            } else {
                gameWin.inputRouter?.enableCommands()
            }
        }
    }

    inner class InputPopupMenu(parent: JComponent, x: Int, y: Int) : JPopupMenu() {
        init {
            val cut = JMenuItem("Cut")
            cut.addActionListener { e: ActionEvent? -> performCut() }
            add(cut)
            cut.isEnabled = text != null
            val copy = JMenuItem("Copy")
            copy.addActionListener { e: ActionEvent? -> performCopy() }
            add(copy)
            copy.isEnabled = text != null
            val paste = JMenuItem("Paste")
            paste.addActionListener { e: ActionEvent? -> performPaste() }
            add(paste)
            paste.isEnabled = true
            show(parent, x, y)
        }
    }

    /**
     * This cuts the whole line, not just the current selection.
     */
    private fun performCut() {
        // a select is normal here
        eraseLine()
    }

    private fun performCopy() {
        selectAll()
        copy()
    }

    private fun performPaste() {
        paste()
    }

    fun askForFocus() {
        requestFocusInWindow()
    }

    inner class MyFocusListener : FocusListener {
        override fun focusGained(e: FocusEvent) {
            val s = e.source.toString() + " gained focus from " + e.oppositeComponent
            println(s)
        }

        override fun focusLost(e: FocusEvent) {
            val s = e.source.toString() + " lost focus to " + e.oppositeComponent
            println(s)
        }
    }

    private fun isLocalCommand(cmd: String): Boolean {
        var local = false
        if (cmd == "#builder-mode") {
            local = true
            val gameWindow = Client.gameWindow
            gameWindow?.showBuilderDialog()
        }
        return local
    }

    companion object {
        private const val INITIAL_TEXT_COLUMNS = 20
        private const val DEFAULT_HISTORY_LENGTH = 50

        var DEBUG = false
        /**
         * Only getInstance sets this, and the constructor stays public.
         */
        var instance: ClientInput? = null

        fun getInstance(parent: GameWindow): ClientInput {
            return instance ?: ClientInput(parent).also { instance = it }
        }

        /**
         * History and its cursor live in the companion, so every ClientInput shares them.
         */
        private var curHistoryItem = -1
        private val history = LinkedList<String>()
    }
}
