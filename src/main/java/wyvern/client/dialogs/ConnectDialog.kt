/*
 * Shows an undecorated dialog where the player signs in, picks a character from a sortable list,
 * and then connects, creates a new character or cancels. The constructor stacks the title, sign-in
 * widget, character chooser, sort-and-create bar and button bar. It then registers a Google
 * sign-in listener and packs and shows the dialog. Focusing Connect and the first character fetch
 * are queued with invokeLater. Every button shares one ConnectListener that dispatches on action
 * command strings. closeWindow removes the sign-in listener and disposes the dialog later on the
 * event thread, clearing the static weak reference that close() uses to reach the open dialog.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Container
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.lang.ref.WeakReference

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.Config
import wyvern.client.GameWindow
import wyvern.client.oauth.Connect
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

class ConnectDialog(val gameWindow: GameWindow) : EscapeDialog(gameWindow, true) {
    private lateinit var charChooser: CharChooser
    private lateinit var signInWidget: SignInWidget
    private var connect: WyvernUIButton? = null
    private var devConnect: WyvernUIButton? = null
    lateinit var sortType: JComboBox<String>
    /**
     * Set on both dev-connect paths before closing. A ctrl-press on Dev Connect connects at once,
     * and the button's ordinary click that follows still fires "dev-connect", but this flag makes
     * that second action skip showDevConnectDialog.
     */
    @Volatile
    private var closing = false
    /**
     * Kept in a field so the same instance added in the constructor can be removed again in
     * closeWindow.
     */
    private val signInListener =
        object : SignInWithGoogle.GoogleSignInListener {
            override fun signedIn(google: SignInWithGoogle) {
                this@ConnectDialog.signedIn()
            }
        }

    init {
        isUndecorated = true
        background = Color.black

        val pane = SwingUtils.ImageContentPane()
        contentPane = pane
        pane.setLayout(BorderLayout())

        val cnt = JPanel()
        cnt.border = (EmptyBorder(5, 15, 15, 15))
        cnt.setOpaque(false)
        cnt.layout = BoxLayout(cnt, BoxLayout.Y_AXIS)
        pane.add(cnt, BorderLayout.CENTER)

        val spacerSize = 7

        SwingUtils.addTitle(cnt, "Connect to Game")
        signInWidget = SignInWidget(gameWindow, this)
        cnt.add(signInWidget)

        cnt.add(Box.createRigidArea(Dimension(0, spacerSize)))
        cnt.add(makeCharChooser())
        cnt.add(Box.createRigidArea(Dimension(0, spacerSize)))
        cnt.add(makeControlsBar())
        cnt.add(Box.createRigidArea(Dimension(0, spacerSize)))
        cnt.add(makeButtonBar())
        SignInWithGoogle.addSignInListener(signInListener)

        // Runs after the constructor has finished and shown the dialog, so charChooser and the
        // buttons already exist when focus is requested and characters are fetched.
        SwingUtilities.invokeLater(Runnable {
            if (connect != null) connect!!.requestFocus()
            charChooser.fetchCharsFromApiService()
        })

        SwingUtils.roundCorners(this)
        // Called last because pack sizes the dialog to the components added above.
        showDialog()
    }

    private fun makeCharChooser(): JPanel? {
        charChooser = CharChooser(this)
        return charChooser
    }

    private fun makeControlsBar(): JComponent {
        val box: SwingUtils.XBox = SwingUtils.XBox()
        box.glue()
        box.add(SwingUtils.makeLabel("Sort:"))
        box.strut(5)

        val widget: JComponent = makeSortingWidget()
        box.add(widget)
        box.glue()
        box.add(makeCreateButton())
        box.glue()

        return box
    }

    private fun makeSortingWidget(): JComponent {
        val choices = arrayOf<String>("last login", "alphabetical", "race", "level")
        // A saved sort name that is not one of the choices falls back to index 0. For example
        // "race" selects index 2, while a missing or unknown value selects "last login".
        val current = Config.getProperty("character.sort") ?: "last login"

        var selected = choices.indexOf(current)
        if (selected == -1) selected = 0

        val combo = JComboBox<String>(choices)
        combo.setOpaque(true)
        combo.foreground = GameWindow.textColor
        combo.background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Client.DARK_RED
        combo.isFocusable = (false)
        // The selection is set before the listener is attached, so restoring the saved choice
        // neither re-sorts nor rewrites the setting.
        combo.setSelectedIndex(selected)
        // Each change re-sorts the list first and then saves the chosen name, so the next dialog
        // opens with the same order.
        combo.addActionListener(ActionListener { e: ActionEvent? ->
            charChooser.sortCharacters()
            val sel = combo.getSelectedItem()
            val value = if (sel == null) "last login" else sel.toString()
            Config.setUserProperty("character.sort", value)
            Config.saveUserSettings()
        })

        sortType = combo
        return combo
    }

    private fun makeCreateButton(): JComponent? {
        val button = WyvernUIButton("Create New Character")
        button.setActionCommand("create")
        button.addActionListener(this.ConnectListener())
        return button
    }

    private fun makeButtonBar(): Container? {
        connect = WyvernUIButton("Connect")
        val connectButton: JButton? = connect
        var devConnectButton: JButton? = null
        // SHOW_DEV_CONNECT is read once, when the companion object is initialised, so the Dev
        // Connect button only appears when that property was set at that point.
        if (SHOW_DEV_CONNECT) {
            devConnect = WyvernUIButton("Dev Connect")
            devConnectButton = devConnect
            devConnectButton!!.setToolTipText("Ctrl-click for immediate connect to 127.0.0.1")
        }

        val cancelButton = WyvernUIButton("Cancel")

        val buttons = Box(BoxLayout.X_AXIS)
        buttons.add(Box.createHorizontalGlue())
        buttons.add(cancelButton)
        buttons.add(Box.createHorizontalGlue())
        if (SHOW_DEV_CONNECT) {
            buttons.add(devConnectButton)
            buttons.add(Box.createHorizontalGlue())
        }

        buttons.add(connectButton)
        buttons.add(Box.createHorizontalGlue())

        buttons.setOpaque(false)

        // Pressing Enter in the dialog triggers Connect.
        rootPane.setDefaultButton(connectButton)
        connectButton!!.setActionCommand("connect")
        if (devConnectButton != null) devConnectButton.setActionCommand("dev-connect")
        cancelButton.setActionCommand("cancel")

        val cl: ConnectDialog.ConnectListener? = this.ConnectListener()
        connectButton.addActionListener(cl)
        if (devConnectButton != null) devConnectButton.addActionListener(cl)
        cancelButton.addActionListener(cl)

        // Escape anywhere in the focused window sends "cancel" through the same listener as the
        // Cancel button.
        cancelButton.registerKeyboardAction(
            cl,
            "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )

        if (devConnectButton != null) {
            devConnectButton.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // A ctrl-press connects straight away and returns without calling super.
                    if (e.isControlDown()) {
                        // Immediate connect!
                        immediateDevConnect()
                        return
                    }
                    super.mousePressed(e)
                }
            })
        }

        return buttons
    }

    private fun showDialog() {
        // A weak reference lets close() find this dialog without the static field keeping a
        // disposed dialog alive.
        currentInstance = WeakReference(this)
        pack()
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }


    inner class ConnectListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            val cmd = e.getActionCommand()
            handleAction(cmd)
        }

        /**
         * Any other command string is ignored.
         */
        private fun handleAction(cmd: String) {
            when (cmd) {
                "cancel" -> closeWindow()
                "create" -> {
                    closeWindow()
                    gameWindow.createNewCharacter()
                }

                "connect" -> tryConnecting()
                "dev-connect" -> {
                    if (!closing) {
                        closing = true
                        closeWindow()
                        gameWindow.showDevConnectDialog(charChooser.selectedCharacter)
                    }
                }
            }
        }
    }

    /**
     * The listener is removed at once so no sign-in callback reaches this dialog after closing
     * starts. Hiding, disposal and clearing currentInstance are queued on the event thread.
     */
    fun closeWindow() {
        SignInWithGoogle.removeSignInListener(signInListener)
        SwingUtilities.invokeLater(Runnable {
            this.isVisible = false
            this.dispose()
            currentInstance = null
        })
    }

    /**
     * The character name is read after closeWindow is called, which works because disposal is only
     * queued. A blank name opens character creation instead of connecting. Otherwise "wyvern" is
     * passed where the dev path passes 127.0.0.1.
     */
    private fun tryConnecting() {
        closeWindow()
        val name = charChooser.selectedCharacter

        if (name.isBlank()) gameWindow.createNewCharacter()
        else Connect(gameWindow).tryConnecting("wyvern", name)
    }

    private fun immediateDevConnect() {
        closing = true
        closeWindow()
        val name = charChooser.selectedCharacter
        Connect(gameWindow).tryConnecting("127.0.0.1", name)
    }

    /**
     * After sign-in the widget switches to its signed-in view and the characters are fetched
     * again. pack then resizes the dialog for the new content.
     */
    private fun signedIn() {
        signInWidget.showSignedInUI(SignIn(gameWindow))
        charChooser.fetchCharsFromApiService()
        pack()
    }

    companion object {
        private val SHOW_DEV_CONNECT: Boolean = Config.getBooleanProperty("show.dev.connect")

        var currentInstance: WeakReference<ConnectDialog>? = null

        /**
         * Closes the connect dialog if one is open.
         */
        fun close() {
            // Either level may be null: no dialog was opened, or the dialog was already collected.
            // In both cases the reference is still cleared below.
            if (currentInstance != null) {
                val reference: ConnectDialog? = currentInstance!!.get()
                if (reference != null) reference.closeWindow()
            }

            currentInstance = null
        }
    }
}
