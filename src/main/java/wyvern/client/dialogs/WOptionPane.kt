/*
 * Builds themed modal Swing dialogs that stand in for JOptionPane's static message, confirm,
 * option and input calls. Each companion method creates an OptionPane or InputOptionPane and may
 * set its button options. It then calls display, which builds the undecorated content, sizes it
 * and shows it. Reading optionsResult right after display relies on display not returning until
 * the dialog closes. Option buttons store their code in optionsResult before closing, and a result
 * left null becomes CLOSED_OPTION, or null text for input. InputOptionPane adds a text field
 * through the addExtraUI, getBestSize and setInitialFocus hooks.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

/**
 * A drop-in replacement for {@link javax.swing.JOptionPane} that matches Wyvern's look and feel.
 */
class WOptionPane {
	companion object {
		/**
		 * Icons are loaded once, when the companion object is first initialised, and are shared by
		 * every dialog.
		 */
		private val INFO_ICON        = ImageIcon(ImageLoader.loadImage("icons/information.png"))
		private val ERROR_ICON       = ImageIcon(ImageLoader.loadImage("icons/error.png"))
		private val QUESTION_ICON    = ImageIcon(ImageLoader.loadImage("icons/question.png"))
		private val EXCLAMATION_ICON = ImageIcon(ImageLoader.loadImage("icons/exclamation.png"))
		private val WYVERN_ICON      = ImageIcon(ImageLoader.loadImage("icons/wyvern.png"))

		/**
		 * PLAIN_MESSAGE and any unknown value fall through to the Wyvern icon.
		 */
		private fun iconForConstant(messageType :Int) :ImageIcon =
				when (messageType) {
					JOptionPane.ERROR_MESSAGE       -> ERROR_ICON
					JOptionPane.INFORMATION_MESSAGE -> INFO_ICON
					JOptionPane.QUESTION_MESSAGE    -> QUESTION_ICON
					JOptionPane.WARNING_MESSAGE     -> EXCLAMATION_ICON
					else                            -> WYVERN_ICON
				}

		/**
		 * Shows a dialog containing a message, using an icon matching the message type. The dialog is modal.
		 *
		 * @param frame - the frame over which this dialog is displayed
		 * @param msg - the message to display
		 * @param title - the title string of the dialog
		 * @param messageType - the type of message to be displayed, e.g. JOptionPane.ERROR_MESSAGE, JOptionPane.INFORMATION_MESSAGE, JOptionPane.WARNING_MESSAGE or JOptionPane.QUESTION_MESSAGE
		 */
		public fun showMessageDialog(frame :JFrame, msg :String, title :String, messageType :Int) {
			val dialog = OptionPane(frame, title, msg, messageType)
			dialog.display()
			dialog.dispose()
		}

		public fun showConfirmDialog(frame :JFrame, msg :String, title :String, messageType :Int) :Int {
			val dialog = OptionPane(frame, title, msg, messageType)
			dialog.setDialogOptions(JOptionPane.YES_NO_OPTION)
			dialog.display()
			// Stays null if the dialog closed without an option button being pressed.
			val result = dialog.optionsResult
			dialog.dispose()
			return result ?: JOptionPane.CLOSED_OPTION
		}

		public fun showOptionDialog(frame :JFrame, message :String, title :String, optionType :Int, messageType :Int,
									options :Array<String>?, initialValue :String?) :Int {
			val dialog = OptionPane(frame, title, message, messageType)
			// When options is non-null, optionCodes stays null, so the result is the pressed
			// button's index rather than a JOptionPane code.
			dialog.setDialogOptions(optionType, options, initialValue)
			dialog.display()
			val result = dialog.optionsResult
			dialog.dispose()
			return result ?: JOptionPane.CLOSED_OPTION
		}

		public fun showInputDialog(frame :JFrame, msg :String, title :String, messageType :Int) :String? {
			val dialog = InputOptionPane(frame, title, msg, messageType)
			dialog.setDialogOptions(JOptionPane.OK_CANCEL_OPTION)
			dialog.display()
			// The text is read before dispose, while the field still exists.
			val result = dialog.input.text
			val code = dialog.optionsResult
			dialog.dispose()
			// OK returns the text even when it is empty; Cancel or a close without a button press
			// returns null.
			return if (code == null || code == JOptionPane.CANCEL_OPTION) {
				null
			} else {
				result
			}
		}
	}

	private open class OptionPane(private val frame :JFrame, private val theTitle :String,
	                              val msg :String, private val messageType :Int)
		: EscapeDialog(frame, true) {

		/**
		 * Used only when no options were set; pressing it closes without setting optionsResult.
		 */
		private val okButton: WyvernUIButton = WyvernUIButton("OK").apply { addActionListener { closeDialog() } }
		var options :Array<String>? = null
		/**
		 * Parallel to options: entry i is the code reported for button i. When null, the index
		 * itself is reported.
		 */
		var optionCodes :Array<Int>? = null
		var initialValue :String? = null
		var optionsResult :Int? = null
		/**
		 * Set by addMessage during build and read by getBestSize, so build must run before
		 * initSize.
		 */
		private var messageFont :Font? = null

		fun build() {
			isUndecorated = true
			val root = SwingUtils.ImageContentPane()
			contentPane = root
			root.layout = BorderLayout()
			root.border = BorderFactory.createEmptyBorder(5, 10, 5, 10)
			addUI(root)
			SwingUtils.roundCorners(this)
		}

		fun display() {
			// Order matters: build creates messageFont and the components before initSize measures
			// them, and pack uses the preferred size initSize sets.
			build()
			initSize()
			pack()
			this.setLocationRelativeTo(frame)
			this.isVisible = true
		}

		fun addUI(root :JPanel) {
			val title = SwingUtils.makeTitleBar(theTitle)
			root.add(title, BorderLayout.NORTH)
			addIcon(root)
			addMessage(root)
			addButtons(root)
		}

		private fun initSize() {
			preferredSize = getBestSize()
		}

		open fun getBestSize(): Dimension {
			val fontMetrics = getFontMetrics(messageFont)
			val msgWidth = fontMetrics.stringWidth(msg)
			val superSize = super.getPreferredSize()
			// Width is fixed at 500. For a 1000-pixel message, rowNum is 3 and height grows by two
			// line heights. For 401 to 599 pixels, rowNum is 1 and no height is added. At 400 or
			// less, half a line height is removed.
			return if (msgWidth > 400) {
				// Number of wrapped rows (integer division rounds down)
				val rowNum = msgWidth / 300

				// Extra height for the rows beyond the first
				val msgHeight = (rowNum - 1) * fontMetrics.height

				Dimension(500, superSize.height + msgHeight)
			} else {
				Dimension(500, superSize.height - fontMetrics.height / 2)
			}
		}

		open fun addExtraUI(root :JPanel) {

		}

		private fun addMessage(root: JPanel) {
			// Wrapping in html lets the JLabel render markup and wrap long text within the fixed
			// width. Messages already starting with html after trimming are left unchanged.
			val htmlmsg = if (msg.trim().startsWith("<html>")) {
				msg
			} else {
				"<html>$msg</html>"
			}
			val text = JLabel(htmlmsg)
			text.isOpaque = false
			text.isFocusable = false
			text.border = BorderFactory.createEmptyBorder(10, 10, 0, 10)
			text.foreground = GameWindow.textColor
			// The font is two points larger than the label default and is kept so getBestSize
			// measures with the font that is actually drawn.
			messageFont = Font(text.font.name, text.font.style, text.font.size + 2)
			text.font = messageFont
			val container = SwingUtils.YBox()
			container.add(text)
			addExtraUI(container)
			root.add(container, BorderLayout.CENTER)
		}

		private fun addButtons(root: JPanel) {
			val opts = options
			if (opts == null) {
				addSingleOkButton(root)
				return
			}

			val buttonBar = SwingUtils.XBox()
			buttonBar.border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
			root.add(buttonBar, BorderLayout.SOUTH)

			// Glue before each button and once after the last spreads the buttons evenly. In the
			// Yes/No layout, clicking Yes (index 1) stores YES_OPTION.
			for ((i,opt) in opts.withIndex()) {
				buttonBar.add(Box.createHorizontalGlue())
				val button = WyvernUIButton(opt)
				button.addActionListener {
					optionsResult = optionCodes?.get(i) ?: i
					closeDialog()
				}
				// getRootPane works here only because buttonBar was added to root before this
				// loop. If several labels equal initialValue, the last one becomes the default
				// button.
				if (opt == initialValue) {
					SwingUtilities.getRootPane(buttonBar).defaultButton = button
					setInitialFocus()
				}
				buttonBar.add(button)
			}
			buttonBar.add(Box.createHorizontalGlue())
		}

		open fun setInitialFocus() {
			// Deferred so the focus request runs after the dialog has been laid out and shown.
			SwingUtilities.invokeLater { requestFocusInWindow() }
		}

		private fun addSingleOkButton(root :JPanel) {
			val buttonBar = SwingUtils.XBox()
			buttonBar.border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
			buttonBar.add(Box.createHorizontalGlue())
			buttonBar.add(okButton)
			buttonBar.add(Box.createHorizontalGlue())
			root.add(buttonBar, BorderLayout.SOUTH)
			SwingUtilities.invokeLater { rootPane.defaultButton = okButton }
		}


		private fun addIcon(root: JPanel) {
			val iconContainer = SwingUtils.YBox()
			val label = JLabel(iconForConstant(messageType))
			iconContainer.add(label)
			iconContainer.add(Box.createVerticalGlue())
			root.add(iconContainer, BorderLayout.WEST)
		}

		fun setDialogOptions(optionType: Int,
							 options :Array<String>? = null,
							 initialValue :String? = null) {
			// Custom options bypass optionType entirely and leave optionCodes untouched.
			if (options != null) {
				this.options = options
				this.initialValue = initialValue
				return
			}

			when (optionType) {
				JOptionPane.YES_NO_OPTION -> {
					// Buttons appear left to right in array order, so the affirmative choice sits
					// rightmost and is the default.
					this.options = arrayOf("No", "Yes")
					this.initialValue = "Yes"
					this.optionCodes = arrayOf(JOptionPane.NO_OPTION, JOptionPane.YES_OPTION)
				}
				JOptionPane.YES_NO_CANCEL_OPTION -> {
					this.options = arrayOf("Cancel", "No", "Yes")
					this.initialValue = "Yes"
					this.optionCodes = arrayOf(JOptionPane.CANCEL_OPTION, JOptionPane.NO_OPTION, JOptionPane.YES_OPTION)
				}
				JOptionPane.OK_CANCEL_OPTION -> {
					this.options = arrayOf("Cancel", "OK")
					this.initialValue = "OK"
					this.optionCodes = arrayOf(JOptionPane.CANCEL_OPTION, JOptionPane.OK_OPTION)
				}
				else -> throw UnsupportedOperationException("Unsupported option type: $optionType")
			}
		}
	}

	private class InputOptionPane(frame: JFrame, theTitle: String, msg :String, messageType: Int)
		: OptionPane(frame, theTitle, msg, messageType) {
		/**
		 * Thirty columns wide, and made transparent so the themed background shows through.
		 */
		val input = JTextField(30)
		init {
			input.isOpaque = false
		}

		override fun addExtraUI(root: JPanel) {
			root.add(Box.createVerticalStrut(8))
			val line = SwingUtils.Flow()
			line.add(input)
			root.add(line)
		}

		override fun getBestSize(): Dimension {
			val size = super.getBestSize()
			// Thirty extra pixels make room for the text field and the strut above it.
			return Dimension(size.width, size.height + 30)
		}

		override fun setInitialFocus() {
			// Focus goes to the text field instead of the window, so the user can type at once.
			SwingUtilities.invokeLater { input.requestFocusInWindow() }
		}
	}
}
