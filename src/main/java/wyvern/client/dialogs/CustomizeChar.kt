/*
 * Shows an undecorated Swing dialog that lets the player page through the entries of Characters
 * one at a time, with a scene image, an enlarged sprite, race, gender, difficulty and a race
 * description for each. The constructor builds every section top to bottom through addUI, wires
 * the arrow keys, and then shows the dialog itself. The arrow buttons and arrow keys change
 * currentNumber and call updateDisplays, which refills every label from
 * Characters.get(currentNumber - 1). Choosing closes the dialog and opens NameCharDialog for the
 * selected entry, while Cancel or Escape only closes it.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.ResizeScrollPane

/** Intro dialog to help user choose their character. */
class CustomizeChar(val gameWindow: GameWindow) : EscapeDialog(gameWindow, false) {
    /**
     * 1-based position shown to the user, kept within 1..Characters.size(); the Characters index
     * is always currentNumber - 1.
     */
    private var currentNumber = 1

    private lateinit var sceneDisplay: JLabel
    private lateinit var characterDisplay: JLabel
    private lateinit var raceDisplay: JLabel
    private lateinit var genderDisplay: JLabel
    /**
     * Unlike the lateinit labels this one starts with a placeholder, but makeDifficultyDisplay
     * replaces it with the label that is actually added to the layout.
     */
    private var difficultyDisplay = JLabel(diffText(Characters.Difficulty.NORMAL))
    private lateinit var browseDisplay: JLabel
    private lateinit var descDisplay: JTextArea

    /**
     * Besides handling clicks, these buttons take focus when the arrow keys are used.
     */
    private lateinit var navLeft: WyvernUIButton
    private lateinit var navRight: WyvernUIButton

    init {
        isUndecorated = true
        val root = SwingUtils.ImageContentPane()
        contentPane = root
        root.layout = BorderLayout()
        root.putClientProperty("name", "CustomizeChar dialog")

        val outermost = JPanel()
        outermost.isOpaque = false
        outermost.border = EmptyBorder(5, 10, 5, 10)
        outermost.layout = BoxLayout(outermost, BoxLayout.Y_AXIS)
        outermost.putClientProperty("name", "outermost panel, for borders")
        root.add(outermost, BorderLayout.CENTER)

        addUI(outermost)
        // This runs after addUI, so it replaces the chooseButton default set in makeButtonBar, and
        // Enter then steps to the next character.
        rootPane?.defaultButton = navRight
        // The focus request is queued on the event thread so that it runs after the rest of
        // construction, including showDialog.
        SwingUtilities.invokeLater {
            navRight.requestFocus()
        }
        addNavKeys(outermost)

        SwingUtils.roundCorners(this)
        // Constructing the object is enough to display it, since showDialog runs at the end of
        // init.
        showDialog()
    }

    private fun addUI(pane: JPanel) {
        // Pixel height of the rigid gap placed after each vertical section.
        val spacer = 9

        SwingUtils.addTitle(pane, "Choose Your Character")
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makePreviewArea())
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeDifficultyDisplay())
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeBrowseWidgets())
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeDescriptionArea())
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeButtonBar())
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
    }

    private fun makePreviewArea(): JComponent {
        // Horizontal glue on both sides of, and between, the scene and the details keeps the two
        // centred with even gaps.
        val box = Box(BoxLayout.X_AXIS)
        box.add(hGlue())
        box.add(makeSceneDisplay())
        box.add(hGlue())
        val middle = JPanel()
        middle.add(makeCharDetails())
        middle.isOpaque = false
        middle.putClientProperty("name", "char details holder area")
        box.add(middle)
        box.add(hGlue())
        box.isOpaque = false
        box.putClientProperty("name", "preview area")
        return box
    }

    private fun makeSceneDisplay(): JComponent {
        val i = JLabel()
        // The first entry is shown initially, which matches currentNumber = 1.
        i.icon = ImageCache.localIcon(Characters.get(0).scene)
        sceneDisplay = i
        i.isOpaque = false
        i.putClientProperty("name", "scene display label")
        return i
    }

    private fun makeCharDetails(): JComponent {
        val b = Box(BoxLayout.Y_AXIS)
        b.isOpaque = false
        b.putClientProperty("name", "char details root pane")
        b.add(vGlue())

        val cdisp = JPanel()
        cdisp.isOpaque = false
        cdisp.border = BorderFactory.createEmptyBorder(10, 0, 0, 0)
        cdisp.putClientProperty("name", "charDisplayHolder")

        val i = JLabel()
        i.isOpaque = false
        // The first entry always uses the 2x scale, whereas updateDisplays picks a smaller scale
        // for giant or naga images.
        i.icon = doubleSizeIcon(Characters.get(0).image)
        cdisp.add(i)
        characterDisplay = i

        b.add(cdisp)
        b.add(vGlue())

        // Race and gender are stacked vertically, and each is centred with CENTER_ALIGNMENT.
        val race_gender = Box(BoxLayout.Y_AXIS)
        b.add(race_gender)
        b.add(vGlue())
        race_gender.isOpaque = false
        race_gender.putClientProperty("name", "race/gender box")
        val dr = JLabel()
        dr.isOpaque = false
        dr.text = Characters.raceName(Characters.get(0).race)
        dr.alignmentX = Component.CENTER_ALIGNMENT
        race_gender.add(dr)
        raceDisplay = dr

        val dg = JLabel()
        dg.isOpaque = false
        dg.text = Characters.sexName(Characters.get(0).gender)
        // Derives an italic font with the same family and size as the default label font.
        dg.font = Font(dg.font.name, Font.ITALIC, dg.font.size)
        dg.alignmentX = Component.CENTER_ALIGNMENT
        race_gender.add(dg)
        genderDisplay = dg
        return b
    }

    private fun makeDifficultyDisplay(): JComponent {
        val b = Box(BoxLayout.X_AXIS)
        b.isOpaque = false
        b.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        b.add(hGlue())
        b.putClientProperty("name", "difficulty display box")
        val d = JLabel()
        d.isOpaque = false
        // The difficulty comes from the race of the first entry, not from a separate per-entry
        // value.
        d.text = diffText(Characters.difficulty(Characters.get(0).race))
        // Uses the default label font enlarged by 5 points. The browse counter below uses the same
        // size.
        d.font = Font(d.font.name, Font.PLAIN, d.font.size + 5)
        difficultyDisplay = d
        b.add(d)
        b.add(hGlue())
        return b
    }

    private fun makeBrowseWidgets(): JComponent {
        val b = JPanel()
        b.isOpaque = false
        b.layout = BoxLayout(b, BoxLayout.X_AXIS)
        b.putClientProperty("name", "browse widgets")
        b.add(hGlue())

        val bl = WyvernUIButton()
        bl.isOpaque = false
        bl.icon = ImageCache.localIcon("nav_left.png")
        bl.addActionListener { navigateLeft() }
        navLeft = bl
        b.add(bl)
        b.add(hGlue())

        val disp = JLabel()
        disp.isOpaque = false
        // With, for example, 8 entries this starts as "1/8".
        disp.text = browseText(currentNumber)
        disp.font = Font(disp.font.name, Font.PLAIN, disp.font.size + 5)
        browseDisplay = disp
        b.add(disp)
        b.add(hGlue())

        val br = WyvernUIButton()
        br.isOpaque = false
        br.icon = ImageCache.localIcon("nav_right.png")
        br.addActionListener { navigateRight() }
        navRight = br
        b.add(br)
        b.add(hGlue())
        return b
    }

    private fun makeDescriptionArea(): JComponent {
        val area = JPanel()
        area.isOpaque = false
        area.layout = BorderLayout()
        area.putClientProperty("name", "description area root")
        val d = JTextArea()
        d.isOpaque = false
        d.text = Characters.raceDescription(Characters.get(0).race)
        d.wrapStyleWord = true
        d.isOpaque = false
        d.lineWrap = true
        d.isEditable = false
        // Not focusable, so focus stays on the buttons and the text cannot be tabbed into.
        d.isFocusable = false
        d.border = UIManager.getBorder("Label.border")
        descDisplay = d
        d.putClientProperty("name", "description TextArea")

        // The ResizeScrollPane rigs that TextArea to grow/shrink to fill space
        val pane = ResizeScrollPane(d)
        pane.isOpaque = false
        pane.viewport.isOpaque = false
        pane.putClientProperty("name", "description ResizeScrollPane")

        area.add(pane, BorderLayout.CENTER)
        return area
    }

    private fun makeButtonBar(): JComponent {
        val chooseButton = WyvernUIButton("Choose this one")
        chooseButton.isOpaque = false

        val cancelButton = WyvernUIButton("Cancel")
        cancelButton.isOpaque = false

        val bar = Box(BoxLayout.X_AXIS)
        bar.add(hGlue())
        bar.add(cancelButton)
        bar.add(hGlue())
        bar.add(chooseButton)
        bar.add(hGlue())
        bar.isOpaque = false
        bar.putClientProperty("name", "button bar")

        // This default is overridden in init once addUI returns.
        rootPane.defaultButton = chooseButton

        chooseButton.actionCommand = "connect"
        cancelButton.actionCommand = "cancel"
        chooseButton.addActionListener { nameCharacter() }
        cancelButton.addActionListener { closeDialog() }
        // Escape is bound with WHEN_IN_FOCUSED_WINDOW, so it closes the dialog whichever component
        // has focus.
        val stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
        cancelButton.registerKeyboardAction({ closeDialog() }, "cancel", stroke,
            JComponent.WHEN_IN_FOCUSED_WINDOW)

        return bar
    }

    private fun showDialog() {
        // Fixed size of 400 by 600, centred over the parent window.
        setSize(400, 600)
        setLocationRelativeTo(parent)
        isVisible = true
    }

    private fun navigateLeft() {
        // Wraps from the first entry to the last. With 8 entries, 1 becomes 0, which is <= 0, so
        // it is set to 8.
        currentNumber--
        if (currentNumber <= 0)
            currentNumber = Characters.size()
        updateDisplays()
    }

    private fun navigateRight() {
        // Wraps from the last entry to the first. With 8 entries, 8 becomes 9, which is > 8, so it
        // is set to 1.
        currentNumber++
        if (currentNumber > Characters.size())
            currentNumber = 1
        updateDisplays()
    }

    private fun updateDisplays() {
        // Converts the 1-based position to the 0-based index that Characters.get expects.
        val i = currentNumber - 1
        val data = Characters.get(i)
        sceneDisplay.icon = ImageCache.localIcon(data.scene)
        // Images whose path contains "giant" or "naga" are scaled by 1.4 instead of 2. This keeps
        // larger sprites from being doubled.
        val giant = data.image.contains("giant") || data.image.contains("naga")
        characterDisplay.icon = if (giant) biggerIcon(data.image) else doubleSizeIcon(data.image)
        browseDisplay.text = browseText(currentNumber)
        raceDisplay.text = Characters.raceName(data.race)
        genderDisplay.text = Characters.sexName(data.gender)
        difficultyDisplay.text = diffText(Characters.difficulty(data.race))
        descDisplay.text = Characters.raceDescription(data.race)
    }

    private fun nameCharacter() {
        // The dialog closes first, then NameCharDialog receives the 0-based index of the chosen
        // entry.
        closeDialog()
        NameCharDialog(gameWindow, currentNumber - 1)
    }

    // The following support methods help confine the ugliness of Layout code.

    private fun hGlue(): Component = Box.createHorizontalGlue()

    private fun vGlue(): Component = Box.createVerticalGlue()

    /**
     * Builds the "current/total" counter, for example "3/8" for num = 3 with 8 entries.
     */
    private fun browseText(num: Int): String = num.toString() + "/" + Characters.size()

    /**
     * The when covers all three Difficulty values, so it needs no else branch.
     */
    private fun diffText(diff: Characters.Difficulty): String = when (diff) {
        Characters.Difficulty.NORMAL -> "Difficulty: NORMAL"
        Characters.Difficulty.EASIER -> "Difficulty: EASIER"
        Characters.Difficulty.HARDER -> "Difficulty: HARDER"
    }

    /**
     * Asks ImageCache for the image scaled by a factor of 2.
     */
    private fun doubleSizeIcon(path: String): ImageIcon =
        ImageCache.scaledIcon(path, 2f)

    private fun biggerIcon(path: String): ImageIcon =
        ImageCache.scaledIcon(path, 1.4f)

    /**
     * Binds the Left and Right arrow keys in the outermost panel's WHEN_IN_FOCUSED_WINDOW map, so
     * they work wherever focus is inside the dialog.
     */
    private fun addNavKeys(pane: JPanel) {
        val win = JComponent.WHEN_IN_FOCUSED_WINDOW
        pane.getInputMap(win).put(KeyStroke.getKeyStroke("LEFT"), "nav_left")
        pane.actionMap.put("nav_left", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                // Focus moves to the matching button before navigating, so focus follows the
                // direction of travel.
                navLeft.requestFocus()
                navigateLeft()
            }
        })
        pane.getInputMap(win).put(KeyStroke.getKeyStroke("RIGHT"), "nav_right")
        pane.actionMap.put("nav_right", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                navRight.requestFocus()
                navigateRight()
            }
        })
    }
}
