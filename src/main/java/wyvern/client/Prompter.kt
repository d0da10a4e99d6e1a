/*
 * Shows server-requested prompts to the player: item lists, action lists, menus, text input,
 * yes/no choices, option sets and alerts. Each public method defers its UI work to the Swing event
 * thread with invokeLater. On a choice, the chosen entry becomes a text command sent through the
 * game window's client input, or its index is handed to a caller-supplied callback. The list
 * prompts share one pattern: the popup variable is declared before the selection listener and
 * assigned after the PopupList is built, so the listener can close the popup it belongs to.
 */
package wyvern.client

import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import wyvern.client.dialogs.WOptionPane
import wyvern.rpc.client.ActionList
import wyvern.rpc.client.AlertMessage
import wyvern.rpc.client.ItemListView
import wyvern.rpc.client.OptionsPrompt
import wyvern.rpc.client.TextPrompt
import wyvern.rpc.client.YesNoPrompt

/**
 * Displays various kinds of prompts that the server may want to show to a player.
 */
class Prompter(private val gameWin: GameWindow) {

    /**
     * Because of the safe call, the command is silently not sent when the window has no client
     * input.
     */
    private fun command(msg: String) {
        gameWin.clientInput?.sendCommand(msg)
    }

    /**
     * Show an item list, shaped by the contents of an ItemListView.
     */
    fun showItemList(view: ItemListView) {
        SwingUtilities.invokeLater {
            // The listener captures this variable, not its value. It is assigned below, once
            // PopupList exists, and the safe call in the listener skips dispose if a selection
            // arrives before that.
            var dialog: PopupList? = null
            val list = ImageList(10)
            list.noClip = true
            list.initFrom(view)
            list.selectionModel.addListSelectionListener { e ->
                // A click also fires while the button is still down; only the final event counts.
                if (e.valueIsAdjusting) return@addListSelectionListener
                // pos indexes both view.items and, when present, view.itemCommands, so both lists
                // must share the displayed order.
                val pos = e.firstIndex
                val item = view.items[pos]
                // Items without an item id fall back to their description as the text substituted
                // for "%1".
                val itemId = if (item.isSetItemId) item.itemId else item.desc
                // A shared command takes precedence over per-item commands. For example, shared
                // command "use %1" with item id "42" sends "use 42". With neither set, the
                // description itself is sent as the command.
                if (view.isSetSharedCommand) {
                    command(view.sharedCommand.replace("%1", itemId))
                } else if (view.isSetItemCommands) {
                    command(view.itemCommands[pos].replace("%1", itemId))
                } else
                    command(item.desc)
                dialog?.dispose()
            }
            dialog = PopupList(gameWin, view.title, list)
        }
    }

    /**
     * Show a server-generated list of text actions.
     */
    fun sendActionList(actionList: ActionList) {
        SwingUtilities.invokeLater {
            val actions = actionList.actions
            // commands is read as parallel to actions by index. When it is unset, the displayed
            // action text itself is sent.
            val cmds = if (actionList.isSetCommands) actionList.commands else actionList.actions

            val list = JList(actions.toTypedArray())
            list.isOpaque = true
            list.foreground = GameWindow.textColor
            // The background follows the client style: the classic colour in classic mode, dark
            // red otherwise.
            list.background = if (ClientStyle.isClassic) {
                ClientStyle.CLASSIC_BG
            } else Client.DARK_RED
            var dialog: PopupList? = null
            list.selectionModel.addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    command(cmds[e.firstIndex])
                    dialog?.dispose()
                }
            }
            dialog = PopupList(gameWin, actionList.title, list)
        }
    }

    /**
     * Shows a menu of text entries; the callback receives the index of the chosen entry.
     */
    fun showMenu(title: String, commands: List<String>, callback: (Int) -> Unit) {
        SwingUtilities.invokeLater {
            val list = JList(commands.toTypedArray())
            list.isOpaque = true
            list.background = if (ClientStyle.isClassic) {
                ClientStyle.CLASSIC_BG
            } else Client.DARK_RED
            list.foreground = GameWindow.textColor
            var dialog: PopupList? = null
            list.selectionModel.addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    // Unlike the other list prompts, nothing is sent to the server; the caller
                    // decides what the index means.
                    callback(e.firstIndex)
                    dialog?.dispose()
                }
            }
            dialog = PopupList(gameWin, title, list)
        }
    }

    /**
     * Pairs a menu label with a tile number; showTileMenu passes a list of these to
     * ImageList.initFrom.
     */
    data class TileEntry(val text: String, val tile: Int)

    /**
     * Shows a menu whose entries each have a text description and a tile.
     */
    fun showTileMenu(title: String, menu: List<TileEntry>, callback: (Int) -> Unit) {
        SwingUtilities.invokeLater {
            var dialog: PopupList? = null
            val list = ImageList(10)
            list.noClip = true
            list.initFrom(menu)
            list.selectionModel.addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    callback(e.firstIndex)
                    dialog?.dispose()
                }
            }
            dialog = PopupList(gameWin, title, list)
        }
    }

    fun sendTextPrompt(prompt: TextPrompt) {
        SwingUtilities.invokeLater {
            val input = WOptionPane.showInputDialog(gameWin, prompt.message, prompt.title, JOptionPane.PLAIN_MESSAGE)
            // Null or blank input sends nothing. Otherwise "%1" in the prompt's command is
            // replaced, e.g. command "say %1" with input "hi" sends "say hi".
            if (!input.isNullOrBlank()) {
                gameWin.clientInput?.sendCommand(prompt.command.replace("%1", input))
            }
        }
    }

    fun sendYesNoPrompt(prompt: YesNoPrompt) {
        SwingUtilities.invokeLater {
            val yes = if (prompt.isSetYesTitle) prompt.yesTitle else "Yes"
            val no = if (prompt.isSetNoTitle) prompt.noTitle else "No"
            // The order is no, then yes, so index 1 means yes, and options[1] as the initial value
            // makes yes the preselected button.
            val options = arrayOf(no, yes)
            val result = WOptionPane.showOptionDialog(gameWin, prompt.message.trim(), prompt.title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, options, options[1])

            // The result is the index of the chosen button in options.
            if (result == 1) {
                gameWin.clientInput?.sendCommand(prompt.yesCommand)
            } else if (result == 0 && prompt.isSetNoCommand) {
                gameWin.clientInput?.sendCommand(prompt.noCommand)
            }
        }
    }

    fun sendOptionsPrompt(prompt: OptionsPrompt) {
        // The OptionsPrompter is constructed on the event thread and not kept here.
        SwingUtilities.invokeLater { OptionsPrompter(gameWin, prompt) }
    }

    fun sendAlertMessage(alert: AlertMessage) {
        // The HTML wrapper fixes the paragraph width at 300 pixels so Swing wraps long messages.
        // The string is built on the calling thread and only the dialog is deferred.
        val msg = "<html><body><p style='width: 300px;'>" + alert.message + "</p></body></html>"
        SwingUtilities.invokeLater { WOptionPane.showMessageDialog(gameWin, msg, alert.title, JOptionPane.INFORMATION_MESSAGE) }
    }
}
