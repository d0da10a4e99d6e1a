/*
 * Gives the client's dialogs a shared base: each is undecorated, black and round-cornered, and
 * closes on Escape. Escape on the root pane or in a spinner, and the Cancel button, all go through
 * closeDialog, which hides and disposes. Showing the dialog may start a background loop that calls
 * renderFrame on the event thread about once a second. Hiding or disposing ends that loop, and a
 * generation counter ends any older one.
 */
package wyvern.client.dialogs

import java.awt.Color
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import wyvern.client.Steam
import wyvern.client.util.SwingUtils
import wyvern.client.util.renderFrame
import wyvern.client.util.WyvernUIButton

open class EscapeDialog : JDialog {

    constructor(parent: JFrame) : super(parent) {
        isUndecorated = true
        background = Color.black
        SwingUtils.roundCorners(this)
    }

    constructor(parent: JFrame, title: String, modal: Boolean) : super(parent, title, modal) {
        isUndecorated = true
        background = Color.black
        SwingUtils.roundCorners(this)
    }

    constructor(parent: JFrame, modal: Boolean) : super(parent, modal) {
        isUndecorated = true
        background = Color.black
        SwingUtils.roundCorners(this)
    }

    /**
     * Swing calls this while the dialog is being built, so the Escape binding exists before any
     * constructor body runs; WHEN_IN_FOCUSED_WINDOW fires it whichever child has focus.
     */
    override fun createRootPane(): JRootPane {
        val ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
        val pane = super.createRootPane()
        pane.background = Color.black
        pane.registerKeyboardAction({ closeDialog() }, ks, JComponent.WHEN_IN_FOCUSED_WINDOW)
        return pane
    }

    open fun closeDialog() {
        isVisible = false
        dispose()
    }

    /**
     * The editor must be a JSpinner.NumberEditor, or getTextField throws ClassCastException.
     */
    fun handleEscape(spinner: JSpinner) {
        getTextField(spinner).addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    closeDialog()
                }
            }
        })
    }

    fun addOKCancelButtons(pane: JPanel, okButton: WyvernUIButton) {
        val close = WyvernUIButton("Cancel")
        close.addActionListener { closeDialog() }

        // Glue on both sides and between centres the two buttons with equal gaps, Cancel on the
        // left.
        val box = SwingUtils.XBox().apply {
            glue()
            add(close)
            glue()
            add(okButton)
            glue()
        }
        pane.add(box)
    }

    /**
     * Throws if the model is not a SpinnerNumberModel or its value is not an Int, for example a
     * Double model.
     */
    fun getInt(spinner: JSpinner): Int {
        val model = spinner.model
        return (model as SpinnerNumberModel).value as Int
    }

    private fun getTextField(spinner: JSpinner): JTextField {
        val editor = spinner.editor
        val spinnerEditor = editor as JSpinner.NumberEditor
        return spinnerEditor.textField
    }

    @Volatile
    private var rendering = false

    @Volatile
    private var renderGeneration = 0

    /**
     * Clearing the flag here stops the render loop even when the dialog is disposed without first
     * being hidden.
     */
    override fun dispose() {
        rendering = false
        super.dispose()
    }

    fun initEnterKey(inputTextArea: JTextArea, callback: () -> Unit) {
        // Shift+Enter keeps the standard newline action, while plain Enter is rebound to run the
        // callback.
        inputTextArea.inputMap.put(KeyStroke.getKeyStroke("shift ENTER"), INSERT_BREAK)
        inputTextArea.inputMap.put(KeyStroke.getKeyStroke("ENTER"), TEXT_SUBMIT)
        inputTextArea.actionMap.put(TEXT_SUBMIT, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                callback()
            }
        })
    }

    /**
     * Setting the flag before starting the thread lets the loop see true on its first check.
     * Hiding or disposing clears it, which ends the loop. Each call with true starts its own
     * thread, and each call ends the loop of the one before.
     */
    override fun setVisible(b: Boolean) {
        rendering = b
        // For example, showing sets the generation to 1, hiding sets it to 2, and showing again
        // sets it to 3, so the first loop exits even if the flag is true again.
        val generation = ++renderGeneration
        if (b && Steam.shouldActiveRender()) {
            // Repaint the dialog on a background thread while it stays visible
            thread {
                while (rendering && generation == renderGeneration) {
                    val start = System.currentTimeMillis()
                    SwingUtilities.invokeAndWait {
                        // Checked again because the dialog may have been hidden while this task
                        // waited on the event thread.
                        if (rendering) {
                            renderFrame()
                        }
                    }
                    // If a frame took 200 ms, the loop sleeps 800 ms; if it took longer than
                    // FRAME_SLEEP, it does not sleep.
                    val delta = System.currentTimeMillis() - start
                    if (delta < FRAME_SLEEP) {
                        Thread.sleep(FRAME_SLEEP - delta)
                    }
                }
            }
        }
        super.setVisible(b)
    }

    companion object {
        private const val FPS = 1
        /**
         * With FPS at 1 this is 1000 ms per frame.
         */
        private const val FRAME_SLEEP = 1000L / FPS

        private const val TEXT_SUBMIT = "text-submit"
        private const val INSERT_BREAK = "insert-break"
    }
}
