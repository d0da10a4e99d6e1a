/*
 * Builds an undecorated Swing dialog where the user enters a character name and a server address,
 * then hands both to Connect. The server can be picked from a list built from the configured
 * default host, optional local addresses and a history file. The init block builds the fields
 * first, then the history list and then the button bar, because each later part reads fields that
 * the earlier ones assign. Enter, Escape and the two buttons all send command strings to
 * ConnectListener, which either closes the dialog or tries to connect. Right-clicking a text field
 * opens a cut/copy/paste menu.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Container
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.net.InetAddress

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.Config
import wyvern.client.GameWindow
import wyvern.client.oauth.Connect
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.ResizeScrollPane

/**
 * Dialog to let the user enter connection information for connecting to a server.
 */
class DevConnectDialog(private val gameWindow: GameWindow, private val altName: String? = null) : EscapeDialog(gameWindow, true) {
    /**
     * These are assigned by helper methods during init and read later with !!, so their helpers
     * must run before any code that reads them.
     */
    private var server: JTextField? = null
    private var charNameField: JTextField? = null
    private var connect: WyvernUIButton? = null
    private var history: JList<String>? = null

    init {
        isUndecorated = true
        val contentPane = SwingUtils.addDialogContentPane(this)
        val verticalSpace = 5

        SwingUtils.addTitle(contentPane, "Connect to Server")
        contentPane.add(makeFields())
        contentPane.add(Box.createVerticalGlue())
        contentPane.add(Box.createRigidArea(Dimension(0, verticalSpace)))
        // This must follow makeFields, because makeHistoryList passes server!! to its selection
        // listener.
        contentPane.add(makeHistoryList())
        contentPane.add(Box.createVerticalGlue())
        contentPane.add(Box.createRigidArea(Dimension(0, verticalSpace)))
        contentPane.add(makeButtonBar())
        contentPane.add(Box.createRigidArea(Dimension(0, verticalSpace)))

        // The list's initial selection is set before its listener is attached, so no selection
        // event fires; this call copies the selected entry into the server field by hand.
        setSelectionFromHistory()
        loadLastAltName()

        // This reads connect, which is assigned inside makeButtonBar above. Enter on the focused
        // dialog then triggers the Connect button.
        rootPane.defaultButton = connect
        SwingUtils.roundCorners(this)

        // The queued block runs only after this constructor returns to the event queue, after
        // showDialog has made the window visible, so the focus request can take effect.
        SwingUtilities.invokeLater {
            charNameField?.apply {
                requestFocusInWindow()
                selectAll()
            }
        }

        showDialog()
    }

    private fun makeFields(): Container {
        val layout = makeBorderLayout()
        val mainBox = JPanel(layout).apply { isOpaque = false }
        addLabels(mainBox)

        JPanel(makeBorderLayout()).apply {
            isOpaque = false
            add(createNameField(), BorderLayout.NORTH)
            add(createServerField(), BorderLayout.SOUTH)
            mainBox.add(this, BorderLayout.CENTER)
        }

        // Both calls dereference the two text fields created just above. Calling them earlier
        // would throw on the !! accesses.
        setKeyboardActions()
        addMouseListeners()

        return mainBox
    }

    private fun makeBorderLayout(): BorderLayout {
        val hgap = 2
        val vgap = 1
        return BorderLayout(hgap, vgap)
    }

    /**
     * Placing the labels NORTH and SOUTH in a west column lines them up with the name and server
     * fields, which take the same positions in the center panel.
     */
    private fun addLabels(root: JPanel) {
        val labels = JPanel(makeBorderLayout())
        labels.add(JLabel("Character Name:"), BorderLayout.NORTH)
        labels.add(JLabel("Game Server:"), BorderLayout.SOUTH)
        labels.isOpaque = false
        root.add(labels, BorderLayout.WEST)
    }

    private fun createNameField(): JTextField {
        val field = JTextField(TEXT_INPUT_LENGTH)
        field.toolTipText = "Enter the name of the character you want to play"
        this.charNameField = field
        field.isOpaque = false
        return field
    }

    private fun createServerField(): JTextField {
        val server = JTextField(TEXT_INPUT_LENGTH)
        server.toolTipText = "Enter a host name or IP address"
        this.server = server
        server.isOpaque = false
        return server
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes each binding fire while any part of the dialog has focus, not
     * only the field it is registered on.
     */
    private fun setKeyboardActions() {
        val esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
        val cl = ConnectListener()
        val dontNeedFocus = JComponent.WHEN_IN_FOCUSED_WINDOW
        charNameField!!.registerKeyboardAction(cl, "cancel", esc, dontNeedFocus)
        server!!.registerKeyboardAction(cl, "cancel", esc, dontNeedFocus)

        val enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
        charNameField!!.registerKeyboardAction(cl, "connect", enter, dontNeedFocus)
        server!!.registerKeyboardAction(cl, "connect", enter, dontNeedFocus)
    }

    private fun addMouseListeners() {
        charNameField?.apply { addMouseListener(InputMouseAdapter(this)) }
        server?.apply { addMouseListener(InputMouseAdapter(this)) }
    }

    /**
     * Builds the list of known servers; the last entry is selected by default.
     */
    private fun makeHistoryList(): Container {
        val servers = loadHistory()
        val list = JList<String>(servers.toTypedArray())
        history = list
        list.isOpaque = true
        list.foreground = GameWindow.textColor
        list.background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Client.DARK_RED
        // The list is never empty, because addDefaultHost always adds at least one entry. For
        // example, an unset default.host, no developer flag and no history file give ["wyvern"],
        // so index 0 is selected.
        list.selectedIndex = servers.size - 1

        // Update the text field when the user selects an address.
        list.addListSelectionListener(ConnectListListener(server!!))

        val jsp = ResizeScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        // A zero-sized horizontal scrollbar takes up no room in the layout.
        jsp.horizontalScrollBar.preferredSize = Dimension(0, 0)

        val panel = JPanel(BorderLayout())
        panel.isOpaque = false
        panel.add(jsp, BorderLayout.CENTER)
        return panel
    }

    /**
     * Returns list of servers.
     * Entries from the history file come last.
     */
    private fun loadHistory(): MutableList<String> {
        // Entries are appended in call order and duplicates are kept, so a host that appears in
        // both the config and the history file is listed twice.
        val servers = mutableListOf<String>()
        addDefaultHost(servers)
        addLocalHostForDevelopers(servers)
        readHistoryFile(servers)
        return servers
    }

    private fun addDefaultHost(servers: MutableList<String>) {
        // If default.host is "alpha", the list becomes ["alpha", "wyvern"]. If it is unset or
        // already "wyvern", only one "wyvern" is added.
        var currentHost = Config.getProperty("default.host") ?: "wyvern"
        servers.add(currentHost)
        if (currentHost != "wyvern") {
            servers.add("wyvern") // Keep "wyvern" in the list as well.
        }
    }

    private fun readHistoryFile(servers: MutableList<String>) {
        try {
            // The name is joined by plain string concatenation, so clientDir must already end with
            // a path separator.
            val historyPath = "${Config.clientDir}history"
            val history = File(historyPath)
            if (!history.exists()) return

            // After trimming, blank lines and lines starting with # are skipped. An exception
            // stops the read but keeps the entries added before it.
            for (line in history.readLines()) {
                val address = line.trim()
                if (address.isNotEmpty() && !address.startsWith("#")) {
                    servers.add(address)
                }
            }
        } catch (x: Exception) {
            println("Couldn't read client history file: $x")
        }
    }

    private fun addLocalHostForDevelopers(servers: MutableList<String>) {
        if (Config.isPropertySet("show.dev.connect")) {
            addLocalHost(servers)
        }
    }

    private fun addLocalHost(servers: MutableList<String>) {
        try {
            var currentHost = InetAddress.getLocalHost().hostAddress
            servers.add(currentHost)
            if (currentHost != "127.0.0.1") {
                servers.add("127.0.0.1")
            }
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    private fun makeButtonBar(): Container {
        // Storing the button in the connect field lets init make it the default button and lets
        // tryConnecting disable it.
        val connectButton = WyvernUIButton("Connect").apply {
            this@DevConnectDialog.connect = this
            actionCommand = "connect"
            addActionListener(ConnectListener())
        }

        val cancelButton = WyvernUIButton("Cancel").apply {
            actionCommand = "cancel"
            // Escape is also bound on the Cancel button itself, so it closes the dialog even when
            // neither text field is present in the focus path.
            val listener = ConnectListener()
            val esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
            registerKeyboardAction(listener, "cancel", esc, JComponent.WHEN_IN_FOCUSED_WINDOW)
            addActionListener(listener)
        }

        val buttons = Box(BoxLayout.X_AXIS).apply {
            add(Box.createHorizontalGlue())
            add(cancelButton)
            add(Box.createHorizontalGlue())
            add(connectButton)
            add(Box.createHorizontalGlue())
        }

        // Re-enable the Connect button once the user types in the name field.
        charNameField?.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                connectButton.isEnabled = true
            }
        })

        return buttons
    }

    private fun setSelectionFromHistory() {
        val server = history!!.selectedValue
        this.server!!.text = server
    }

    /**
     * altName takes precedence over the stored "user" property. If neither is available, the field
     * stays empty.
     */
    private fun loadLastAltName() {
        val field = charNameField ?: return
        if (altName != null) {
            field.text = altName
        } else {
            Config.getProperty("user")?.apply { field.text = this }
        }
    }

    private fun showDialog() {
        pack()
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    /**
     * Listens for and handles the user clicking Connect or Cancel.
     */
    inner class ConnectListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            var cmd = e.actionCommand
            // Any command other than "cancel" or "connect" is ignored.
            when (cmd) {
                "cancel" -> closeDialog()
                "connect" -> tryConnecting()
            }
        }
    }

    /**
     * The text is not trimmed, so a single space counts as non-empty. The Enter bindings on the
     * fields call this directly, so it also runs while the Connect button is disabled.
     */
    private fun tryConnecting() {
        var server = this.server!!.text
        var name = charNameField!!.text

        // The dialog is closed before Connect starts. If either field is empty, the dialog stays
        // open and the button is disabled until the next key press in the name field.
        if (server != "" && name != "") {
            closeDialog()
            val connect = Connect(gameWindow)
            connect.tryConnecting(server, name)
        } else {
            this.connect?.isEnabled = false
        }
    }

    /**
     * Listens for changes in the history list and updates the server when the user clicks on a server.
     */
    class ConnectListListener(private val target: JTextField) : ListSelectionListener {
        override fun valueChanged(e: ListSelectionEvent) {
            val source = e.source
            // Copies the newly selected entry into the server field; a cleared selection leaves it.
            val address = (source as JList<*>).selectedValue as String? ?: return
            target.text = address
        }
    }

    /**
     * The menu shows itself from its constructor at (x, y), relative to the field. Cut and Copy
     * select all the text first, so they always act on the whole field rather than on the user's
     * selection.
     */
    private class ConnectPopupMenu(parent: JTextField, x: Int, y: Int) : JPopupMenu() {

        init {
            val miCut = JMenuItem("Cut")
            miCut.addActionListener {
                    parent.selectAll()
                    parent.cut()
            }
            miCut.isEnabled = parent.text != null
            add(miCut)

            val miCopy = JMenuItem("Copy")
            miCopy.addActionListener {
                    parent.selectAll()
                    parent.copy()
            }
            miCopy.isEnabled = parent.text != null
            add(miCopy)

            val miPaste = JMenuItem("Paste")
            miPaste.addActionListener {
                parent.paste()
            }
            miPaste.isEnabled = true
            add(miPaste)

            show(parent, x, y)
        }
    }

    /**
     * Only a right-button press opens the menu, at the point of the click. Other mouse buttons are
     * left to the field's default handling.
     */
    private class InputMouseAdapter(val parent: JTextField): MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            if (SwingUtilities.isRightMouseButton(e)) {
                ConnectPopupMenu(parent, e.x, e.y)
            }
        }
    }

    companion object {
        /**
         * This value is the column count given to each JTextField, and it sets the field's
         * preferred width.
         */
        private const val TEXT_INPUT_LENGTH = 20
    }
}
