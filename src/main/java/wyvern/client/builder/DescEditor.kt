/*
 * Lets a builder edit the short and long descriptions of a map object in an undecorated,
 * round-cornered dialog. editDesc stores the BuilderObject, fills the name label, icon preview and
 * text fields, then packs and shows the dialog. Each typed key rechecks the fields against the
 * object's stored text to enable or disable OK. OK, or the long field's Enter handler, sends two
 * #builder commands built from the object's map coordinates, item id and the trimmed text, then
 * closes. editDesc must run first, since every handler reads srcObject.
 */
package wyvern.client.builder

import java.awt.Color
import java.awt.Component
import java.awt.Image
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.BevelBorder
import javax.swing.text.AbstractDocument
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils.Flow
import wyvern.client.util.SwingUtils.ImageContentPane
import wyvern.client.util.SwingUtils.addTitle
import wyvern.client.util.SwingUtils.makeLabel
import wyvern.client.util.SwingUtils.roundCorners
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.CustomCharacterFilter
import wyvern.rpc.client.BuilderObject

/** Custom object editing dialog
 *
 * Fields:
 * - icon
 * - short description
 * - long description
 *
 */
class DescEditor(val gameWindow: GameWindow) : EscapeDialog(gameWindow, false) {

    private val srcPreview: JLabel
    private val srcNameLabel: JLabel
    private val shortDescField: JTextField
    private val longDescField: JTextArea
    private val okButton: WyvernUIButton

    /**
     * Set only by editDesc; the key listeners, enableOrDisableOKButton and maybeSetDesc read it,
     * so using them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var srcObject: BuilderObject

    init {
        srcPreview = JLabel().apply {
            isOpaque = false
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
        }
        srcNameLabel = makeLabel("").apply {
            horizontalTextPosition = SwingConstants.CENTER
        }
        shortDescField = JTextField(FIELD_COLUMNS).apply {
            toolTipText = "Description you see when you walk on the object"
            isOpaque = false
            // A non-opaque field with a zero-alpha background lets the ImageContentPane's image
            // show through behind the text.
            background = Color(0, 0, 0, 0)
            addKeyListener(TextChangeListener())
        }
        longDescField = JTextArea(5, 30).apply {
            toolTipText = "Description you see when you examine the object"
            isOpaque = false
            background = Color(0, 0, 0, 0)
            addKeyListener(TextChangeListener())
            lineWrap = true
            wrapStyleWord = true
            initEnterKey(this) { maybeSetDesc() }
        }
        okButton = WyvernUIButton("OK").apply {
            // Stays disabled until enableOrDisableOKButton finds text that differs from the
            // object's stored descriptions.
            isEnabled = false
            addActionListener { maybeSetDesc() }
        }

        isUndecorated = true
        rootPane.apply {
            contentPane = ImageContentPane()
            contentPane.layout = BoxLayout(contentPane, BoxLayout.Y_AXIS)
            (contentPane as ImageContentPane).border = BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING)
            // BoxLayout on the Y axis stacks the components top to bottom in the order initUI adds
            // them.
            initUI(contentPane as ImageContentPane)
        }
        roundCorners(this)
        // Pressing Enter in the single-line short field triggers OK through the root pane, but
        // only while OK is enabled.
        rootPane.defaultButton = okButton
    }

    private inner class TextChangeListener : KeyAdapter() {
        override fun keyTyped(e: KeyEvent) {
            // keyTyped fires before the document takes the typed character, so the check is
            // deferred until the field text already includes it.
            SwingUtilities.invokeLater { enableOrDisableOKButton() }
        }
    }

    private fun initUI(pnTop: JPanel) {
        addTitle(pnTop, "Object Description")
        pnTop.add(Box.createVerticalStrut(8))
        // Installs the character filters on both documents before any text is shown or typed.
        addFilters()
        addPreviews(pnTop)
        addShortDesc(pnTop)
        addLongDesc(pnTop)
        addOKCancelButtons(pnTop, okButton)
    }

    private fun addPreviews(pnTop: JPanel) {
        pnTop.add(Box.createVerticalStrut(SPACING))
        pnTop.add(srcNameLabel)
        pnTop.add(Box.createVerticalStrut(SPACING * 2))
        pnTop.add(srcPreview)
        pnTop.add(Box.createVerticalStrut(SPACING * 2))
    }

    private fun addShortDesc(pnTop: JPanel) {
        val lblHeading = makeLabel("Short description").apply {
            toolTipText = "Name of the object"
            alignmentX = Component.LEFT_ALIGNMENT
            horizontalAlignment = SwingConstants.LEFT
        }
        pnTop.add(lblHeading)
        pnTop.add(Flow().apply { add(shortDescField) })
        pnTop.add(Box.createVerticalStrut(SPACING))
    }

    private fun addLongDesc(pnTop: JPanel) {
        val lblHeading = makeLabel("Long description").apply {
            toolTipText = "Optional longer description when examining the object"
            alignmentX = Component.LEFT_ALIGNMENT
            horizontalAlignment = SwingConstants.LEFT
            horizontalTextPosition = SwingConstants.LEFT
        }
        pnTop.add(lblHeading)
        pnTop.add(JScrollPane(longDescField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color(66, 106, 148), Color(30, 65, 102))
        })
        pnTop.add(Box.createVerticalStrut(SPACING))
    }

    fun editDesc(obj: BuilderObject) {
        srcObject = obj
        // The name label always shows obj.shortDesc, even when isSetShortDesc is false.
        srcNameLabel.text = obj.shortDesc
        if (obj.isSetItem) {
            if (obj.item.isSetTile) ImageCache.getImage(obj.item.tile)?.let { setPreview(it) }
            if (obj.isSetShortDesc) shortDescField.text = obj.shortDesc
            // The long field is filled only when the item text adds something; with desc "a sword"
            // and shortDesc "a sword", the long field is left as it was.
            if (obj.item.isSetDesc && obj.item.desc != obj.shortDesc) {
                longDescField.text = obj.item.desc
            }
        }
        showDialog()
    }

    private fun setPreview(image: Image) {
        srcPreview.icon = ImageIcon(image)
        revalidate()
    }

    private fun showDialog() {
        // pack sizes the dialog to its content first, so that centering on the game window uses
        // the final size.
        pack()
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    private fun addFilters() {
        (shortDescField.document as AbstractDocument).documentFilter = MessageDocumentFilter()
        (longDescField.document as AbstractDocument).documentFilter = MessageDocumentFilter()
    }

    class MessageDocumentFilter : CustomCharacterFilter() {
        override fun isValidChar(c: Char): Boolean {
            // Letters, digits and whitespace pass, along with any punctuation listed in
            // messageChars; every other character is rejected by the CustomCharacterFilter logic.
            return Character.isLetterOrDigit(c) || Character.isWhitespace(c) || messageChars.contains(c)
        }
    }

    private fun enableOrDisableOKButton() {
        with(srcObject) {
            // Only the stored values are trimmed. With stored "sword" and field text "sword ", the
            // two differ and OK is enabled.
            val oldShort = shortDesc?.trim() ?: ""
            val oldLong = item?.desc?.trim() ?: ""
            val newShort = shortDescField.text ?: ""
            val newLong = longDescField.text ?: ""
            // Any difference in either field counts. Restoring the original text disables OK
            // again.
            val isChanged = oldShort != newShort || oldLong != newLong
            okButton.isEnabled = isChanged
        }
    }

    private fun maybeSetDesc() {
        srcObject.let { obj ->
            val x = obj.mapX
            val y = obj.mapY
            // A missing item leaves hash null, and the string template writes that value into both
            // commands.
            val hash = obj.item?.itemId

            // Set the short description
            // #builder setShortXY x y hash desc
            var desc = shortDescField.text?.trim() ?: ""
            // Spaces separate the arguments. The description comes last, so any spaces inside it
            // stay part of the text.
            gameWindow.clientCommand("#builder setShortXY $x $y $hash $desc")

            // Set the long description
            // #builder setDescXY x y hash desc
            desc = longDescField.text?.trim() ?: ""
            // Each line break becomes a backslash followed by n, so "a", newline, "b" is sent as
            // a\nb on the single command line.
            desc = desc.replace("\n", "\\n")    // convert newlines to escaped newlines
            gameWindow.clientCommand("#builder setDescXY $x $y $hash $desc")

        }
        // Closes the dialog once both commands have been sent.
        closeDialog()
    }

    companion object {
        private const val FIELD_COLUMNS = 40
        /**
         * Only these punctuation characters pass the description filter; the backslash escapes
         * keep the dollar sign, backslash and double quote literal.
         */
        private val messageChars = ".!@#\$%^&*()-_=+[{]}\\|?/>.<,;:'\"".toCharArray()
        private const val SPACING = 10
    }
}
