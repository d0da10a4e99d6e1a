package wyvern.client.dialogs

import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.GameWindow
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

/**
 * CommandDialog class. Instantiates a dialog box that a player will use to enter a command
 * for submission to the server.
 */
open class CommandDialog(val gameWindow: GameWindow) :EscapeDialog(gameWindow) {
    private var textArea: JTextArea? = null
    private var okButton: JButton? = null


    /**
     * Constructor for the CommandDialog object.
     * Sets up the frame, calls helper methods to initialize what's in the frame, and displays
     * the frame when done.
     */
    init {
        isUndecorated = true
        val pane = SwingUtils.ImageContentPane()
        contentPane = pane
        pane.layout = BoxLayout(pane, BoxLayout.Y_AXIS)
        pane.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        // Building is deferred to a later event-dispatch pass so it runs after construction
        // finishes. Subclass overrides of getDialogTitle, getInstructions and getDialogSize then
        // see their own fields already initialized.
        SwingUtilities.invokeLater(Runnable {
            buildUI()
        })
    }

    open fun buildUI() {
        val pane = contentPane as JPanel

        SwingUtils.addTitle(pane, getDialogTitle())
        addUI(pane)

        showDialog()
    }

    open fun showDialog() {
        SwingUtils.roundCorners(this)

        this.setSize(getDialogSize())
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    open fun getDialogSize(): Dimension {
        return Dimension(300, 300)
    }

    open fun getDialogTitle(): String {
        return "Enter a Command"
    }

    private fun addUI(pane: JPanel) {
        pane.add(Box.createVerticalStrut(8))
        pane.add(createInstructionsComponent())
        pane.add(Box.createVerticalStrut(8))
        pane.add(createReportField())
        pane.add(Box.createVerticalStrut(8))

        val button = WyvernUIButton("OK")
        button.addActionListener { e: ActionEvent ->
                sendCommand()
                // The dialog closes after sendCommand on both paths, including when the empty-text
                // error was shown.
                closeDialog()
            }
        okButton = button

        addOKCancelButtons(pane, button)

        // Pressing Enter anywhere in the dialog triggers OK.
        rootPane.defaultButton = okButton
    }

    private fun createInstructionsComponent(): JComponent? {
        val label = SwingUtils.makeLabel(getInstructions())
        label.isOpaque = false

        val panel = JPanel()
        panel.isOpaque = false
        panel.layout = BoxLayout(panel, BoxLayout.X_AXIS)
        panel.add(label)
        panel.add(Box.createHorizontalGlue())
        return panel
    }

    open fun getInstructions(): String {
        return "Enter a command:"
    }

    private fun createReportField(): Component? {
        textArea = JTextArea(7, 7)

        textArea!!.lineWrap = true
        textArea!!.wrapStyleWord = true
        textArea!!.isOpaque = true
        textArea!!.background = (if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Client.DARK_RED)
        textArea!!.foreground = GameWindow.textColor

        val pane = JScrollPane(
            textArea,
        )

        pane.isOpaque = false
        pane.viewport.isOpaque = false
        return pane
    }

    /**
     * first and second are passed in that order to showMessageDialog; subclasses override this to
     * reword the empty-input error.
     */
    open fun getEmptyFieldMessages(): kotlin.Pair<String, String> {
        return (kotlin.Pair("You didn't type a command", "Command Not Sent"))
    }

    /**
     * The meat of the class. This sends the contents of the text area to the server on behalf of the
     * player. If the player didn't enter any text, a message is shown to the player, and the command isn't
     * sent
     */
    open fun sendCommand() {
        // textArea stays null until buildUI has run; a null text is treated like empty input.
        val text = if (textArea == null) null else textArea!!.text
        val (first, second) = getEmptyFieldMessages()
        // Text that is only spaces or control characters counts as empty and shows an error
        // instead of being sent. Line breaks become spaces so the command goes out as one line:
        // "look\r\nnorth" is sent as "look  north".
        if (text == null || text.trim { it <= ' ' } == "") WOptionPane.showMessageDialog(gameWindow, first, second, JOptionPane.ERROR_MESSAGE) else sendCommandToServer(
            text.replace('\r', ' ').replace('\n', ' ')
        )
    }

    open fun sendCommandToServer(text: String) {
        val input = gameWindow.clientInput
        // Throws if the game window has no client input.
        input!!.sendCommand(text)
    }
}
