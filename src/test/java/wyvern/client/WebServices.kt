package wyvern.client

import java.awt.Component
import java.awt.Window
import java.io.File
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import wyvern.standin.StandInGameServer
import wyvern.stubs.web.ApiStandIn
import wyvern.stubs.web.ContentStandIn
import wyvern.stubs.web.ValetStandIn

/**
 * The web stand-ins (content, API, valet) and two game stand-ins on free loopback ports, started
 * once per test JVM before the client, with the settings that point the client at them: the
 * client.ini keys api.service.url and content.service.url in ~/.client.ini (user.home is
 * target/test-home) and the system property valet.service.url; the same file binds F2 to a macro.
 */
object WebServices {
    val content = ContentStandIn(0)
    val api = ApiStandIn(0)
    val gameA = StandInGameServer(0).start()
    val gameB = StandInGameServer(0).start()
    val valet = ValetStandIn(0, listOf("127.0.0.1 ${gameA.port}", "127.0.0.1 ${gameB.port}"))

    init {
        val home = File(System.getProperty("user.home")).apply { mkdirs() }
        File(home, ".client.ini").writeText(
            "api.service.url=http://127.0.0.1:${api.port}\ncontent.service.url=http://127.0.0.1:${content.port}\nmacro.f2=look\n")
        System.setProperty("valet.service.url", "http://127.0.0.1:${valet.port}")
    }

    fun start() = Unit

    fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun showingWindows(): List<Window> = onEdt { Window.getWindows().filter { it.isShowing } }

    inline fun <reified T : Component> findShowing(crossinline test: (T) -> Boolean = { true }): T? =
        showingWindows().asSequence().flatMap { ClientHarness.all(it) }.filterIsInstance<T>().firstOrNull { it.isShowing && test(it) }

    /** Waits for a showing, enabled button with this text and clicks it on the event thread. */
    fun click(text: String) {
        var button: AbstractButton? = null
        ClientHarness.waitFor("button '$text'") {
            button = findShowing<AbstractButton> { it.text == text && it.isEnabled }
            button != null
        }
        SwingUtilities.invokeLater { button!!.doClick() }
    }

    /** The text of the main output pane. */
    fun output(): String = onEdt { StandInPlay.outputText() }
}
