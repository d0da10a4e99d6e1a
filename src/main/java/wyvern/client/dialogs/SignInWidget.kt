/*
 * Shows the account state inside a `ConnectDialog` as a horizontal, etched panel 420 pixels wide.
 * At construction it asks `SignIn` whether credentials exist. If they do, it lays out account
 * logos, a label and an info icon; if not, it lays out a "Not signed in" label and a Google
 * sign-in button. Both layouts clear the panel first and reuse the single `logoPanel`, which
 * `addLogos` fills from the account status. Clicking the info icon or an unlinked-account logo
 * closes the connect dialog and opens another dialog.
 */
package wyvern.client.dialogs

import java.awt.Cursor
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel

import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.Steam
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.SwingUtils.XBox
import wyvern.client.util.WyvernUIButton

/**
 * Shows the account state inside the connect dialog. The state is read when the widget is built,
 * and the dialog shows the signed-in state again after a sign-in.
 */
class SignInWidget(private val gameWin: GameWindow, val dialog: ConnectDialog) : JPanel() {
    /**
     * One panel kept across rebuilds: each layout adds it back and `addLogos` empties it before
     * refilling.
     */
    private val logoPanel = XBox()

    init {
        val signIn = SignIn(gameWin)
        this.isOpaque = false
        this.layout =  BoxLayout(this, BoxLayout.X_AXIS)
        this.border = BorderFactory.createEtchedBorder()

        // Only credential presence chooses the layout; the finer Steam/Google state is read later
        // by the helpers.
        if (signIn.haveCredentials()) {
            showSignedInUI(signIn)
        } else {
            showNotSignedInUI()
        }
    }

    override fun getPreferredSize(): Dimension {
        val d = super.getPreferredSize()
        // The width is fixed at 420; the height still follows the content.
        return Dimension(420, d.height)
    }

    override fun getMinimumSize(): Dimension {
        // Matching the preferred size keeps the containing layout from shrinking the widget below
        // 420 pixels.
        return preferredSize
    }
    /**
     * Public so a rebuild after sign-in can replace the not-signed-in layout; `removeAll` makes
     * repeated calls replace the content rather than append.
     */
    fun showSignedInUI(signIn: SignIn) {
        removeAll()
        add(Box.createHorizontalGlue())
        addLogos(signIn)
        add(Box.createHorizontalGlue())
        addSignedInLabel(signIn)
        add(Box.createHorizontalGlue())
        addInfoButton(signIn)
        add(Box.createHorizontalGlue())
    }

    private fun addSignedInLabel(signIn: SignIn) {
        // Steam is checked first, so with both Steam and Google signed in the label shows the
        // Steam ID.
        if (signIn.isSignedInToSteam()) {
            val steamName = Steam.steamName
            val label = JLabel("Steam ID: $steamName").also {
                it.foreground = GameWindow.textColor
            }
            add(label)
        } else if (signIn.isSignedInToGoogle()) {
            // The `!!` treats Google credentials as present whenever `isSignedInToGoogle` is true.
            val credentials = signIn.getGoogleCredentials()!!
            val label = JLabel("Signed in as ${credentials.email}").also {
                it.foreground = GameWindow.textColor
            }
            add(label)
        } else {
            add(JLabel("Not signed in"))
        }
    }

    private fun addInfoButton(signIn: SignIn) {
        val infoLabel = JLabel().also {
            it.icon = ImageIcon(ImageLoader.loadImage("question.png"))
            it.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            it.toolTipText = "Account info"
            it.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // The connect dialog is closed before the account dialog opens, reusing the
                    // same `SignIn`.
                    dialog.closeWindow()
                    AccountStatusDialog(gameWin, signIn)
                }
            })
        }
        add(infoLabel)
    }

    private fun showNotSignedInUI() {
        removeAll()
        add(Box.createHorizontalGlue())
        addLogos(null)
        add(Box.createHorizontalGlue())
        add(JLabel("Not signed in"))
        add(Box.createHorizontalGlue())
        addSignInButton()
        add(Box.createHorizontalGlue())
    }

    private fun addSignInButton() {
        val signInButton = WyvernUIButton().also {
            // If loading the icon throws, the exception is printed and the text assignment is
            // skipped too.
            try {
                it.icon = ImageIcon(ImageLoader.loadImage("logos/google-32x32.png"))
                it.text = "Sign in with Google"
            } catch (ex: Exception) {
                println(ex)
            }
            // Each click starts a new Google sign-in; this button installs no completion listener
            // of its own.
            it.addActionListener {
                // Start sign-on process
                SignInWithGoogle(gameWin).startSignIn()
            }
        }
        add(signInButton)
    }

    /**
     * Add icon images representing the currently signed-in account.
     */
    private fun addLogos(signIn: SignIn?) {
        add(logoPanel)
        logoPanel.removeAll()
        // A null `signIn` (the not-signed-in layout) leaves the logo panel empty.
        if (signIn == null) {
            return
        }
        val status = signIn.getAccountStatus()
        // Steam only: a linked Google account gives the combined linked image with the linked
        // Gmail in its tooltip; with no link it gives the Steam logo and Steam name.
        if (status.isSignedIntoSteam && !status.isSignedIntoGoogle) {
            if (status.haveLinkedAccount) {
                logoPanel.add(makeIcon("logos/steam-google-linked-96x42.png",
                    "You are signed into Steam with a linked Google account: ${status.linkedGmail}"))
            } else {
                logoPanel.add(makeIcon("logos/steam-42x42.png",
                    "You are signed into Steam: ${status.steamName}"))
            }
        } else if (status.isSignedIntoGoogle && !status.isSignedIntoSteam) {
            logoPanel.add(makeIcon("logos/google-42x42.png",
                "You are signed in with Google: ${status.signedInGmail}"))
        } else if (status.isSignedIntoSteam && status.isSignedIntoGoogle) {
            if (status.signedIntoLinkedGmail) {
                logoPanel.add(makeIcon("logos/steam-google-linked-96x42.png",
                    "You are signed into linked Steam and Gmail accounts: ${status.linkedGmail}"))
            } else if (status.signedIntoWrongGmail) {
                logoPanel.add(makeIcon("logos/steam-google-not-linked-96x42.png",
                    "You are signed into a different Gmail than the one linked to this Steam account"))
            } else if (status.noLinkedAccount) {
                // With no linked account, each logo is clickable and gets its own prompter, which
                // opens the account-linking dialog.
                val steamLabel = makeIcon("logos/steam-42x42.png",
                    "You are signed into Steam as ${status.steamName}")
                steamLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                steamLabel.addMouseListener(LinkAccountsPrompter())
                logoPanel.add(steamLabel)
                val googleLabel = makeIcon("logos/google-42x42.png",
                    "You are signed in with Google: ${status.signedInGmail}")
                googleLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                googleLabel.addMouseListener(LinkAccountsPrompter())
                logoPanel.add(googleLabel)
            }
        }
    }

    private fun makeIcon(imgPath: String, tooltip: String?) : JLabel {
        return JLabel(ImageIcon(ImageLoader.loadImage(imgPath))).also {
            // A null tooltip leaves the icon without a tooltip.
            it.toolTipText = tooltip
        }
    }

    inner class LinkAccountsPrompter : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            // Closes the connect dialog before opening the linking dialog, as the info icon does
            // for account status.
            dialog.closeWindow()
            LinkAccountsDialog(gameWin)
        }
    }
}
