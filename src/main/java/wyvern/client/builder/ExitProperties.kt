/*
 * A modeless, undecorated dialog for editing one teleporter exit in the builder. editExit copies
 * the exit's tile preview, short description, message and three flags into the widgets, then packs
 * and shows the dialog. Typing in the message field or changing any checkbox runs
 * enableOrDisableOKButton, which compares the widgets with the exit's stored props and enables OK
 * only when something differs. OK sends one builder command to the game window and closes the
 * dialog.
 */
package wyvern.client.builder

import java.awt.Color
import java.awt.Component
import java.awt.Image
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.text.AbstractDocument
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.CustomCharacterFilter
import wyvern.rpc.client.BuilderObject

class ExitProperties(val gameWindow: GameWindow) : EscapeDialog(gameWindow, false) {
    /**
     * Set only by editExit; any listener that reads it before the first editExit call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var srcExit: BuilderObject

    private val srcPreview = JLabel().apply {
        isOpaque = false
        alignmentX = Component.CENTER_ALIGNMENT
        horizontalAlignment = SwingConstants.CENTER
    }
    private val srcNameLabel = SwingUtils.makeLabel("").apply {
        alignmentX = Component.CENTER_ALIGNMENT
        horizontalTextPosition = JLabel.CENTER
    }
    /**
     * Its document gets a MessageDocumentFilter in addFilters, so only the characters that filter
     * accepts can be entered.
     */
    private val messageField = JTextField(FIELD_COLUMNS).apply {
        toolTipText = "Player-visible map name"
        isOpaque = false
        background = Color(0, 0, 0, 0)
        addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: KeyEvent) {
                // Deferred because keyTyped fires before the typed character reaches the document.
                SwingUtilities.invokeLater { enableOrDisableOKButton() }
            }
        })
    }
    private val okButton = WyvernUIButton("OK").apply {
        // Starts disabled and is turned on only by enableOrDisableOKButton once the widgets differ
        // from the stored props.
        isEnabled = false
        addActionListener {
            maybeSetProps()
        }
    }

    /**
     * Each of these gets a change listener from makeCheckbox, so any toggle re-checks whether OK
     * should be enabled.
     */
    private val automatic = makeCheckbox()
    private val invisible = makeCheckbox()
    private val askMap = makeCheckbox()

    init {
        isUndecorated = true
        val root = SwingUtils.ImageContentPane().also {
            contentPane = it
            it.layout = BoxLayout(it, BoxLayout.Y_AXIS)
            it.border = BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING)
        }

        initUI(root)

        SwingUtils.roundCorners(this)
        // Makes Enter in the dialog activate OK, which sends the command through maybeSetProps.
        getRootPane().defaultButton = okButton
    }

    private fun initUI(pane: JPanel) {
        SwingUtils.addTitle(pane, "Teleporter Properties")

        addFilters()

        addPreviews(pane)
        addMessageGroup(pane)
        addCheckboxes(pane)

        addOKCancelButtons(pane, okButton)
    }

    private fun addPreviews(pane: JPanel) {
        pane.add(Box.createVerticalStrut(SPACING))
        pane.add(srcNameLabel)
        pane.add(Box.createVerticalStrut(SPACING))
        pane.add(srcPreview)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addMessageGroup(pane: JPanel) {
        SwingUtils.makeLabel("Teleporter message (optional)").apply {
            toolTipText = "Message to send the player when they go through"
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            pane.add(this@apply)
        }

        SwingUtils.Flow().apply { add(messageField) }.also {
            pane.add(it)
        }

        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addCheckboxes(pane: JPanel) {
        addCheckbox(pane, "Teleports automatically", automatic)
        pane.add(Box.createVerticalStrut(SPACING))

        addCheckbox(pane, "Invisible", invisible)
        pane.add(Box.createVerticalStrut(SPACING))

        addCheckbox(pane, "Go to dest map start location", askMap)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addCheckbox(pane: JPanel, label: String, checkbox: JCheckBox) {
        SwingUtils.XBox().apply {
            glue()
            add(SwingUtils.makeLabel(label).apply {
                alignmentX = Component.RIGHT_ALIGNMENT
            })
            add(checkbox)
            glue()

            pane.add(this@apply)
        }
    }

    fun editExit(exit: BuilderObject) {
        // Assigned first because setting the checkboxes below fires their change listeners, which
        // read srcExit.
        srcExit = exit

        // The preview changes only when the exit has an item with a tile and the cache returns an
        // image; otherwise the previous icon stays.
        if (exit.isSetItem && exit.item.isSetTile) {
            ImageCache.getImage(exit.item.tile)?.also {
                setPreview(it)
            }
        }

        if (exit.isSetShortDesc) {
            srcNameLabel.text = exit.shortDesc
        }

        // Fields that are unset, or a null exitProps, leave the widgets as they were, so a reused
        // dialog can keep values from an earlier exit.
        exit.exitProps?.also { props ->
            if (props.isSetTeleportMsg) {
                messageField.text = props.teleportMsg
            }

            if (props.isSetAskMap) {
                askMap.isSelected = props.isAskMap
            }
            if (props.isSetInvisible) {
                invisible.isSelected = props.isInvisible
            }
            if (props.isSetAutomatic) {
                automatic.isSelected = props.isAutomatic
            }
        }

        showDialog()
    }

    private fun setPreview(image: Image) {
        srcPreview.icon = ImageIcon(image)
        revalidate()
    }

    private fun showDialog() {
        pack()
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    private fun addFilters() {
        (messageField.document as AbstractDocument).apply {
            documentFilter = MessageDocumentFilter()
        }
    }

    class MessageDocumentFilter: CustomCharacterFilter() {
        /**
         * Accepts letters, digits, whitespace and the punctuation in messageChars; for example '?'
         * passes and '~' does not.
         */
        override fun isValidChar(c: Char): Boolean {
            return Character.isLetterOrDigit(c) ||
                    Character.isWhitespace(c) ||
                    messageChars.contains(c)
        }
    }

    private fun enableOrDisableOKButton() {
        // With no props on the exit, nothing is compared and the button keeps its current state.
        srcExit.exitProps?.also {
            // A null message counts as empty, and both sides are trimmed, so a stored "Hi" and a
            // typed " Hi " are treated as equal.
            val currentMessage = it.teleportMsg?.trim() ?: ""
            val message = messageField.text?.trim() ?: ""
            okButton.isEnabled =
                currentMessage != message ||
                        it.isAutomatic != automatic.isSelected ||
                        it.isInvisible != invisible.isSelected ||
                        it.isAskMap != askMap.isSelected
        }
    }

    private fun maybeSetProps() {
        // Sends the current widget values even if they match the stored props.
        srcExit.let {exit ->
            val x = exit.mapX
            val y = exit.mapY
            val message = messageField.text?.trim() ?: ""
            // When the exit has no item, srcHash is null and the string template writes the text
            // null.
            val srcHash = exit.item?.itemId
            val invisibleStr = invisible.isSelected.toString()
            val autoStr = automatic.isSelected.toString()
            val askMapStr = askMap.isSelected.toString()

            // Arguments are space-separated with the message last, so a message that contains
            // spaces does not shift the earlier fields.
            gameWindow.clientCommand("#builder setExitPropsXY $x $y $srcHash $autoStr $invisibleStr $askMapStr $message")
            closeDialog()
        }
    }

    /**
     * Every checkbox made here re-runs enableOrDisableOKButton on each change event, including the
     * ones caused by setting isSelected in editExit.
     */
    private fun makeCheckbox(): JCheckBox {
        return JCheckBox().also { checkbox ->
            checkbox.addChangeListener {
                enableOrDisableOKButton()
            }
        }
    }

    companion object {
        private const val FIELD_COLUMNS = 50
        /**
         * The punctuation the message filter accepts in addition to letters, digits and
         * whitespace.
         */
        private val messageChars = ".!@#\$%^&*()-_=+[{]}\\|?/>.<,;:'\"".toCharArray()
        private const val SPACING = 10
    }
}
