/*
 * Shows a modal dialog that lets a Steam player link a Google account through a remote service.
 * Constructing it builds the UI, registers a Google sign-in listener and shows the dialog; when
 * sign-in completes, the listener updates the status label and enables linking on the Swing
 * thread. Pressing Link Accounts asks for confirmation, closes the dialog, re-checks the link
 * status and, if the accounts are still unlinked, posts both sets of credentials and turns the
 * returned status code into a message dialog. A weak reference in the companion object tracks the
 * open dialog, so a new dialog first closes any older one.
 */
package wyvern.client.dialogs

import com.google.gson.Gson
import java.awt.Component
import java.awt.Dimension
import java.lang.ref.WeakReference
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kong.unirest.Unirest
import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.Steam
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

class LinkAccountsDialog(private val gameWin: GameWindow) : EscapeDialog(gameWin, true) {
    /**
     * Starts with the not-signed-in text; makeStatusLabel and finishedGoogleSignIn replace it with
     * the Google email once credentials exist.
     */
    private var statusLabel : JLabel = SwingUtils.makeLabel(NOT_SIGNED_IN).apply {
            alignmentX = Component.CENTER_ALIGNMENT
            border = BorderFactory.createEmptyBorder(5, 0, 10, 0)
        }

    /**
     * The callback is re-posted with invokeLater, so finishedGoogleSignIn touches components on
     * the Swing event thread whatever thread calls signedIn.
     */
    private val signInListener: SignInWithGoogle.GoogleSignInListener =
        object: SignInWithGoogle.GoogleSignInListener {
            override fun signedIn(google: SignInWithGoogle) {
                SwingUtilities.invokeLater { finishedGoogleSignIn(google) }
            }
        }

    private val signInButton : WyvernUIButton

    private val linkAccountsButton : WyvernUIButton

    /**
     * Nulling currentInstance and removing the listener mean close() no longer reaches this dialog
     * and later sign-ins no longer update it.
     */
    override fun closeDialog() {
        super.closeDialog()
        currentInstance = null

        SignInWithGoogle.removeSignInListener(signInListener)
    }

    init {
        signInButton = WyvernUIButton("Sign in with Google").apply {
            this.icon = ImageIcon(ImageLoader.loadImage("logos/google-32x32.png"))
            addActionListener { signInWithGoogle() }
            alignmentX = Component.CENTER_ALIGNMENT
            border = EmptyBorder(10, 0, 10, 0)
        }

        linkAccountsButton = WyvernUIButton("Link Accounts")
                .apply {
                    // Linking is enabled only if a Google session already exists at construction;
                    // finishedGoogleSignIn enables it after a later sign-in.
                    isEnabled = SignInWithGoogle(gameWin).isSignedIn()
                    addActionListener {
                        // maybeLinkAccounts returns false only when the Google email or the Steam
                        // name is missing, so declining the confirmation does not show this
                        // message.
                        if (!maybeLinkAccounts()) {
                            gameWin.message("Unable to link accounts. Try again later.")
                        }
                    }
        }

        isUndecorated = true
        // An older dialog is closed first; its closeDialog nulls currentInstance, and this
        // instance takes that slot at the end of init.
        if (currentInstance != null ) {
            close()
        }

        val contentPane = SwingUtils.ImageContentPane().apply {
            this.putClientProperty("name", "Link-account content pane")
        }

        setContentPane(contentPane)

        val panel = SwingUtils.YBox().apply {
            border = EmptyBorder(10, 5, 10, 5)
            putClientProperty("name", "outerMostChildOfContentPane")
        }
        contentPane.add(panel)

        SignInWithGoogle.addSignInListener(signInListener)

        SwingUtils.addTitle(panel, "Link Google Account")

        JLabel(ImageIcon(ImageLoader.loadImage("logos/steam-google-linked-large.png"))).apply {
            border = EmptyBorder(10, 0, 10, 0)
            alignmentX = Component.CENTER_ALIGNMENT
            panel.add(this)
        }

        panel.add(makeExplanatoryText())

        panel.add(SignInDialog.makeHelpLink())

        panel.add(makeStatusLabel())

        // Sign-in state is checked once here, so the sign-in button is added only when signed out
        // and Sign out only when signed in; nothing is rebuilt later, and finishedGoogleSignIn
        // hides the sign-in button instead.
        val signIn = SignInWithGoogle(gameWin)
        if (!signIn.isSignedIn()) {
            panel.add(signInButton)
        }
        panel.add(makeButtonBar(signIn))

        // Enter triggers sign-in until finishedGoogleSignIn makes the link button the default.
        rootPane.defaultButton = signInButton

        minimumSize = Dimension(400, 300)
        SwingUtils.roundCorners(this)
        pack()
        setLocationRelativeTo(gameWin)

        currentInstance = WeakReference(this)

        isVisible = true
    }

    private fun makeExplanatoryText(): JPanel {
        return JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)

            this.add(
                    SwingUtils.makeLabel("""
                        <html>Link a Gmail account to enable cross-play on mobile.
                        </html>
                    """.trimIndent()).apply {
                        border = EmptyBorder(20, 10, 20, 20)
                    })
        }
    }

    /**
     * Wraps the shared statusLabel rather than a new label, so later text changes in
     * finishedGoogleSignIn show in this pane.
     */
    private fun makeStatusLabel() : JComponent {
        val pane = SwingUtils.YBox()
        val signIn = SignInWithGoogle(gameWin)
        if (signIn.isSignedIn()) {
            val creds = signIn.getSignInCredentials()
            if (creds != null) {
                statusLabel.text = "You are signed in as: ${creds.email}"
            }
        }
        pane.add(statusLabel)
        return pane
    }

    /**
     * Glue between the buttons spreads the spare width evenly; Link Accounts is always added, and
     * its enabled state gates use.
     */
    private fun makeButtonBar(signIn: SignInWithGoogle): JComponent {
        val box = Box(BoxLayout.X_AXIS)
        box.add(Box.createHorizontalGlue())

        val cancelButton = WyvernUIButton("Cancel").apply {
            actionCommand = "cancel"
            addActionListener { closeDialog() }
        }
        box.add(cancelButton)
        box.add(Box.createHorizontalGlue())

        if (signIn.isSignedIn()) {
            val signOutButton = WyvernUIButton("Sign out").apply {
                addActionListener { signOut(signIn) }
            }
            box.add(signOutButton)
            box.add(Box.createHorizontalGlue())
        }

        box.add(linkAccountsButton)
        box.add(Box.createHorizontalGlue())

        box.border = EmptyBorder(15, 10, 5, 10)
        return box
    }

    private fun signInWithGoogle() {
        SignInWithGoogle(gameWin).startSignIn()
    }

    /**
     * Closing first removes the sign-in listener before the Google session is ended.
     */
    private fun signOut(signIn: SignInWithGoogle) {
        this.closeDialog()
        signIn.signOutOfGoogle()
    }

    /**
     * Null credentials leave the dialog unchanged; otherwise the label, the buttons and the
     * default button switch to the linking step, and pack() resizes the dialog for the hidden
     * sign-in button.
     */
    private fun finishedGoogleSignIn(signIn: SignInWithGoogle) {
        val creds = signIn.getSignInCredentials()

        if (creds == null) {
            return
        }

        statusLabel.text = "You are signed in as: ${creds.email}"
        signInButton.isVisible = false
        linkAccountsButton.isEnabled = true
        rootPane.defaultButton = linkAccountsButton
        linkAccountsButton.revalidate()
        pack()
    }

    // Popup a dialog asking if the user really wants to link their steam and google accounts.
    // Return true if a dialog was shown.
    private fun maybeLinkAccounts() : Boolean {
        val signIn = SignIn(gameWin)
        // Either missing value returns false before any confirmation is shown, and the caller then
        // shows a generic failure message.
        val email = signIn.getGoogleCredentials()?.email ?: return false
        val steamName = Steam.steamName ?: return false

        val dialogResult = WOptionPane.showConfirmDialog(gameWin,
                """Do you want to link your '$email' Gmail account to
            |your '$steamName' Steam account? Linking is permanent and cannot be undone.
            |""".trimMargin(), "Link Accounts", JOptionPane.QUESTION_MESSAGE)

        if (dialogResult == JOptionPane.YES_OPTION) {
            reallyLinkAccounts()
        } else {
            gameWin.message("Account linking cancelled.")
        }

        return true
    }

    private fun reallyLinkAccounts() {
        // The dialog closes before the service call, so every result appears as a standalone
        // option pane over the game window.
        this.closeDialog()

        // Re-check the current link status before calling the service
        val signIn = SignIn(gameWin)
        val status = signIn.getAccountStatus()
        // A wrong Gmail or an existing link skips the service call; otherwise any exception from
        // callApiService, such as a network or parse failure, is printed and shown as a warning.
        if (status.signedIntoWrongGmail) {
            showWrongGmail()
            return
        } else if (status.signedIntoLinkedGmail) {
            showAlreadyLinked()
        } else {
            try {
                callApiService()
            } catch (x: Exception) {
                x.printStackTrace()
                warn("Unable to link accounts -- please try again later.")
            }
        }
    }

    private fun callApiService() {
        val signIn = SignIn(gameWin)
        val steamCreds = signIn.getSteamCredentials()
        if (steamCreds == null) {
            warn("Unable to fetch Steam credentials")
            return
        }

        val googleCreds = signIn.getGoogleCredentials()
        if (googleCreds == null) {
            warn("Unable to fetch Google credentials")
            return
        }

        // The Steam ID is sent in string form, and each Credentials pairs a provider with its auth
        // token.
        val request = LinkSteamToGmailRequest(
                                Steam.steamID.toString(),
                                Credentials(steamCreds.provider, steamCreds.authToken),
                                googleCreds.email,
                                Credentials(googleCreds.provider, googleCreds.authToken))
        val response = Unirest.post("$API_SERVICE_URL/linkAccounts")
                .header("content-type", "application/json")
                .body(request)
                .asJson()
        // The JSON object is turned back into text and parsed by Gson into
        // LinkSteamToGmailResponse, of which only statusCode is used.
        val responseJson = response.body.`object`

        val resp = Gson().fromJson(responseJson.toString(), LinkSteamToGmailResponse::class.java)
        // A null from fromInt shares the malformed-request branch, so unrecognised codes ask the
        // user to contact support.
        when(LinkSteamToGmailResponseCode.fromInt(resp.statusCode)) {
            null, LinkSteamToGmailResponseCode.MALFORMED_REQUEST ->
                errorDialog("Error","An error occurred; please contact support.")
            LinkSteamToGmailResponseCode.SUCCESS -> accountsLinked()
            LinkSteamToGmailResponseCode.SERVICE_ERROR ->
                errorDialog("Error","An error occurred; please try again later.")
            LinkSteamToGmailResponseCode.STEAM_AUTH_ERROR ->
                errorDialog("Auth Error", "An error occurred verifying your Steam account.")
            LinkSteamToGmailResponseCode.GOOGLE_AUTH_ERROR ->
                errorDialog("Auth Error", "An error occurred verifying your Gmail account.")
            LinkSteamToGmailResponseCode.STEAM_ALREADY_LINKED_OTHER ->
                errorDialog("Error","Your Steam account is already linked to another Gmail.")
            LinkSteamToGmailResponseCode.STEAM_ALREADY_LINKED_SAME ->
                infoDialog("Already Linked", "These accounts are already linked!")
            LinkSteamToGmailResponseCode.GMAIL_ALREADY_LINKED_OTHER ->
                errorDialog("Error","Your Gmail account is already linked to another Steam account.")
        }
    }

    private fun accountsLinked() {
        // The stored link state is refreshed before congratulating, so later status checks see the
        // new link.
        SignIn(gameWin).reCheckForLinkedGmail()
        infoDialog("Accounts Linked", "Congrats! Your accounts are now linked.")
    }

    private fun warn(msg:String) {
        gameWin.messageWarning(msg)
    }

    private fun showWrongGmail() {
        val title = "Gmail account mismatch"
        val msg = """Your Steam account is already linked to a different Gmail account"""
        errorDialog(title, msg)
    }

    private fun showAlreadyLinked() {
        val title = "Accounts Linked"
        val msg = """Your Steam and Gmail accounts are already linked. Congrats!"""
        infoDialog(title, msg)
    }

    private fun infoDialog(title: String, msg: String) {
        WOptionPane.showMessageDialog(gameWin,
            msg,
            title,
            JOptionPane.INFORMATION_MESSAGE)
    }

    private fun errorDialog(title: String, msg: String) {
        WOptionPane.showMessageDialog(gameWin,
            msg,
            title,
            JOptionPane.ERROR_MESSAGE)
    }

    companion object {
        /**
         * Held weakly so this static slot does not keep a dialog alive; set at the end of init and
         * nulled in closeDialog.
         */
        var currentInstance: WeakReference<LinkAccountsDialog>? = null

        private const val NOT_SIGNED_IN = "You are not signed in to Google."

        fun close() {
            // Does nothing when no dialog is recorded or its referent has been collected.
            val d = currentInstance?.get()
            if (d != null) {
                d.closeDialog()
            }
        }
    }
}
