/*
 * Builds and shows a modal, undecorated dialog reporting the Steam and Google sign-in state and
 * whether the two accounts are linked. The content pane uses BorderLayout: a logo column on the
 * west, a vertical list of status rows in the center and a button row on the south. Each show
 * method queries signIn and appends rows only for the case that applies, so any of them may add
 * nothing. The link and sign-in buttons close this dialog before opening LinkAccountsDialog.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

//-------------------------------------------------------------------------------------
// Shows the Steam and Google sign-in status and whether the accounts are linked.
//-------------------------------------------------------------------------------------
class AccountStatusDialog(private val gameWin  : GameWindow, private val signIn : SignIn)
	: EscapeDialog ( gameWin, true)		// yes, it is modal.
{
	/**
	 * SPACER is the vertical gap in pixels between rows. BUTTON_SPACER is the horizontal gap
	 * between a label and its button.
	 */
	companion object {
		const val SPACER = 10
		const val BUTTON_SPACER = 12
	}

	/**
	 * Declared above the init block so it is already built when init runs: addButtons places it
	 * and rootPane.defaultButton points at it.
	 */
	private val okButton : WyvernUIButton = WyvernUIButton("OK").apply {
		addActionListener{ closeDialog() }
	}

	init {
		isUndecorated = true
		// also() installs the new pane as the dialog's content pane and returns it, so the local
		// contentPane is that same panel.
		val contentPane = SwingUtils.ImageContentPane().also {
			this.contentPane = it
			it.putClientProperty("name", "account-status dialog content pane")
			it.layout = BorderLayout()

			// The Wyvern logo goes in the left column.
			it.add(cornerLogo(), BorderLayout.WEST)
			it.border = BorderFactory.createEmptyBorder(10, 10, 5, 20)
		}

		// apply() puts the list into the CENTER region, and addUI then fills it.
		val contentList : SwingUtils.YBox = SwingUtils.YBox().apply {
			border = EmptyBorder(10,5,10,5)
			putClientProperty("name", "outerMostChildOfContentPane")
			contentPane.add(this, BorderLayout.CENTER)
		}
		addUI(contentList, contentPane)

		// This makes Enter press OK.
		rootPane.defaultButton = okButton

		SwingUtils.roundCorners(this)
		// This must run last: pack() sizes to the finished content, and showing a modal dialog
		// blocks until it closes.
		showDialog()
	}

	// Gets a little Wyvern logo for cute decoration
	private fun cornerLogo() : JComponent {
		val wyvern = SwingUtils.YBox()
		val icon = makeIcon("logos/wyvern-logo-round.png")
		val label = JLabel(icon)
		label.alignmentY = Component.TOP_ALIGNMENT
		wyvern.add(label)
		wyvern.add(yGlue())
		return wyvern
	}

	// Creates the components of the entire dialog.
	private fun addUI( contentList: JPanel , contentPane : JPanel)
	{
		SwingUtils.addTitle(contentList, "Account Status")

		// Rows stack in call order: Steam, then Google, then link state. Buttons go to the content
		// pane's SOUTH region, not into the list.
		showSteamStuff(contentList)

		showGoogleStuff(contentList)
		showLinkStuff(contentList)
		addButtons(contentPane)
	}

	private fun showSteamStuff(contentList : JPanel )
	{
		// When not signed into Steam, nothing is added, not even the spacer.
		if ( !signIn.isSignedInToSteam()) {
			return
		}

		var steamName = signIn.getAccountStatus().steamName

		contentList.add(yStrut())
		contentList.add(SwingUtils.Flow().also{
			it.add(SwingUtils.makeLabel("You are signed into Steam as $steamName").also {
				it.icon = makeIcon("logos/steam-42x42.png")
			})
		})
		contentList.add(yGlue())
	}

	private fun showGoogleStuff(contentList : JPanel)
	{
		// When signed out of Google, the row shown depends on whether a linked account exists.
		if ( !signIn.isSignedInToGoogle()) {
			// Show a button to sign into Google, or the linked Gmail
			showGoogleOptions(contentList)
			return
		}

		contentList.add(yStrut())
		val email = signIn.getAccountStatus().signedInGmail
		contentList.add(SwingUtils.XBox().also {
			it.add( SwingUtils.makeLabel("You are signed into Google as $email").also {
				it.icon = makeIcon("logos/google-42x42.png")
			})
		})
	}

	private fun showLinkStuff(contentList : JPanel)
	{
		val acctStatus = signIn.getAccountStatus()

		// Link state is shown only when both sign-ins hold. The checks run in priority order
		// (linked, wrong Gmail, no link), and if none is true no row appears.
		if ( !acctStatus.isSignedIntoSteam
			|| !acctStatus.isSignedIntoGoogle) {
			return
		}

		if ( acctStatus.signedIntoLinkedGmail) {
			showLinkedAccounts(contentList)
			return
		}

		if ( acctStatus.signedIntoWrongGmail) {
			showWrongGmailStuff(contentList)
			return
		}

		if ( acctStatus.noLinkedAccount ) {
			showLinkOptions(contentList)
			return
		}
	}

	private fun showLinkedAccounts(contentList : JPanel) {
		contentList.add(yStrut())
		contentList.add(SwingUtils.Flow().also{

			it.add (SwingUtils.makeLabel("<html><center><p>Your accounts are linked.</p>\n<p>You can use all your characters on mobile.</p></center></html>"))
		})
		contentList.add(yGlue())
	}

	private fun showWrongGmailStuff(contentList : JPanel)
	{
		contentList.add(yStrut())

		val email = signIn.getAccountStatus().linkedGmail
		// The Flow row is added to the list after its label is placed inside it.
		SwingUtils.Flow().also {
			it.add(SwingUtils.makeLabel("Your Steam account is linked to a different Gmail ($email)."))
			contentList.add(it)
		}

		contentList.add(yStrut())

		SwingUtils.Flow().also {
			it.add(SwingUtils.makeLabel("Showing only your characters from the linked accounts."))
			contentList.add(it)
		}

		contentList.add(yStrut())
	}


	/**
	 * The two struts give 20 px above the row.
	 */
	private fun showLinkOptions(contentList : JPanel) {
		contentList.add(yStrut())

		contentList.add(yStrut())
		contentList.add(SwingUtils.XBox().also {
			it.add(SwingUtils.makeLabel("Your accounts are not yet linked."))
			it.add (Box.createHorizontalStrut(BUTTON_SPACER))

			val button = WyvernUIButton("Link your accounts...")
			it.add(button)
			// The dialog closes first, then the link dialog opens.
			button.addActionListener {
				closeDialog()
				LinkAccountsDialog(gameWin)
			}

		})


		contentList.add(yStrut())
	}


	private fun showGoogleOptions(contentList : JPanel) {

		if (signIn.getAccountStatus().haveLinkedAccount) {
			// Since we have a linked account, we know the Gmail of that account
			showPairedGoogleAccount(contentList)
			return
		}

		// Without a linked account, the user is offered a sign-in button instead.
		contentList.add(yStrut())
		contentList.add(yStrut())
		contentList.add(SwingUtils.XBox().also {
			it.add(SwingUtils.makeLabel("You are not signed into Google."))
			it.add (Box.createHorizontalStrut(BUTTON_SPACER))

			val button = WyvernUIButton("Sign in to link an account...")
			it.add(button)
			button.addActionListener {
				closeDialog()
				LinkAccountsDialog(gameWin)
			}

		})

		contentList.add(yStrut())
	}

	private fun showPairedGoogleAccount(contentList : JPanel) {
		if ( !signIn.isSignedInToSteam()) {
			return
		}

		// A null linkedGmail ends the method without adding a row, just as a missing Steam sign-in
		// does above.
		val email = signIn.getAccountStatus().linkedGmail ?: return

		contentList.add(yStrut())
		contentList.add(SwingUtils.Flow().also{
			it.add( makeCenteredLabel("Your linked Gmail account is $email")
				.also {
					it.icon = makeIcon("logos/google-42x42.png")
				})
		})
		contentList.add(yGlue())
	}


	// This adds the OK button, and a sign-out button when signed into Google.
	// Given the JPanel (in the tree formed by this dialog) where buttons
	// are to be added, this method handles all the button-related details.
	private fun addButtons(contentPane: JPanel)
	{
		// Glue before, between and after the buttons shares out the spare width evenly. With only
		// OK present, OK ends up centered.
		val statusLine = SwingUtils.XBox()
		statusLine.add(xGlue())

		// Add the Sign Out button if we are signed into Google.
		if (signIn.isSignedInToGoogle()) {
			val signOutButton = WyvernUIButton("Sign out of Google")
			// The dialog closes before the sign-out call is made.
			signOutButton.addActionListener {
				closeDialog()
				// Go ahead and sign out of Google.
				SignInWithGoogle(gameWin).signOutOfGoogle()
			}
			statusLine.add(signOutButton)

			statusLine.add(xGlue())
		}

		statusLine.add(okButton)

		statusLine.add(xGlue())
		statusLine.border = BorderFactory.createEmptyBorder( 10,15,10,20)
		contentPane.add(statusLine, BorderLayout.SOUTH)
	}

	private fun showDialog()
	{
		pack()
		setLocationRelativeTo(gameWin)
		this.isVisible = true
	}


	private fun xGlue() : Component {
		return Box.createHorizontalGlue()
	}

	private fun yGlue() : Component {
		return Box.createVerticalGlue()
	}

	private fun yStrut() : Component {
		return Box.createVerticalStrut(SPACER)
	}

	// Makes a horizontally centered label.
	private fun makeCenteredLabel(name : String) : JLabel
	{
		// horizontalAlignment centers the text within the label's own bounds.
		return SwingUtils.makeLabel(name).also {it.horizontalAlignment = JLabel.CENTER}
	}

	// Loads an icon image and returns it as an ImageIcon
	private fun makeIcon (imgName : String) : ImageIcon
	{
		return ImageIcon(ImageLoader.loadImage(imgName))
	}
}
