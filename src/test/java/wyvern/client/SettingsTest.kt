package wyvern.client

import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.JRadioButton
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import wyvern.client.dialogs.FontPane
import wyvern.client.dialogs.OptionPane
import wyvern.client.dialogs.StylePane
import wyvern.common.util.UserProps

/** Each Settings tab changes the client now and saves what the next start reads back. */
class SettingsTest {
    private val window = ClientHarness.window

    private fun savedSetting(name: String) = UserProps("client.ini").getProperty(name)

    private fun onEdt(body: () -> Unit) = SwingUtilities.invokeAndWait(body)

    @Test
    fun colorSchemeReskinsTheWindowAndIsSaved() {
        val schemes = ClientStyle.ColorScheme.values()
        fun choose(scheme: ClientStyle.ColorScheme) = onEdt {
            ClientHarness.all(StylePane(window)).filterIsInstance<JRadioButton>().toList()[schemes.indexOf(scheme)].doClick()
        }
        choose(ClientStyle.ColorScheme.CLASSIC_LIGHT)
        ClientHarness.waitFor("the classic text colour") { window.clientInput!!.foreground == ClientStyle.CLASSIC_TEXT }
        assertEquals(ClientStyle.ColorScheme.CLASSIC_LIGHT.key, savedSetting("style.color.scheme"))
        choose(ClientStyle.ColorScheme.MODERN)
        ClientHarness.waitFor("the modern text colour") { window.clientInput!!.foreground != ClientStyle.CLASSIC_TEXT }
    }

    @Test
    fun generalCheckboxAndMuteAreSaved() {
        val echoWasOn = Config.isPropertySet(OptionPane.KEY4)
        fun toggleEcho() = onEdt { ClientHarness.find<JCheckBox>(OptionPane(window)) { it.actionCommand == OptionPane.KEY4 }.doClick() }
        toggleEcho()
        assertEquals((!echoWasOn).toString(), savedSetting(OptionPane.KEY4))
        toggleEcho()

        val soundWasOn = Config.isPropertySet("audio")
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
            lists.first { it.model.size == 17 }.setSelectedValue("20", false)
            ClientHarness.find<AbstractButton>(pane) { it.text == "Apply" }.doClick()
            assertEquals(20, inventory.font.size)
            ClientHarness.find<AbstractButton>(pane) { it.text == "Reset to Default" }.doClick()
        }
        assertEquals(before, inventory.font.size)
    }
}
