/*
 * Shows one row of buttons that switch the game window between macro mode and typed-command mode.
 * In macro mode only the ">>" button shows. In command mode only OK and X show. The ">>" button
 * asks the input router to enable commands, OK asks it to send the command, and X cancels the
 * entry and returns to macro mode. commandMode and setMacroMode change which buttons are visible,
 * redo the layout and move focus. hideAll hides every button.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JComponent
import javax.swing.JPanel

import wyvern.client.util.WyvernUIButton

/**
 * gameWin's inputRouter, clientInput and serverOutput are dereferenced with !! or a cast, so they
 * must be set before any button is clicked or any mode method runs.
 */
class CommandButton(internal var gameWin: GameWindow) : JPanel() {
    //encapsulation of state of command button
    private val type: WyvernUIButton
    private val send: WyvernUIButton
    private val cancel: WyvernUIButton

    init {
        this.layout = BorderLayout()
        // The panel and its buttons are not focusable, so clicking them does not take keyboard
        // focus from the input and output components.
        this.isFocusable = false
        this.isOpaque = false
        this.putClientProperty("name", "CommandButton")
        // One listener serves all three buttons and tells them apart by actionCommand.
        val ear = CBActionListener()

        var button = WyvernUIButton(">>")
        button.foreground = GameWindow.textColor
        button.actionCommand = "type"
        button.addActionListener(ear)
        button.isFocusable = false
        // Every button starts hidden, so none appears until a mode method is called.
        button.isVisible = false
        button.isOpaque = false
        button.font = Font(button.font.name, Font.BOLD, button.font.size)

        button.toolTipText = "Press Enter to type commands"
        type = button

        button = WyvernUIButton("OK")
        button.foreground = Color(0, 100, 0)
        button.actionCommand = "ok"
        button.addActionListener(ear)
        button.isFocusable = false
        button.isVisible = false
        button.isOpaque = false
        button.font = Font(button.font.name, Font.BOLD, button.font.size)

        button.toolTipText = "Press Enter to send your command"
        send = button

        button = WyvernUIButton("X")
        button.foreground = Color.red
        button.actionCommand = "cancel"
        button.addActionListener(ear)
        button.isFocusable = false
        button.isVisible = false
        button.isOpaque = false
        button.font = Font(button.font.name, Font.BOLD, button.font.size)

        button.toolTipText = "Press Escape to cancel your command"
        cancel = button
        this.add(type, BorderLayout.CENTER)
        this.add(cancel, BorderLayout.WEST)
        this.add(send, BorderLayout.EAST)

        // The setting is read only here, so changing it later does not show or hide an existing
        // panel.
        if (!Config.getBooleanProperty("command.buttons")) {
            this.isVisible = false
        }
    }

    inner class CBActionListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            val cmd = e.actionCommand
            if (cmd == "type") {
                gameWin.inputRouter!!.enableCommands()
            }
            if (cmd == "ok") {
                gameWin.inputRouter!!.sendCommand()
            }
            if (cmd == "cancel") {
                gameWin.clientInput!!.cancelEntry()
                // Cancel also restores macro mode. OK only sends the command and leaves the
                // buttons as they are.
                this@CommandButton.setMacroMode()
            }
        }
    }

    fun commandMode() {
        type.isVisible = false
        send.isVisible = true
        cancel.isVisible = true
        // parent must be non-null, so the panel has to be added to a container first. validateTree
        // is run under the tree lock so the visibility change is laid out at once.
        parent.doLayout()
        synchronized(treeLock) {
            validateTree()
        }
        gameWin.clientInput!!.askForFocus()
        repaint()
    }

    fun setMacroMode() {
        type.isVisible = true
        send.isVisible = false
        cancel.isVisible = false
        parent.doLayout()
        synchronized(treeLock) {
            validateTree()
        }
        (gameWin.serverOutput as JComponent).requestFocusInWindow()
        repaint()
    }

    fun refreshColors() {
        // Only ">>" follows the theme text color; OK and X keep their fixed green and red.
        type.foreground = GameWindow.textColor
    }

    fun hideAll() {
        // Unlike the two mode methods, this leaves keyboard focus where it is.
        type.isVisible = false
        send.isVisible = false
        cancel.isVisible = false
        parent.doLayout()
        synchronized(treeLock) {
            validateTree()
        }
        repaint()
    }
}
