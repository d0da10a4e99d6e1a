/*
 * Extension helpers for Swing text components, strings and windows. addChangeListener turns
 * document inserts, removals and attribute changes into ChangeEvents delivered later on the event
 * thread, merging bursts, and moves with the component if its document is replaced. capitalized
 * title-cases a lowercase first character, and renderFrame paints a window's components through a
 * two-buffer strategy.
 */
package wyvern.client.util

import java.awt.Window
import java.util.Locale

import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document
import javax.swing.text.JTextComponent

/**
 * lastChange counts edits, and each edit queues a check with invokeLater; only the first check
 * that runs after new edits notifies, so three edits in one event cause one stateChanged. The
 * event's source is the listener object, not the text component.
 */
fun JTextComponent.addChangeListener(changeListener: ChangeListener) {
    val dl = object : DocumentListener {
        private var lastChange = 0
        private var lastNotifiedChange = 0

        override fun insertUpdate(e: DocumentEvent) {
            changedUpdate(e)
        }

        override fun removeUpdate(e: DocumentEvent) {
            changedUpdate(e)
        }

        override fun changedUpdate(e: DocumentEvent?) {
            lastChange++

            SwingUtilities.invokeLater {
                if (lastNotifiedChange != lastChange) {
                    lastNotifiedChange = lastChange
                    changeListener.stateChanged(ChangeEvent(this))
                }
            }
        }
    }

    // When the document is swapped, the listener moves from the old document to the new one and a
    // change is reported, because the text may differ.
    addPropertyChangeListener("document") { e ->
        (e.oldValue as? Document)?.removeDocumentListener(dl)
        (e.newValue as? Document)?.addDocumentListener(dl)
        dl.changedUpdate(null)
    }

    document?.addDocumentListener(dl)
}

/**
 * Only the first character changes, using the default locale, so "north gate" becomes "North
 * gate"; an empty string is returned as is.
 */
fun String.capitalized(): String =
    if (isNotEmpty()) this[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + substring(1)
    else this

/**
 * createBufferStrategy needs a displayable window; any exception, including that one, is printed
 * and the frame is dropped.
 */
fun Window.renderFrame() {
    try {
        if (bufferStrategy == null) {
            createBufferStrategy(2);
        }

        val strategy = bufferStrategy
        // Redraw until the buffer contents survive both rendering and showing
        do {
            do {
                strategy.drawGraphics.run {
                    try {
                        paintComponents(this)
                    }
                    finally {
                        // Releases each pass's Graphics even when painting throws.
                        dispose()
                    }
                }
            } while (strategy.contentsRestored())
            strategy.show()
        } while (strategy.contentsLost())
    }
    catch (x: java.lang.Exception) {
        x.printStackTrace()
    }
}
