package wyvern.client

import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import wyvern.client.dialogs.FontPane
import wyvern.client.dialogs.OptionPane
import wyvern.client.dialogs.StylePane
import wyvern.common.util.UserProps
import wyvern.rpc.client.TextStyle

/** Each Settings tab changes the client now and saves what the next start reads back. */
class SettingsTest {
    private val window = ClientHarness.window

    /**
     * A new UserProps is read on each call, so the value is what the next start would read, not a
     * copy held in memory.
     */
    private fun savedSetting(name: String) = UserProps("client.ini").getProperty(name)

    /**
     * invokeAndWait returns only after the body has run on the event thread, so checks made after
     * it see the finished change.
     */
    private fun onEdt(body: () -> Unit) = SwingUtilities.invokeAndWait(body)

    @Test
    fun colorSchemeReskinsTheWindowAndIsSaved() {
        val schemes = ClientStyle.ColorScheme.values()
        fun choose(scheme: ClientStyle.ColorScheme) = onEdt {
            // Relies on the pane's radio buttons being in the same order as ColorScheme.values():
            // the scheme at index 2 is chosen by clicking the third radio button.
            ClientHarness.all(StylePane(window)).filterIsInstance<JRadioButton>().toList()[schemes.indexOf(scheme)].doClick()
        }
        choose(ClientStyle.ColorScheme.CLASSIC_LIGHT)
        // Polled, because the new colours may reach the input field after the click returns.
        ClientHarness.waitFor("the classic text colour") { window.clientInput!!.foreground == ClientStyle.CLASSIC_TEXT }
        assertEquals(ClientStyle.ColorScheme.CLASSIC_LIGHT.key, savedSetting("style.color.scheme"))
        choose(ClientStyle.ColorScheme.MODERN)
        ClientHarness.waitFor("the modern text colour") { window.clientInput!!.foreground != ClientStyle.CLASSIC_TEXT }
    }

    @Test
    fun generalCheckboxesEchoDrawBordersAndAreSavedAndMuteIsSaved() {
        // The starting state is kept so the toggles below can leave echo as it was found.
        val echoWasOn = Config.isPropertySet(OptionPane.COMMAND_ECHO)
        fun toggle(key: String) = onEdt { ClientHarness.find<JCheckBox>(OptionPane(window)) { it.actionCommand == key }.doClick() }
        toggle(OptionPane.COMMAND_ECHO)
        assertEquals((!echoWasOn).toString(), savedSetting(OptionPane.COMMAND_ECHO))
        // If echo was on, the first click turned it off, so it is turned on again for the check;
        // if it was off, the first click turned it on and the toggle after the check turns it off.
        if (echoWasOn) toggle(OptionPane.COMMAND_ECHO)
        val output = StandInPlay.connected().serverOutput!!
        onEdt { window.clientInput!!.text = "wave to the echo"; window.inputRouter!!.sendCommand() }
        ClientHarness.waitFor("the command echoed") {
            // The command text can appear more than once in the output, so the check passes as
            // soon as any occurrence has the TEXT_ECHO style.
            Regex("wave to the echo").findAll(StandInPlay.outputText()).any {
                output.styledDocument.getCharacterElement(it.range.first).attributes.containsAttributes(output.getStyle(TextStyle.TEXT_ECHO))
            }
        }
        if (!echoWasOn) toggle(OptionPane.COMMAND_ECHO)

        val borders = window.mapDisplay!!.drawBorders
        // Toggled twice, so drawBorders ends where it started.
        toggle(OptionPane.TERRAIN_BORDERS)
        assertEquals(!borders, window.mapDisplay!!.drawBorders)
        toggle(OptionPane.TERRAIN_BORDERS)

        val soundWasOn = Config.isPropertySet("audio")
        // The first toggle button in VolumeControls is the sound switch; one click flips the saved
        // "audio" value and the second click restores it.
        onEdt { ClientHarness.find<JToggleButton>(VolumeControls(window)).doClick() }
        assertEquals((!soundWasOn).toString(), savedSetting("audio"))
        onEdt { ClientHarness.find<JToggleButton>(VolumeControls(window)).doClick() }
    }

    @Test
    fun inventoryFontIsAppliedAndReset() {
        val inventory = window.inventoryDisplay as InventoryDisplay
        val before = inventory.font.size
        onEdt {
            val pane = FontPane()
            val lists = ClientHarness.all(pane).filterIsInstance<JList<*>>().toList()
            lists.first().selectedIndex = lists.first().model.size - 1
            lists.first().removeSelectionInterval(lists.first().model.size - 1, lists.first().model.size - 1)
            // The list with 17 entries is taken as the size list, where "20" is chosen.
            lists.first { it.model.size == 17 }.setSelectedValue("20", false)
            ClientHarness.find<AbstractButton>(pane) { it.text == "Apply" }.doClick()
            assertEquals(20, inventory.font.size)
            // Reset runs inside the same event-thread block, so the size check after the block
            // compares with the size read before the test.
            ClientHarness.find<AbstractButton>(pane) { it.text == "Reset to Default" }.doClick()
            lists.first().selectedIndex = 0
            assertTrue(ClientHarness.find<JTextField>(pane).isOpaque, "other types preview without the inventory background")
        }
        assertEquals(before, inventory.font.size)
    }
}
