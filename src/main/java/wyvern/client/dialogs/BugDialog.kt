/*
 * Supplies the prompt, empty-field messages, size and title of a bug-report form built on
 * CommandDialog, and sends the typed text to the server as a bug command.
 */
package wyvern.client.dialogs

import java.awt.Dimension

import wyvern.client.GameWindow

class BugDialog (
	gameWindow: GameWindow) : CommandDialog( gameWindow) {

	//=============================================================
	override fun getEmptyFieldMessages(): Pair<String, String>
		= Pair("You didn't type anything in the report field.","Bug Report Not Sent")

	//=============================================================
	override fun getInstructions(): String
		= "Enter your bug report:"

	override fun getDialogSize(): Dimension
		= Dimension(300,400)

	override fun getDialogTitle(): String
		= "Submit a Bug Report"

	/**
	 * The report gets a prefix, so typing "stuck at gate" sends "bug stuck at gate" through the
	 * parent's send.
	 */
	override fun sendCommandToServer(text: String) {
		super.sendCommandToServer("bug $text")
	}
}
