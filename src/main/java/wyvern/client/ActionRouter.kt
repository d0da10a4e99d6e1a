/*
 * Routes Swing action commands from menus and toolbars to GameWindow operations or to dialogs
 * built against the window. Unmatched commands are only printed to standard output.
 */
package wyvern.client

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import wyvern.client.dialogs.AboutDialog
import wyvern.client.dialogs.BugDialog
import wyvern.client.dialogs.CommandDialog
import wyvern.client.dialogs.CrownsDialog
import wyvern.client.dialogs.Settings

class ActionRouter(private val gameWindow: GameWindow) : ActionListener {

    override fun actionPerformed(event: ActionEvent) {
        // The "copy" and "borders" commands require serverOutput or mapDisplay to be set, or the
        // `!!` throws.
        when (event.actionCommand) {
            "about" -> AboutDialog(gameWindow)
            "bug" -> BugDialog(gameWindow)
            "connect" -> gameWindow.showConnectDialog()
            "copy" -> gameWindow.serverOutput!!.copy()
            "disconnect" -> gameWindow.playerDisconnect()
            "quit" -> gameWindow.handleExit()
            "command" -> CommandDialog(gameWindow)
            "settings" -> Settings.showSettingsDialog(gameWindow)
            "save-settings" -> Config.saveUserSettings()
            "crowns" -> crowns()
            "leaderboards" -> ScoreLists(gameWindow)
            "fullscreen.mode" -> gameWindow.toggleFullScreen()
            "show.toolbar" -> gameWindow.toggleToolbar()
            "hide.tooltips" -> gameWindow.toggleTooltips()
            "borders" -> gameWindow.mapDisplay!!.toggleBorders()
            "sign-in" -> gameWindow.startSignIn()
            else -> println("Unknown user action: ${event.actionCommand}")
        }
    }

    /**
     * Opening the crowns dialog needs a live connection. Otherwise the user gets a message.
     */
    private fun crowns() {
        if (gameWindow.isConnected) {
            CrownsDialog(gameWindow)
        } else gameWindow.message("You must be logged in to the game.")
    }
}
