package wyvern.client

import javax.swing.SwingUtilities

/**
 * Starts the client once per test JVM, as Client.main does (under Xvfb), after the web stand-ins
 * (WebServices) it is pointed at, and hands out its window.
 * Surefire points user.home at target/test-home, so the settings and caches the client writes stay
 * there.
 */
object ClientHarness {
    val window: GameWindow by lazy {
        WebServices.start()
        Client.instance.start()
        Client.gameWindow!!
    }

    /** Waits until everything queued on the event thread so far has run. */
    fun flushEdt() = SwingUtilities.invokeAndWait { }

    /** Polls until the condition holds, flushing the event thread in between; fails after 10 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            flushEdt()
            Thread.sleep(20)
        }
    }
}
