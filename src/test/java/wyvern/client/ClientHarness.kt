package wyvern.client

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import javax.swing.SwingUtilities

/**
 * Starts the client once per test JVM, as Client.main does (under Xvfb), after the web stand-ins
 * (WebServices) it is pointed at, and hands out its window.
 * Surefire points user.home at target/test-home, so the settings and caches the client writes stay
 * there; each run starts it empty, as for a new user.
 */
object ClientHarness {
    val window: GameWindow by lazy {
        File(System.getProperty("user.home")).deleteRecursively()
        WebServices.start()
        Client.instance.start()
        Client.gameWindow!!
    }

    /** Waits until everything queued on the event thread so far has run. */
    fun flushEdt() = SwingUtilities.invokeAndWait { }

    /** Polls until the condition holds, flushing the event thread in between; fails after 20 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            flushEdt()
            Thread.sleep(20)
        }
    }

    /** The root and every component below it, depth first. */
    fun all(root: Component): Sequence<Component> = sequenceOf(root) +
        ((root as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())

    inline fun <reified T : Component> find(root: Container, noinline test: (T) -> Boolean = { true }): T =
        all(root).filterIsInstance<T>().first(test)

    /** Runs the opener on the event thread (it may block in a modal dialog) and returns the dialog it shows. */
    fun openDialog(opener: () -> Unit): JDialog {
        val showing = Window.getWindows().filter { it.isShowing }.toSet()
        SwingUtilities.invokeLater(opener)
        var dialog: JDialog? = null
        waitFor("a dialog") {
            dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it !in showing }
            dialog != null
        }
        return dialog!!
    }

    /** The text of every label and text field below the root. */
    fun texts(root: Container): List<String> =
        all(root).mapNotNull { (it as? JLabel)?.text ?: (it as? JTextComponent)?.text }.toList()
}
