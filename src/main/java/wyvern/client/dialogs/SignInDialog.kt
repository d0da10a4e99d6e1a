/*
 * Shows an undecorated sign-in dialog over the game window with a logo, a message, an optional
 * Steam hint and Cancel and Google sign-in buttons. The companion's weak `currentInstance` tracks
 * the open dialog: `init` closes any earlier one, registers the new one and shows it, and
 * `closeDialog` clears it. Both buttons and the Escape key feed one action listener, which routes
 * on the action command. Signing in closes the dialog first, then starts the Google flow with a
 * one-shot listener that calls `finishedAuth` on the client.
 */
package wyvern.client.dialogs

import java.awt.Component
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.lang.ref.WeakReference

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.border.EmptyBorder

import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.Steam
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.SwingUtils.ImageContentPane
import wyvern.client.util.SwingUtils.YBox
import wyvern.client.util.SwingUtils.addTitle
import wyvern.client.util.SwingUtils.makeLabel
import wyvern.client.util.SwingUtils.makeLink
import wyvern.client.util.SwingUtils.roundCorners
import wyvern.client.util.WyvernUIButton

class SignInDialog(private val gameWin: GameWindow, private val forLinking: Boolean = false) : EscapeDialog(gameWin, true) {

    init {
        isUndecorated = true
        // `currentInstance` is only assigned at the end of `init`, so here it can refer only to an
        // earlier dialog, which is closed so two are not open at once.
        if (currentInstance != null) {
            SignInDialog.close()
        }

        val pane = ImageContentPane()
        contentPane = pane
        pane.putClientProperty("name", "Sign-in content pane")

        // Main container panel
        val mainBox = YBox().apply {
            border = EmptyBorder(10, 5, 5, 0)
            pane.add(this)
            putClientProperty("name", "outerMostChildOfContentPane")
        }

        addTitle(mainBox, "Sign In")

        mainBox.add(makeExplanatoryText())
        // Steam message
        if (Steam.isSteamConfigured) {
            val steamHelp = makeSteamHelp()
            mainBox.add(steamHelp)
        }

        // Button bar with Sign In and Cancel buttons
        val buttonBar = makeButtonBar()
        mainBox.add(buttonBar)

        // Keep the dialog from taking keyboard focus
        focusableWindowState = false
        isFocusable = false

        // Apply rounded corners and center the dialog
        roundCorners(this)
        // Pack the dialog to fit components
        pack()
        setLocationRelativeTo(gameWin) // Center inside parent frame

        // A weak reference lets the companion find the open dialog without keeping a closed one
        // from being garbage-collected.
        currentInstance = WeakReference(this)
        // Shown only after packing, centering and registration, so it first appears at its final
        // size and place.
        isVisible = true
    }

    private fun makeExplanatoryText(): JPanel {
        val helpHorizontalPanel = JPanel().also {
            it.isOpaque = false
            it.layout = BoxLayout(it, BoxLayout.X_AXIS)
        }
        helpHorizontalPanel.add(
            JLabel(ImageIcon(ImageLoader.loadImage("logos/wyvern-logo-round.png"))).also { it.border = EmptyBorder(10, 20, 10, 10) }
        )
        // `forLinking` picks the HTML-wrapped linking text; otherwise the plain Google text is
        // used.
        val msg = if (forLinking) STEAM_TEXT else GMAIL_TEXT
        helpHorizontalPanel.add(
            makeLabel(msg).also { it.border = EmptyBorder(20, 10, 20, 20) },
        )
        return helpHorizontalPanel
    }

    private fun makeSteamHelp(): JComponent {
        // Not relevant if no Steam library is configured
        return JLabel("If you are using Steam, try restarting.").also {
            it.font = Font(it.font.name, Font.ITALIC, it.font.size)
            it.alignmentX = Component.CENTER_ALIGNMENT
        }
    }

    private fun makeButtonBar(): JComponent {
        val signInButton = WyvernUIButton("Sign in with Google").also {
            it.icon = ImageIcon(ImageLoader.loadImage("logos/google-32x32.png"))
            it.actionCommand = "sign-in"
            it.addActionListener(ButtonClickListener())
        }
        val cancelButton = WyvernUIButton("Cancel").also {
            it.actionCommand = "cancel"
            // One listener serves both the click and the Escape binding; both carry the command
            // "cancel", so both end in `closeDialog`.
            val cl = ButtonClickListener()
            it.addActionListener(cl)
            // `WHEN_IN_FOCUSED_WINDOW` makes Escape work anywhere in this dialog, not only while
            // Cancel has focus.
            it.registerKeyboardAction(cl, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        }

        // Create button panel
        val bottomBox = Box(BoxLayout.X_AXIS).apply {
            add(Box.createHorizontalGlue())
            add(cancelButton)
            add(Box.createHorizontalGlue())
            add(signInButton)
            add(Box.createHorizontalGlue())
        }
        // Re-enable the Sign In button on any key press.
        signInButton.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                signInButton.setEnabled(true)
            }
        })
        // As the root pane's default button, Sign In is activated by Enter.
        rootPane.setDefaultButton(signInButton)
        bottomBox.border = EmptyBorder(10, 10, 10, 10)
        return bottomBox
    }

    private inner class ButtonClickListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            // Any other action command is ignored.
            when (e.actionCommand) {
                "sign-in" -> signInWithGoogle()
                "cancel" -> closeDialog()
            }
        }
    }

    /**
     * Start the sign in with Google process.
     */
    private fun signInWithGoogle() {
        // The dialog is closed, and `currentInstance` cleared, before the Google flow begins.
        closeDialog()

        val signIn = SignInWithGoogle(gameWin)
        // Once signed in, this sign-in alone leads on to the connect dialog; the listener then goes.
        SignInWithGoogle.addSignInListener(object : SignInWithGoogle.GoogleSignInListener {
            override fun signedIn(google: SignInWithGoogle) {
                SignInWithGoogle.removeSignInListener(this)
                gameWin.client.finishedAuth()
            }
        })
        // Started only after the listener is in place, so a completed sign-in always reaches it.
        signIn.startSignIn()
    }

    override fun closeDialog() {
        // `also` runs after the superclass has closed the dialog, so `currentInstance` is cleared
        // last and a later `close()` does nothing.
        super.closeDialog().also {
            currentInstance = null
        }
    }

    companion object {
        // Messages
        private const val GMAIL_TEXT = "Sign in with Google to access your characters."
        private const val STEAM_TEXT = "<html>Sign in with Google to enable linking your account.</html>"
        var currentInstance: WeakReference<SignInDialog>? = null

        /**
         * Does nothing if no dialog is registered or the referenced one has been collected.
         */
        fun close() {
            currentInstance?.get()?.closeDialog()
        }

        /**
         * Builds a centered help link with 10 pixels of bottom padding and a font three points
         * larger than the one `makeLink` sets, keeping that font's name and style.
         */
        fun makeHelpLink(): JComponent {
            return makeLink("Click here to learn more", "https://game-accounts.example/accounts#linking").also {
                it.alignmentX = Component.CENTER_ALIGNMENT
                it.border = BorderFactory.createEmptyBorder(0, 0, 10, 0)
                it.font = Font(it.font.name, it.font.style, it.font.size + 3)
            }
        }
    }
}
