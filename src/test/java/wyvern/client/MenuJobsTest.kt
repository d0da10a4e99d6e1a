/*
 * Drives the dialogs behind the Game, Help, Commands and View menus. For each one it checks what
 * is sent to the server, what is refused with a message, and what is saved to client.ini. Modal
 * dialogs are opened through ClientHarness.openDialog, which queues the opener and waits for a new
 * JDialog to show. Their messages are read with texts and closed with an OK click. Settings are
 * checked by reading client.ini again with a new UserProps.
 */
package wyvern.client

import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import wyvern.client.ClientHarness.all
import wyvern.client.ClientHarness.find
import wyvern.client.ClientHarness.openDialog
import wyvern.client.ClientHarness.texts
import wyvern.client.ClientHarness.waitFor
import wyvern.client.StandInPlay.click
import wyvern.client.dialogs.AboutDialog
import wyvern.client.dialogs.BugDialog
import wyvern.client.dialogs.CommandDialog
import wyvern.common.util.UserProps

/** The Game, Help, Commands and View menus, as a player uses them. */
class MenuJobsTest {
    /**
     * Each access calls connected(), so every use first ensures the client is connected.
     */
    private val win: GameWindow get() = StandInPlay.connected()

    /** Clicks the button and returns the modal message it opens, closed again. */
    private fun messageFrom(dialog: JDialog, button: String): List<String> {
        // The click is queued rather than run in place, because the message it opens is modal and
        // would block until closed.
        val message = openDialog { find<AbstractButton>(dialog) { it.text == button }.doClick() }
        return texts(message).also { click(message, "OK") }
    }

    /**
     * A JMenu keeps its items in its popup rather than as child components, so menuComponents is
     * walked for menus and components for everything else.
     */
    private fun menuItems(c: Component): Sequence<Component> = sequenceOf(c) +
        (if (c is JMenu) c.menuComponents else (c as Container).components).asSequence().flatMap { menuItems(it) }

    private fun menuItem(text: String): JMenuItem =
        menuItems(ClientHarness.window.jMenuBar).filterIsInstance<JMenuItem>().first { it.text == text }

    @Test
    fun aboutShowsTheVersion() {
        val about = openDialog { AboutDialog(ClientHarness.window) }
        assertTrue(texts(about).contains("Version ${Client.getVersionString()}"))
        SwingUtilities.invokeAndWait { about.dispose() }
    }

    @Test
    fun bugReportIsSentAndAnEmptyOneRefused() {
        val w = win
        val empty = openDialog { BugDialog(w) }
        assertTrue(messageFrom(empty, "OK").any { it.contains("You didn't type anything in the report field.") })
        // After the refusal is closed, the empty report dialog is expected to close as well.
        waitFor("the dialog to close") { !empty.isShowing }

        val bug = openDialog { BugDialog(w) }
        SwingUtilities.invokeAndWait { find<JTextComponent>(bug) { it.isEditable }.text = "crash on\nlogin" }
        click(bug, "OK")
        // The newline in the report becomes a space in the sent "bug" line.
        StandInPlay.heard("bug crash on login")
    }

    @Test
    fun commandAndTellDialogsSendTheirCommands() {
        val w = win
        val command = openDialog { CommandDialog(w) }
        SwingUtilities.invokeAndWait { find<JTextComponent>(command) { it.isEditable }.text = "look" }
        click(command, "OK")
        StandInPlay.heard("look")

        val tell = openDialog { menuItem("Tell Someone...").doClick() }
        // Finds the label by its text and takes the first text field in the same parent container.
        fun field(label: String) = find<JLabel>(tell) { it.text == label }.parent.components.filterIsInstance<JTextField>().first()
        SwingUtilities.invokeAndWait { field("Player: ").text = "bob" }
        // With only the player filled in, Send is refused with a message about the second field.
        assertTrue(messageFrom(tell, "Send").any { it.contains("You didn't fill in the second field.") })
        SwingUtilities.invokeAndWait { field("Message: ").text = "hello there" }
        click(tell, "Send")
        StandInPlay.heard("tell bob hello there")
    }

    @Test
    fun crownsAreRefusedWithoutSteamAndAPendingPurchaseIsSentOnConnect() {
        val w = win
        val crowns = openDialog { ActionRouter(w).actionPerformed(ActionEvent(w, 0, "crowns")) }
        SwingUtilities.invokeAndWait { find<JList<*>>(crowns).selectedIndex = 0 }
        val confirm = openDialog { find<AbstractButton>(crowns) { it.text == "Purchase" }.doClick() }
        click(confirm, "Yes")
        // Confirming the purchase while not connected to Steam only prints this line in the
        // output.
        StandInPlay.waitForOutput("Crown purchases unavailable - not connected to Steam.")

        // A pending purchase command saved under txn.cmd is expected to be sent after the next
        // connect.
        Config.setUserProperty("txn.cmd", "#steam crowns pack10 00ff en")
        SwingUtilities.invokeAndWait { win.playerDisconnect() }
        // The wait for the disconnect ensures that connected() on the next line makes a new
        // connection.
        waitFor("the disconnect") { !Client.connected }
        StandInPlay.connected()
        StandInPlay.heard("#steam crowns pack10 00ff en")
        // Once sent, the pending command is removed from client.ini.
        assertEquals(null, UserProps("client.ini").getProperty("txn.cmd"))
    }

    @Test
    fun viewTogglesAreSavedAndLargeViewportsNeedVip() {
        win
        val toolbarShown = Config.isPropertySet("show.toolbar")
        SwingUtilities.invokeAndWait { (menuItem("Show Toolbar")).doClick() }
        // The click writes the flipped value, and the second click restores it for the other
        // tests.
        assertEquals((!toolbarShown).toString(), UserProps("client.ini").getProperty("show.toolbar"))
        SwingUtilities.invokeAndWait { (menuItem("Show Toolbar")).doClick() }

        val viewport = openDialog { menuItem("Map Viewport Size...").doClick() }
        val sizes = all(viewport).filterIsInstance<javax.swing.JComboBox<*>>().first()
        // Takes the first size whose label mentions VIP.
        val vipSize = (0 until sizes.itemCount).map { sizes.getItemAt(it).toString() }.first { it.contains("VIP") }
        // Choosing that size on this account opens a modal refusal, so the selection is made
        // through openDialog.
        val refusal = openDialog { sizes.selectedItem = vipSize }
        assertTrue(texts(refusal).any { it.contains("You must be at least VIP level") })
        click(refusal, "OK")
        SwingUtilities.invokeAndWait { viewport.dispose() }
    }

    @Test
    fun windowSizeAndFullScreenAreKept() {
        val w = ClientHarness.window
        fun saved(name: String) = UserProps("client.ini").getProperty(name)
        SwingUtilities.invokeAndWait { w.setSize(1300, 900) }
        // The new size is written to client.ini some time after the resize, hence the poll.
        waitFor("the saved window size") { saved("window.width") == "1300" && saved("window.height") == "900" }

        SwingUtilities.invokeAndWait { menuItem("Full Screen").doClick() }
        // Full screen makes the window undecorated and saves "true"; the second click saves
        // "false" and restores the decorations.
        assertTrue(w.isUndecorated)
        assertEquals("true", saved("fullscreen.mode"))
        SwingUtilities.invokeAndWait { menuItem("Full Screen").doClick() }
        assertEquals("false", saved("fullscreen.mode"))
        assertTrue(!w.isUndecorated)
    }
}
