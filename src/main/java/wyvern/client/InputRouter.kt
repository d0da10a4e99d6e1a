package wyvern.client

import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.AbstractButton

/**
 * A KeyListener that "routes" incoming key events to the
 * appropriate places.
 * There are basically two modes: command mode or "macro" mode.
 *
 * In MACRO mode, keys are treated as macros. The keys are send
 * to the server without any leading text (no "" or "say").
 * <br/>
 * The ENTER key toggles to the second mode: the COMMAND mode.
 *
 * In COMMAND mode, the command is typed into the input field,
 * and sent to the server.
 * <br/>
 * A QUOTE inserts a "say" prefix. Pressing ENTER again changes back to
 * MACRO mode.
 */
class InputRouter(
        // reference to main class
        val gameWin: GameWindow
) : KeyAdapter() {

    // the two global "states"
    private val MACRO_MODE = 0
    private val COMMAND_MODE = 1

    // "real" macros mapped to server commands.
    // e.g.: ("^m" = "menu"), etc.
    private val macros: MutableMap<String, String> = mutableMapOf()

    // maps key names to a "printable" equivalent
    private val mappings: MutableMap<String, String> = mutableMapOf(
        "back quote" to "`",
        "left" to "arrow_left",
        "\u2190" to "arrow_left",
        "right" to "arrow_right",
        "\u2192" to "arrow_right",
        "up" to "arrow_up",
        "\u2191" to "arrow_up",
        "down" to "arrow_down",
        "\u2193" to "arrow_down",
        "scroll lock" to "scroll_lock",
        "num lock" to "num_lock",
        "caps lock" to "caps_lock",
        "print screen" to "print_screen",
        "page down" to "page_down",
        "page up" to "page_up",
        // numpad
        "\u2328-0" to "numpad_0",
        "\u2328-1" to "numpad_1",
        "\u2328-2" to "numpad_2",
        "\u2328-3" to "numpad_3",
        "\u2328-4" to "numpad_4",
        "\u2328-5" to "numpad_5",
        "\u2328-6" to "numpad_6",
        "\u2328-7" to "numpad_7",
        "\u2328-8" to "numpad_8",
        "\u2328-9" to "numpad_9",
        "home" to "home_key",
        "end" to "end_key",
        "insert" to "insert_key",
        "delete" to "delete_key",
        "escape" to "escape_key"
    )

    // initial state
    var mode = MACRO_MODE
        private set

    init {
        createMacroTable()
    }

    // a custom layout can use items named "macro.xxx" to execute
    // client commands or to send server commands.
    // these are cached here into the above table macros[]
    private fun createMacroTable() {
        val props = Config.settings
        val e = props.keys()
        while (e.hasMoreElements()) {
            // Every settings key is cast to String, so a non-String key would throw a
            // ClassCastException here, while the constructor is still running.
            val o = e.nextElement() as String
            if (o.startsWith("macro.")) {
                val command = props[o] as String
                // Strips the six-character "macro." prefix, e.g. key "macro.^m" with value "menu"
                // is stored as macros["^m"] = "menu".
                val macro = o.substring(6, o.length)
                macros[macro] = command
            }
        }
    }

    override fun keyReleased(e: KeyEvent) {
    }

    override fun keyPressed(e: KeyEvent) {
        handleKeyDown(e)
    }

    // core method. checks for macros and possibly forwards them to
    // the sendKeyToServer() method
    // called from keyPressed()
    fun handleKeyDown(e: KeyEvent) {
        // "UI keys" should not be eaten away just because we are
        // in a mode for sending macros....
        // They should be processed normally as KeyEvents (and the
        // mnemonics in focused menu items should do their work)
        if (isUIKey(e)) {
            return
        }

        // Every non-UI key is consumed from here on, including keys that are later dropped in
        // COMMAND mode.
        e.consume()

        // make an esc key event dismiss open menus and its parent
        // popups
        if (e.getExtendedKeyCode() == KeyEvent.VK_ESCAPE) {
            gameWin.dismissAllPopups()
            return
        }

        var key = getKeyName(e)
        // Spaces become underscores, so multi-word names compare as single tokens in
        // handleLocalMacro.
        key = key.replace(' ', '_') // make tokens out of that

        // check for macros that switch the mode, eat event (side effects)
        if (handleLocalMacro(key, e)) {
            return
        }

        // cannot send keys as macros if the command mode is set!
        if (mode == MACRO_MODE)
            // In COMMAND mode a key that no local macro handles is not sent, but it has still been
            // consumed.
            sendKeyToServer(e)
    }

    /**
     * This looks like "hot-coding":   we manually check for
     * keys that should be treated as UI events and routed as
     * usual for an AWT KeyListener.
     */
    private fun isUIKey(event: KeyEvent): Boolean {
        val c = event.keyChar
        // Only letters can match a menu mnemonic; anything else goes on as a macro.
        if (!Character.isLetter(c)) return false

        // UI keys have a reasonably "special" modifier
        val modifiers = event.modifiersEx
        // The modifiers must be exactly ALT, so Alt+Shift+letter is not treated as a UI key.
        if (modifiers != InputEvent.ALT_DOWN_MASK) return false

        val uc = Character.toUpperCase(c)
        val lc = Character.toLowerCase(c)

        // now we check against matching mnemonics.
        // if there is no menu with a matching mnemonic, we will
        // send the key event as a usual macro....
        //
        val kids = gameWin.jMenuBar.components
        for (component in kids) {
            val kid = component as? AbstractButton ?: continue

            // the mnemonic may be stored as upper or lower case,
            // so both variants are checked
            val m = kid.mnemonic
            // A mnemonic of 0 means the menu has none, so it is skipped.
            if (m > 0 && (lc.code == m || uc.code == m)) {
                return true
            }
        }
        return false
    }

    /**
     * Send a key to the server. Handles all special keys and macros.
     */
    private fun sendKeyToServer(e: KeyEvent) {
        val key = getKeyName(e)
        // if it's a modifier key (e.g. shift), don't send it. Caps Lock alone has no name at all.
        if (key.isNotEmpty() && !key.endsWith("alt.") && !key.endsWith("lock.") && !key.endsWith("ctrl.") && !key.endsWith("meta.") && !key.endsWith("shift.")) {
            // A key named in the macro table sends its command instead of its name.
            if (key != "⌘")
                gameWin.clientInput?.sendCommand(key.replace(' ', '_').let { macros[it] ?: it })
        }

    }

    private fun getKeyName(e: KeyEvent): String {

        val code = e.keyCode

        var key = KeyEvent.getKeyText(code)
        // "Enter" keeps its case here; handleLocalMacro lowercases the name before comparing.
        if (key != "Enter")
            key = key.lowercase()

        // After lowercasing, an unrecognized code's text starts with "unknown"; it is replaced by
        // a fixed symbol or by the typed character.
        if (key.startsWith("unknown")) {
            // raw key codes that getKeyText() does not know
            key = when (code) {
                186 -> ";"
                187 -> "="
                188 -> ","
                189 -> "-"
                190 -> "."
                191 -> "/"

                219 -> "["
                220 -> "\\"
                221 -> "]"

                else -> e.keyChar.toString()
            }

        } else if (mappings.containsKey(key)) {
            // The mappings keys are lowercase to match the lowercased text, e.g. "page down"
            // becomes "page_down".
            key = mappings[key]!!
        }

        val modifiers = e.modifiersEx
        val name = StringBuilder()

        // Prefixes are always added in the order ctrl, alt, shift, meta, e.g. Ctrl+Shift+Z gives
        // "ctrl.shift.z", so exact-match tables must use this order.
        if (modifiers and KeyEvent.CTRL_DOWN_MASK != 0)
            name.append("ctrl.")
        if (modifiers and KeyEvent.ALT_DOWN_MASK != 0)
            name.append("alt.")
        if (modifiers and KeyEvent.SHIFT_DOWN_MASK != 0)
            name.append("shift.")
        if (modifiers and KeyEvent.META_DOWN_MASK != 0)
            name.append("meta.")

        // A pressed modifier key adds only its prefix, not its own name as well.
        if (code != KeyEvent.VK_CONTROL &&
            code != KeyEvent.VK_CAPS_LOCK &&
            code != KeyEvent.VK_META &&
            code != KeyEvent.VK_ALT &&
            code != KeyEvent.VK_SHIFT
        )
            name.append(key)

        return name.toString()
    }

    // called by handleKeyDown()
    //
    // if this method handles all the interested keys, we should disable
    // the rest of the macro table handling. if this method returns
    // "true" then we don't proceed to that part
    private fun handleLocalMacro(keyName: String, e: KeyEvent): Boolean {
        val key = keyName.lowercase()
        val code = e.keyCode

        // The key code is compared regardless of modifiers, so a shifted slash also toggles the
        // mode.
        if (code == KeyEvent.VK_SLASH || key == "slash") {
            handleEnterKey(e)
            return true
        }

        if (code == KeyEvent.VK_ENTER || key == "enter" || key == "eingabe") {
            handleEnterKey(e)
            return true
        }

        // builder keys
        if (isBuilderKey(key)) {
            return true
        }

        // quotes freshly open "say" command
        if (key == "quote") {
            handleTalk(e)
            return true
        }

        // ctrl-c copies marked text
        if (key == "ctrl.c") {
            // Throws if serverOutput is null.
            gameWin.serverOutput!!.copy()
            return true
        }
        return false
    } //handleLocalMacro

    //
    // Following isBuilderKey() method and it's sub methods:
    // allows keyboard shortcuts for builder tool-pane
    //
    @Suppress("SpellCheckingInspection")
    private fun isBuilderKey(keyName: String): Boolean {
        // Outside builder mode only ctrl.b is intercepted, so plain letters such as "e" still go
        // to the server as macros.
        if (!gameWin.isBuilderMode) {
            if (keyName == "ctrl.b") {
                gameWin.showBuilderDialog()
                return true
            }
            return false
        }

        // in builder mode, intercept tool-pane keys:
        return when(keyName) {
            "ctrl.b" -> {
                // In builder mode ctrl.b hides the builder rather than opening it again.
                gameWin.builder?.isVisible = false
                true
            }

            "ctrl.t" ->  {
                gameWin.mapDisplay?.toggleBorders()
                return true
            }

            "ctrl.g" -> {
                gameWin.mapDisplay?.toggleGridLines()
                return true
            }
            "ctrl.i" -> {
                gameWin.clientCommand("#builder seeInvis")
                return true
            }

            "a"         -> return false        // not intercepted
            "ctrl.d",
            "d"         -> return selectBuilderTool("dropper")
            "e"         -> return selectBuilderTool("eraser")
            "ctrl.e"    -> return selectBuilderTool("eraser")

            "f"         -> return selectBuilderTool("fill")
            "ctrl.f"    -> return selectBuilderTool("search")
            "s"         -> return selectBuilderTool("select")
            "v"         -> return selectBuilderTool("pencil")
            "w"         -> return selectBuilderTool("walk")

            "z"         -> return selectBuilderTool("look")

            "\u232b",
            "backspace" -> return selectBuilderTool("back")
            "ctrl.w"    -> return selectBuilderTool("walk")

            "ctrl.z"    -> return selectBuilderTool("undo")
            "shift.u"   -> return selectBuilderTool("undo")
            "ctrl.p"    -> return selectBuilderTool("pencil")
            "ctrl.l"    -> return selectBuilderTool("lights")

            "shift.r"   -> return selectBuilderTool("redo")
            "shift.backspace",
            "shift.⌫"   -> return selectBuilderTool("forward")

            else        -> {
                return false
            }
        }
    }

    /**
     * Returns null for any tool name not listed.
     */
    fun getShortcutForTool(name: String): String? {
        return when(name) {
            "eraser" -> "e"
            "lights" -> "ctrl-l"
            "pencil" -> "v"
            "search" -> "ctrl.f"
            "select" -> "s"
            "forward" -> "shift-backspace"
            "back" -> "backspace"
            "fill" -> "f"
            "look" -> "z"
            "redo" -> "shift-r"
            "undo" -> "ctrl-z"
            "walk" -> "w"
            "dropper" -> "d"
            else -> null
        }
    }

    /**
     * Always returns true, so the key is consumed even when the builder or its tools are null.
     */
    private fun selectBuilderTool(name: String): Boolean {
        gameWin.builder?.tools?.selectTool(name)
        return true
    }

    // called from sendCommand()
    private fun handleLocalCommand(command: String): Boolean {

        // "#debug ....": set or reset debug topics
        if (command.startsWith("#debug")) {
            // The "#debug" prefix also matches longer words that start with it.
            DebugManager.debugCommand(command)
            // Only "#debug" commands are saved to history here; "local.borders" is not.
            gameWin.clientInput!!.saveToHistory(command)
            return true
        }

        // "local.borders": toggle display of the map borders (debugging)
        if (command == "local.borders") {
            gameWin.mapDisplay!!.toggleBorders()
            return true
        }

        return false
    }

    /**
     * Might be "open command field" or "send command+close command field"
     * depending on current mode.
     */
    private fun handleEnterKey(event: KeyEvent) {
        debug("InputRouter.handleEnterKey: $event")

        event.consume()

        // switch modes. this may close and open the command input field
        // when returning from COMMAND to MACRO mode: send cmd to server
        if (mode == MACRO_MODE) {
            // ENTER toggles: in MACRO mode it opens the field, in COMMAND mode it sends the
            // command and closes the field.
            enableCommands()
        } else {
            sendCommand()
        }
    }

    /**
     * Is called on a ' (quote) in macro mode.
     * It opens the command editing field (if not already) and writes
     * "say " into it. The quote itself is "consumed" by this local macro.
     */
    private fun handleTalk(event: KeyEvent) {
        if (mode == MACRO_MODE) {
            event.consume() // otherwise it's put into serverInput after 'say '
            enableCommands()
            gameWin.clientInput!!.ignoreNextQuote()
            gameWin.clientInput!!.text = "say "
        }
    }

    /**
     * Publicly open command line and send command mode on my KeyListener.
     */
    fun enableCommands() {
        // The mode changes even when clientInput is null, in which case no field is shown.
        setMacroMode(false)

        val input = gameWin.clientInput
        if (input != null) {
            input.showField()
            gameWin.setCommandMode()
            input.askForFocus()
        }
    }

    /**
     * Fetch command, log in history and send input to server.
     */
    fun sendCommand() {
        debug("InputRouter.sendCommand()")
        val input = gameWin.clientInput
        // The mode returns to MACRO before the command is handled, so local and empty commands
        // still leave COMMAND mode.
        setMacroMode(true)
        // Throws if clientInput is null, after the mode has already been reset.
        val cmd = input!!.text
        debug("got command: $cmd")
        // The field is cleared and hidden before dispatch, so a failing send does not leave the
        // field open.
        input.text = ""
        input.hideField()
        gameWin.setMacroMode()
        if (handleLocalCommand(cmd)) {
            return
        }

        // Empty input only closes the field; nothing is sent.
        if (cmd.isNotEmpty())
            input.sendCommand(cmd, true)
    }

    // publics
    fun setMacroMode(macros: Boolean) {
        debug("setting macro mode to: $macros")
        mode = if (macros) MACRO_MODE else COMMAND_MODE
    }

    // a convenience method since Java has no #IF feature like C++ :-( ...
    fun debug(msg: String) {
        // DEBUG is in the companion object, so it switches output for every InputRouter at once.
        if (DEBUG) {
            println(msg)
            DebugManager.message(msg)
        }
    }

    companion object {
        var DEBUG = false
    }
}
