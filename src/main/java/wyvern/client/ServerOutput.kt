/*
 * Shows server messages and pictures in a read-only styled text pane inside the game window. Named
 * text styles are built from font config keys and optionally recoloured with a classic palette.
 * Each style is tagged with its name, so that reapplyStylesToDocument can later find text written
 * with a style and refresh it. Incoming text is queued onto the Swing event thread, and each
 * message or picture starts its own paragraph at the end of the document. Mouse handling copies a
 * finished selection, and a control-left press opens a menu to select all or clear.
 */
package wyvern.client

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.StringTokenizer
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.DefaultCaret
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.Document
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.Style
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import wyvern.client.util.ImageUtils
import wyvern.common.util.Toast
import wyvern.rpc.client.ClientImage
import wyvern.rpc.client.ImageAlign
import wyvern.rpc.client.ImageFormat
import wyvern.rpc.client.StyleRun
import wyvern.rpc.client.TextStyle

class ServerOutput(val gameWin: GameWindow) : JTextPane(), MessageTarget {
	internal var doc: Document
	/**
	 * Filled by loadStylesFromClientIni before anything reads it; getStyle uses !!, so a name
	 * missing from this map would throw.
	 */
	private lateinit var styles: MutableMap<String, Style>
	/**
	 * Named styles and the unnamed picture styles are all created in this context, which the
	 * document also uses.
	 */
	private val context: StyleContext = StyleContext()

	init {
		doc = DefaultStyledDocument(context)
		document = doc
		// Order matters: applyClassicStyles only recolours styles already in the map and skips
		// names it cannot find.
		loadStylesFromClientIni()
		if (ClientStyle.isClassic) applyClassicStyles()
		addMouseListener(ConsoleMouseListener())
		isEditable = false
		isOpaque = false
		border = null
		putClientProperty("name", "ServerOutput")

		// Leave the caret where it is when text is appended
		(caret as DefaultCaret).updatePolicy = DefaultCaret.NEVER_UPDATE
	}

	/**
	 * The parchment is tiled first so the text paints over it; the pane is non-opaque, so it does
	 * not paint its own background over the parchment.
	 */
	override fun paintComponent(g: Graphics) {
		if (ClientStyle.isClassic) {
			ImageUtils.tileImage(
				ClientStyle.classicParchmentImage,
				g,
				Rectangle(0, 0, width, height)
			)
		}
		super.paintComponent(g)
	}

	fun applyClassicStyles() {
		// Only foreground colours change here; font, size and bold or italic settings from the
		// config are kept.
		val classicColors = if (ClientStyle.isClassicDark) {
			mapOf(
				"none"    to Color(210, 190, 160),
				"info"    to Color(120, 200, 100),
				"echo"    to Color(170, 155, 130),
				"damage"  to Color(255, 100, 80),
				"hit"     to Color(120, 160, 255),
				"talk"    to Color(80, 210, 210),
				"wiz"     to Color(190, 140, 255),
				"system"  to Color(140, 160, 220),
				"tell"    to Color(255, 190, 80),
				"fixed"   to Color(210, 190, 160),
				"whisper" to Color(150, 135, 115),
				"warning" to Color(255, 220, 80),
				"iap"     to Color(230, 170, 60),
				"shout"   to Color(255, 120, 255)
			)
		} else {
			mapOf(
				"none"    to Color(0, 0, 0),
				"info"    to Color(0, 100, 0),
				"echo"    to Color(100, 100, 100),
				"damage"  to Color(180, 0, 0),
				"hit"     to Color(0, 0, 160),
				"talk"    to Color(0, 100, 120),
				"wiz"     to Color(100, 50, 160),
				"system"  to Color(60, 60, 140),
				"tell"    to Color(160, 100, 0),
				"fixed"   to Color(0, 0, 0),
				"whisper" to Color(80, 80, 80),
				"warning" to Color(160, 120, 0),
				"iap"     to Color(120, 80, 0),
				"shout"   to Color(160, 0, 160)
			)
		}
		
		for ((name, color) in classicColors) {
			val style = styles[name] ?: continue
			StyleConstants.setForeground(style, color)
		}
	}

	/**
	 * A zero minimum height lets a surrounding layout shrink the pane fully.
	 */
	override fun getMinimumSize(): Dimension = super.getMinimumSize().also { it.height = 0 }

	@Suppress("OVERRIDE_DEPRECATION")
	fun message(msg: String?, @Suppress("DEPRECATION") style: TextStyle) {
		if (msg == null) return
		val textSpec: StyleRun = StyleRun().apply {
			text = msg
			this.style = style
		}
		Appender(listOf(textSpec))
	}

	override fun message(chunks: List<StyleRun>) {
		Appender(chunks)
	}

	/**
	 * An unlisted style falls back to "none", and every name here is one of the fourteen created
	 * at load, so the !! lookup finds a style.
	 */
	fun getStyle(style: TextStyle): Style {
		@Suppress("DEPRECATION")
		val name:String = when (style) {
			TextStyle.TEXT_PLAIN -> "none"
			TextStyle.TEXT_INFO -> "info"
			TextStyle.TEXT_ECHO -> "echo"
			TextStyle.TEXT_DAMAGE -> "damage"
			TextStyle.TEXT_TALK -> "talk"
			TextStyle.TEXT_SYSTEM -> "system"
			TextStyle.TEXT_HIT -> "hit"
			TextStyle.TEXT_WIZ -> "wiz"
			TextStyle.TEXT_TELL -> "tell"
			TextStyle.TEXT_FIXED -> "fixed"
			TextStyle.TEXT_WHISPER -> "whisper"
			TextStyle.TEXT_WARNING -> "warning"
			TextStyle.TEXT_IAP -> "iap"
			TextStyle.TEXT_SHOUT -> "shout"
			else -> "none"
		}
		return styles[name]!!
	}

	/**
	 * Constructing an Appender queues it on the event thread, so messages sent from any thread are
	 * appended in call order.
	 */
	private inner class Appender constructor(var chunks: List<StyleRun>) : Runnable {
		init {
			SwingUtilities.invokeLater(this)
		}

		override fun run() {
			try {
				// This runs in the AWT thread
				doc.insertString(doc.length, "\n", getStyle(TextStyle.TEXT_PLAIN))
				alignLastParagraph(StyleConstants.ALIGN_LEFT)
				for (s in chunks) {
					doc.insertString(doc.length, s.text, getStyle(s.style))
                }
			}
			catch (x: Exception) {
				// On failure the trace is printed, and whatever was not yet inserted is lost.
				x.printStackTrace()
			}
		}
	}

	/**
	 * The icon rides on a single space in an unnamed style that has no name tag, so
	 * reapplyStylesToDocument leaves pictures alone.
	 */
	private fun appendImage(img: Image?, align: ImageAlign) {
		if (img == null) return
		val s = context.addStyle(null, null)
		val styleAlign:Int = when (align) {
			ImageAlign.LEFT -> StyleConstants.ALIGN_LEFT
			ImageAlign.RIGHT -> StyleConstants.ALIGN_RIGHT
			ImageAlign.CENTER -> StyleConstants.ALIGN_CENTER
		}
		StyleConstants.setIcon(s, ImageIcon(img))
		try {
			doc.insertString(doc.length, "\n", getStyle(TextStyle.TEXT_PLAIN))
			alignLastParagraph(styleAlign)
			doc.insertString(doc.length, " ", s)
		}
		catch (x: Exception) {
			x.printStackTrace()
		}
	}

	/**
	 * A text pane reads alignment only from paragraphs, and a new paragraph keeps the alignment of
	 * the one it was split from, so each message and picture sets its own.
	 */
	private fun alignLastParagraph(align: Int) = styledDocument.setParagraphAttributes(doc.length, 0,
		SimpleAttributeSet().apply { StyleConstants.setAlignment(this, align) }, false)

	/**
	 * Replaces the whole map, so text already shown keeps the old Style objects until
	 * reapplyStylesToDocument copies the new ones onto it by name.
	 */
	fun loadStylesFromClientIni() {
		styles = HashMap()
		val styleNames = arrayOf<String>("none",
				"info",
				"echo",
				"hit",
				"damage",
				"talk",
				"tell",
				"wiz",
				"system",
				"fixed",
				"whisper",
				"warning",
				"iap",
				"shout")
		for (styleName in styleNames) {
			val style = context.addStyle(null, null)
			styles[styleName] = style

			// This name tag is what reapplyStylesToDocument matches runs on.
			style.addAttribute(STYLE_NAME_KEY, styleName)

			val attrs = arrayOf("font", "size", "style", "fg")
			for (attr in attrs) {
				// For example, "style.talk.fg". A missing key leaves that attribute unset.
				val key = "style.$styleName.$attr"
				val value = Config.getFontProperty(key) ?: continue
				when (attr) {
					"font" -> parseFont(style, value)
					"size" -> parseSize(style, value)
					"style" -> parseStyle(style, value)
					"fg" -> {
						val color:Color? = parseColor(value)
						if (color != null) StyleConstants.setForeground(style, color)
					}
				}
			}
		}
	}

	private fun parseSize(style: Style, value: String) {
		try {
			// A value that is not a whole number, such as "large", is reported and the size stays
			// unset.
			StyleConstants.setFontSize(style, value.toInt())
		}
		catch (xc: Exception) {
			println("invalid font size specifier: $value")
		}
	}

	private fun parseFont(style: Style, value: String) {
		try {
			StyleConstants.setFontFamily(style, value)
		}
		catch (xc: RuntimeException) {
			println("invalid font name specifier: $value")
		}
	}

	/**
	 * Matching is by lowercase substring, so "Bold Italic" sets both. A value containing none of
	 * the three words sets nothing.
	 */
	private fun parseStyle(style: Style, value: String) {
		var value = value
		value = value.lowercase()
		if (value == "plain") return
		if (value.indexOf("bold") != -1) StyleConstants.setBold(style, true)
		if (value.indexOf("italic") != -1) StyleConstants.setItalic(style, true)
		if (value.indexOf("underline") != -1) StyleConstants.setUnderline(style, true)
	}

	/**
	 * Inserts at offset 0 straight away rather than through the queue, so the text lands before
	 * anything already shown.
	 */
	fun showWelcomeMessage(msg: String, @Suppress("DEPRECATION") style: TextStyle) {
		val attrs = getStyle(style)
		try {
			doc.insertString(0, msg, attrs)
		}
		catch (x: Exception) {
			x.printStackTrace()
		}
	}

	/**
	 * A decoded image is appended later on the event thread.
	 */
	fun sendPicture(data: ByteArray, text: String, format: ImageFormat, align: ImageAlign) {
		try {
			val input: InputStream = ByteArrayInputStream(data)
			val img: BufferedImage? = ImageIO.read(input)
			// ImageIO.read returns null when no installed reader can decode the bytes. The caption
			// is then shown as text instead. Either is queued like a message, so it follows the
			// text that came before it.
			if (img == null) message("[picture: $text]", TextStyle.TEXT_PLAIN) else SwingUtilities.invokeLater { appendImage(img, align) }
		}
		catch (xc: Exception) {
			xc.printStackTrace()
		}
	}

	fun sendClientImage(image: ClientImage) {
	}

	inner class ConsoleMouseListener : MouseAdapter() {
		override fun mousePressed(e: MouseEvent) {
			// Control together with the left button opens the menu at the click point.
			if (e.isControlDown && (e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK) != 0) {
				OutputPopupMenu(this@ServerOutput, e.x, e.y)
			}
		}

		/**
		 * A release without control copies any selection, shows a toast for 2, and enables the
		 * window's copy item only when something was selected.
		 */
		override fun mouseReleased(e: MouseEvent) {
			//mouse released, copy text and show toast

			if (!e.isControlDown) {

				if (selectionStart != selectionEnd) {
					copy()
					Toast.makeToast(this@ServerOutput, "Copied text", 2)
					gameWin.copyMenuItem?.isEnabled = true
				} else {
					gameWin.copyMenuItem?.isEnabled = false
				}
			}
		}
	}

	/**
	 * The menu shows itself as soon as it is built. Clear empties the whole text, pictures
	 * included.
	 */
	private inner class OutputPopupMenu(parent: JComponent, x: Int, y: Int) : JPopupMenu() {
		init {
			val all = JMenuItem("Select All")
			all.addActionListener {
				this@ServerOutput.grabFocus()
				selectAll()
			}
			add(all)

			val clear = JMenuItem("Clear")
			clear.addActionListener { text = "" }
			add(clear)

			show(parent, x, y)
		}
	}

	override fun toString(): String = "ServerOutput"

	/**
	 * Re-apply Style objects to the document so that character attributes
	 * reflect the current styles.
	 */
	fun reapplyStylesToDocument() {
		// Any document other than a DefaultStyledDocument is left unchanged.
		val styledDoc = doc as? DefaultStyledDocument ?: return;
		val root = styledDoc.defaultRootElement
		// Walks each paragraph's leaf runs. A run tagged with a known name gets its attributes
		// replaced outright, so settings removed from a style also disappear. For example, after
		// "style.talk.fg" changes and the styles are reloaded, old talk text takes the new colour.
		for (i in 0 until root.elementCount) {
				val para = root.getElement(i)
				for (j in 0 until para.elementCount) {
						val elem = para.getElement(j)
						val attrs = elem.attributes
						val styleNameObj = attrs.getAttribute(STYLE_NAME_KEY)
						val styleName = styleNameObj as? String ?: continue
						val s = styles[styleName]
						if (s != null) {
							styledDoc.setCharacterAttributes(
								elem.startOffset, elem.endOffset - elem.startOffset, s, true)
						}
				}
		}
		
	}

	companion object {
		private const val STYLE_NAME_KEY = "wyvern-style-name"

		/**
		 * Expects three whitespace-separated integers: "0 100 120" gives Color(0, 100, 120), and
		 * extra tokens are ignored. Fewer than three tokens, a non-integer, or a value outside
		 * 0–255 (which Color rejects) prints a trace and returns null.
		 */
		internal fun parseColor(value: String): Color? {
			try {
				val st = StringTokenizer(value)
				val r = st.nextToken().toInt()
				val g = st.nextToken().toInt()
				val b = st.nextToken().toInt()
				return Color(r, g, b)
			}
			catch (xc: Exception) {
				println("invalid font color specifier: $value")
				xc.printStackTrace()
			}
			return null
		}
	}
}
