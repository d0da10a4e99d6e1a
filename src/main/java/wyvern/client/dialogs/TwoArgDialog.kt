/*
 * Undecorated dialog that asks for two text values under the given labels and sends them as one
 * line, "command arg1 arg2", through the game window's clientInput. Sending goes through
 * sendCommand, which checks both fields before it sends and closes the dialog.
 */
package wyvern.client.dialogs

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import wyvern.client.GameWindow
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

class TwoArgDialog(
    val gameWindow: GameWindow,
    private val dialogTitle: String,
    private var argOne: String,
    private var argTwo: String,
    var command: String,
) : EscapeDialog(gameWindow, true) {

    /**
     * These declarations must stay above init: Kotlin runs initializers in textual order, so a "=
     * null" placed after init would wipe out the fields that addUI sets.
     */
    private var args1: JTextField? = null
    private var args2: JTextField? = null
    private var okButton: JButton? = null

    init {
        isUndecorated = true
        val contentPane = SwingUtils.ImageContentPane()
        this.contentPane = contentPane
        contentPane.layout = BoxLayout(contentPane, BoxLayout.Y_AXIS)
        contentPane.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

        addUI(contentPane)
        // pack runs after addUI so the dialog is sized to its finished content, and it is centered
        // on the game window before being shown.
        pack()
        setLocationRelativeTo(this.gameWindow)
        isVisible = true
    }

    fun addUI(root: JPanel) {
        SwingUtils.addTitle(root, dialogTitle)
        root.add(Box.createVerticalStrut(8))

        val xBox = SwingUtils.XBox()
        xBox.add(SwingUtils.makeLabel(argOne))
        args1 = JTextField(30)
        xBox.add(args1)
        root.add(xBox)
        root.add(Box.createVerticalStrut(8))

        val xBox2 = SwingUtils.XBox()
        xBox2.add(SwingUtils.makeLabel(argTwo))
        args2 = JTextField(30)
        xBox2.add(args2)
        root.add(xBox2)
        root.add(Box.createVerticalStrut(8))

        // sendCommand closes the dialog once the command is sent, and keeps it open after an error.
        val button = WyvernUIButton("Send").apply {
            addActionListener {
                sendCommand()
            }
        }
        okButton = button
        addOKCancelButtons(root, button)
        // Making Send the default button lets Enter in either field trigger sendCommand.
        rootPane.defaultButton = okButton
    }

    fun sendCommand() {
        val arg1 = args1?.text
        // The trim lambda drops every character at or below a space, so a field holding only
        // spaces or tabs counts as empty.
        if (arg1 == null || arg1.trim { it <= ' ' } == "") {
            WOptionPane.showMessageDialog(
                gameWindow,
                "You didn't fill in the first field.",
                "Can't Send Command",
                JOptionPane.ERROR_MESSAGE,
            )
            return
        }

        val arg2 = args2?.text
        if (arg2 == null || arg2.trim { it <= ' ' } == "") {
            WOptionPane.showMessageDialog(
                gameWindow,
                "You didn't fill in the second field.",
                "Can't Send Command",
                JOptionPane.ERROR_MESSAGE,
            )
            return
        }

        // The untrimmed texts are joined with single spaces: command "tell" with fields "bob" and
        // "hi there" gives "tell bob hi there". clientInput must be non-null here, or !! throws.
        gameWindow.clientInput!!.sendCommand("$command $arg1 $arg2")
        closeDialog()
    }
}
