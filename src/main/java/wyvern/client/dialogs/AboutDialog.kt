/*
 * Builds and immediately shows the modal, undecorated About box. The init block configures the
 * window, and addUI fills a vertical content pane with a title, a logo image, centered text lines
 * and a Close button. The dialog is then packed, centered on the parent and made visible. Because
 * it is modal, the constructor does not return until the box is closed.
 */
package wyvern.client.dialogs

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel

import wyvern.client.Client
import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

//-------------------------------------------------------------------------------------
// The about dialog
//-------------------------------------------------------------------------------------
class AboutDialog(parent: JFrame) : EscapeDialog(parent, "About Wyvern", true) {

	/**
	 * Order matters here: addUI must fill the pane before pack() sizes the window, and isVisible
	 * comes last because showing a modal dialog blocks.
	 */
	init
	{
		defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
		// Swing only allows decoration to change before the dialog is displayable, so this must
		// precede pack().
		isUndecorated = true
		addUI()
		SwingUtils.roundCorners(this)
		pack()
		setLocationRelativeTo(parent)
		isVisible = true
	}

	fun addUI()
	{
		// The returned pane is `it` in this block, and its Y-axis BoxLayout stacks children top to
		// bottom in the order they are added.
		SwingUtils.addDialogContentPane(this).let {
			it.layout = BoxLayout(it, BoxLayout.Y_AXIS)
			it.border = BorderFactory.createEmptyBorder(15, 15, 15, 15)

			SwingUtils.addTitle(it, "About Wyvern")
			it.add(makeCompanyLogo())
			it.add(makeCopyrightNotice())

			val closeButton = WyvernUIButton("Close")
			closeButton.addActionListener {
				closeDialog()
			}

			val buttonPanel = JPanel(FlowLayout())
			buttonPanel.isOpaque = false
			buttonPanel.add(closeButton)
			it.add(buttonPanel)

			// This inner `it` shadows the content pane and refers to the root pane.
			rootPane?.let {
				it.defaultButton = closeButton // This is the button clicked when you hit enter
			}
		}
	}

	private fun makeCopyrightNotice() : Container
	{
		val labelFont = Font("Helvetica", Font.PLAIN, 15)
		val textColor = GameWindow.textColor
		val contents = JPanel().apply {
			isOpaque = false
			layout = BoxLayout(this, BoxLayout.Y_AXIS)
		}

		// Struts of 5 px sit above, between and below the four lines.
		contents.apply {
			add(Box.createVerticalStrut(5))
			add(makeCopyrightNoticeLabel(textColor, labelFont, "Wyvern Desktop Game Client"))
			add(Box.createVerticalStrut(5))
			add(makeCopyrightNoticeLabel(textColor, labelFont, "Version ${Client.getVersionString()}"))
			add(Box.createVerticalStrut(5))
			add(makeCopyrightNoticeLabel(textColor, labelFont, "Copyright Example Studio"))
			add(Box.createVerticalStrut(5))
			add(makeCopyrightNoticeLabel(textColor, labelFont, "All Rights Reserved"))
			add(Box.createVerticalStrut(5))
		}

		val url = "https://www.examplestudio.example"
		// The HTML line gets its own default FlowLayout panel, which centers it. JLabel renders
		// the anchor as styled text.
		contents.add(JPanel().apply {
			isOpaque = false
			add(makeCopyrightNoticeLabel(textColor, labelFont,
				"<html><center>Visit <a href=\"$url\">examplestudio.example</a> for more info</center></html>"))
		})

		return contents
	}

	/**
	 * CENTER_ALIGNMENT matters because the parent panel uses a Y-axis BoxLayout, which lines
	 * children up by alignmentX.
	 */
	private fun makeCopyrightNoticeLabel(color: Color, font: Font, text: String) : JLabel
	{
		return JLabel(text).apply {
			foreground = color
			setFont(font)
			alignmentX = Component.CENTER_ALIGNMENT
		}
	}

	/**
	 * The image is loaded each time the dialog is built.
	 */
	private fun makeCompanyLogo() : Container
	{
		val logoImage = ImageLoader.loadImage("DalroDor-logo.png")
		return JPanel().apply {
			isOpaque = false
			add(JLabel (ImageIcon(logoImage)))
		}
	}
}
