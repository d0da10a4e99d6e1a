/*
 * Covers key handling on the client's command line and its input router. Shipped bindings edit the
 * text. A key assigned in KeyPane is saved to client.ini and then takes effect. Macro keys send
 * commands, and Ctrl-B toggles builder mode. Entered lines can be recalled from history. Key
 * presses are handed straight to handleKeyDown on the event thread; only KeyPane's typed character
 * goes through the focus manager, so that the field's own listeners see it.
 */
package wyvern.client

import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JList
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import wyvern.common.util.UserProps
import wyvern.client.dialogs.KeyPane

class KeyboardTest {
    /**
     * This is resolved when the test instance is built, which starts the client through
     * ClientHarness.window on its first use.
     */
    private val input = ClientHarness.window.clientInput!!

    /**
     * Builds a KEY_PRESSED event with no character and calls the handler directly; callers wrap it
     * in invokeAndWait.
     */
    private fun press(code: Int, modifiers: Int) =
        input.handleKeyDown(KeyEvent(input, KeyEvent.KEY_PRESSED, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED))

    /**
     * The caret is set after the text, because setting the text moves the caret.
     */
    private fun typeLine(text: String, caret: Int) = SwingUtilities.invokeAndWait {
        input.text = text
        input.caretPosition = caret
    }

    @Test
    fun shippedBindingEditsTheCommandLine() {
        typeLine("look north", 10)
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK) }
        // This is waited for rather than asserted, so a caret move that the handler queues also
        // counts.
        ClientHarness.waitFor("the caret at the start") { input.caretPosition == 0 }
        SwingUtilities.invokeAndWait { input.showField() }
        typeLine("look north", 5)
        // Alt-D with the caret at 5 deletes from the caret to the end of the word: "look north"
        // becomes "look ". Ctrl-D at 0 deletes one character forward, which gives "ook north".
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK) }
        assertEquals("look ", input.text)
        typeLine("look north", 0)
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK) }
        assertEquals("ook north", input.text)
    }

    @Test
    fun keyAssignedInSettingsIsSavedAndEditsTheCommandLine() {
        lateinit var pane: KeyPane
        SwingUtilities.invokeAndWait {
            pane = KeyPane()
            // Selects the endLine macro, and handleSelection loads it into the pane.
            ClientHarness.find<JList<*>>(pane).selectedIndex = KeyPane.MACROS.indexOf("endLine")
            pane.handleSelection()
            val key = ClientHarness.find<KeyPane.NewTextField>(pane)
            pane.handleKeyTyped(KeyEvent(key, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_X, 'x'))
            // A typed 'y' follows the Alt-X press. The saved value is still "Alt-x", so only the
            // press sets the binding.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(key, KeyEvent(key, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, 'y'))
            ClientHarness.find<JButton>(pane) { it.text == "Assign" }.doClick()
        }
        // A new UserProps reads client.ini, so the binding must already have been written to the
        // file.
        assertEquals("Alt-x", UserProps("client.ini").getProperty("kbd.endLine"))
        typeLine("look north", 0)
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK) }
        // The caret reaching 10, the length of "look north", shows the new binding moved it to the
        // end of the line.
        ClientHarness.waitFor("the caret at the end") { input.caretPosition == 10 }

        SwingUtilities.invokeAndWait { ClientHarness.find<JButton>(pane) { it.text == "Reset All" }.doClick() }
        // Reset All restores the shipped binding and writes it back to client.ini.
        assertEquals("Ctrl-e", UserProps("client.ini").getProperty("kbd.endLine"))
    }

    @Test
    fun macroKeysGoToTheServerAndCtrlBTogglesTheBuilder() {
        val win = StandInPlay.connected()
        val router = win.inputRouter!!
        fun key(code: Int, modifiers: Int = 0) = SwingUtilities.invokeAndWait {
            router.handleKeyDown(KeyEvent(win, KeyEvent.KEY_PRESSED, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED))
        }
        val heard = StandInPlay.server.heard
        // Only lines the server hears after this point are checked, so output from earlier tests
        // cannot satisfy heardSince.
        val before = heard.size
        fun heardSince(line: String) = ClientHarness.waitFor("the stand-in to read $line") { heard.drop(before).contains(line) }
        SwingUtilities.invokeAndWait { win.setMacroMode() }
        // In macro mode, N sends "n" and F2 sends "look".
        key(KeyEvent.VK_N)
        heardSince("n")
        key(KeyEvent.VK_F2)
        heardSince("look")
        assertEquals(false, heard.drop(before).contains("f2"), "a macro key sends its command, not its name")
        val builderWasOpen = win.isBuilderMode
        key(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK)
        ClientHarness.waitFor("the builder to toggle") { win.isBuilderMode != builderWasOpen }
        // Two toggles return builder mode to where it started. Both the on line and the off line
        // must arrive, in whichever order the starting state gives them.
        key(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK)
        ClientHarness.waitFor("the builder to toggle back") { win.isBuilderMode == builderWasOpen }
        heardSince("#builder on")
        heardSince("#builder off")
    }

    @Test
    fun enteredCommandsAreKeptInHistory() {
        val win = StandInPlay.connected()
        for (cmd in listOf("look", "inventory")) {
            // The caret goes at the end of the line, as if each command had been typed.
            typeLine(cmd, cmd.length)
            SwingUtilities.invokeAndWait { win.inputRouter!!.sendCommand() }
            StandInPlay.heard(cmd)
        }
        SwingUtilities.invokeAndWait {
            // Two steps back reach the older entry, "look", and one step forward returns to
            // "inventory".
            input.prev()
            input.prev()
            assertEquals("look", input.text)
            input.next()
            assertEquals("inventory", input.text)
        }
    }
}
