/*
 * Builds an undecorated dialog with a title, one labelled text field and Send/Cancel buttons, lays
 * it out and shows it from the constructor. Send joins the fixed command with the typed text,
 * passes it to the game window's client input and closes the dialog. Blank input shows an error
 * box instead.
 */
package wyvern.client.dialogs

import java.awt.event.ActionEvent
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

class OneArgDialog(val gameWindow: GameWindow, private val dialogTitle: String, private val text: String, private val command: String) : EscapeDialog(gameWindow, true) {
  private var args: JTextField? = null
  private var okButton: JButton? = null

  init {
    setUndecorated(true)
    val pane = SwingUtils.ImageContentPane()
    contentPane = pane
    pane.layout = BoxLayout(pane, BoxLayout.Y_AXIS)
    pane.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    addUI(pane)
    SwingUtils.roundCorners(this)
    pack()
    setLocationRelativeTo(gameWindow)
    setVisible(true)
  }

  fun addUI(pane: JPanel) {
    SwingUtils.addTitle(pane, dialogTitle)
    pane.add(Box.createVerticalStrut(8))
    val box = SwingUtils.XBox()
    pane.add(box)
    box.add(SwingUtils.makeLabel(text))
    val field = JTextField(30)
    box.add(field)
    args = field
    pane.add(Box.createVerticalStrut(8))
    val button = WyvernUIButton("Send")
    // sendCommand closes the dialog once the command is sent, and keeps it open after an error.
    button.addActionListener { _: ActionEvent? ->
      sendCommand()
    }
    okButton = button
    addOKCancelButtons(pane, button)
    // Pressing Enter in the text field fires Send, so the typed text goes out through the same
    // check.
    rootPane.defaultButton = okButton
  }

  fun sendCommand() {
    val args = this.args?.text
    // The trim drops every character up to the space, control characters included, so "   " counts
    // as empty, while the text that is sent keeps its spaces.
    if (args != null && args.trim { it <= ' ' } != "") {
      // With command "tell" and input "bob hi", the line sent is "tell bob hi".
      gameWindow.clientInput!!.sendCommand("$command $args")
      closeDialog()
    } else {
      WOptionPane.showMessageDialog(gameWindow, "You didn't enter anything.",
          "Can't Send Command", JOptionPane.ERROR_MESSAGE)
    }
  }
}
