package wyvern.client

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
    private val input = ClientHarness.window.clientInput!!

    private fun press(code: Int, modifiers: Int) =
        input.handleKeyDown(KeyEvent(input, KeyEvent.KEY_PRESSED, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED))

    private fun typeLine(text: String, caret: Int) = SwingUtilities.invokeAndWait {
        input.text = text
        input.caretPosition = caret
    }

    @Test
    fun shippedBindingEditsTheCommandLine() {
        typeLine("look north", 10)
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK) }
        ClientHarness.waitFor("the caret at the start") { input.caretPosition == 0 }
    }

    @Test
    fun keyAssignedInSettingsIsSavedAndEditsTheCommandLine() {
        SwingUtilities.invokeAndWait {
            val pane = KeyPane()
            ClientHarness.find<JList<*>>(pane).selectedIndex = KeyPane.MACROS.indexOf("endLine")
            pane.handleSelection()
            val key = ClientHarness.find<KeyPane.NewTextField>(pane)
            pane.handleKeyTyped(KeyEvent(key, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_X, 'x'))
            ClientHarness.find<JButton>(pane) { it.text == "Assign" }.doClick()
        }
        assertEquals("Alt-x", UserProps("client.ini").getProperty("kbd.endLine"))
        typeLine("look north", 0)
        SwingUtilities.invokeAndWait { press(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK) }
        ClientHarness.waitFor("the caret at the end") { input.caretPosition == 10 }
    }
}
