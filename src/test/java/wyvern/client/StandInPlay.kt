package wyvern.client

import java.awt.Component
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities
import java.io.File
import wyvern.common.util.FileCache
import wyvern.standin.StandInGameServer
import wyvern.stubs.web.ContentStandIn

/**
 * The client of ClientHarness, connected through its own path (Client.port, Client.connect) to the
 * stand-in game server, which runs in this JVM on a free loopback port.
 */
object StandInPlay {
    val server: StandInGameServer by lazy { StandInGameServer(0).start() }
    val window: GameWindow get() = ClientHarness.window

    // The tiles the content stand-in would serve are put in the cache first, so their MD5s match.
    private val tiles by lazy {
        for (tile in listOf(1, 2, 3, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 30, 31)) {
            File(FileCache.cacheDir, "art/game/${StandInGameServer.tilePath(tile)}.png").apply { parentFile.mkdirs() }
                .writeBytes(ContentStandIn.placeholderPng(StandInGameServer.tilePath(tile)))
        }
    }

    /** Connects unless already connected, and waits for the welcome that ends registration. */
    fun connected(): GameWindow {
        val win = window
        tiles
        if (!Client.connected || Client.connector?.isConnected != true) {
            val welcomes = outputText().split("plain stand-in").size
            Client.port = server.port
            SwingUtilities.invokeAndWait { Client.instance.connect("127.0.0.1", "tester") }
            ClientHarness.waitFor("registration") { outputText().split("plain stand-in").size > welcomes }
            heard("#refresh")
        }
        return win
    }

    /** Sends a command through the client and waits until the stand-in has read it. */
    fun send(cmd: String) {
        val before = server.heard.size
        SwingUtilities.invokeAndWait { window.clientInput!!.sendCommand(cmd) }
        ClientHarness.waitFor("the stand-in to read $cmd") { server.heard.drop(before).contains(cmd) }
    }

    /** Waits until the stand-in has read a line starting with [prefix]; returns the last one. */
    fun heard(prefix: String): String {
        ClientHarness.waitFor("a line starting with $prefix") { server.heard.toList().any { it.startsWith(prefix) } }
        return server.heard.toList().last { it.startsWith(prefix) }
    }

    fun outputText(output: ServerOutput? = window.serverOutput): String =
        output!!.document.let { it.getText(0, it.length) }

    fun waitForOutput(text: String) = ClientHarness.waitFor("output \"$text\"") { outputText().contains(text) }

    /** Waits for a visible window of the given class (and title, when given) and returns it. */
    fun <T : Window> shown(type: Class<T>, title: String? = null): T {
        var found: T? = null
        ClientHarness.waitFor("a ${type.simpleName} window") {
            found = Window.getWindows().filter { type.isInstance(it) && it.isVisible }.map { type.cast(it) }
                .lastOrNull { title == null || texts(it).any { t -> t.contains(title) } }
            found != null
        }
        return found!!
    }

    /** The popup menu on show. */
    fun shownPopup(): JPopupMenu {
        ClientHarness.waitFor("a popup menu") { MenuSelectionManager.defaultManager().selectedPath.firstOrNull() is JPopupMenu }
        return MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu
    }

    fun <T : Component> components(root: Component, type: Class<T>): List<T> =
        ClientHarness.all(root).filter { type.isInstance(it) }.map { type.cast(it) }.toList()

    private fun texts(root: Component): List<String> =
        components(root, javax.swing.JLabel::class.java).map { it.text ?: "" } +
            components(root, javax.swing.JOptionPane::class.java).map { it.message.toString() } +
            components(root, AbstractButton::class.java).map { it.text ?: "" }

    fun click(root: Component, text: String) = SwingUtilities.invokeLater {
        components(root, AbstractButton::class.java).first { it.text == text }.doClick()
    }

    /** Picks the entry of the first list in a popup list or menu. */
    fun pick(root: Component, index: Int) = SwingUtilities.invokeLater {
        components(root, JList::class.java).first().selectedIndex = index
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(owner) as T
}
