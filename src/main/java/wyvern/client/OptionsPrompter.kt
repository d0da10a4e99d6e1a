/*
 * Builds an undecorated dialog with one checkbox per server-supplied option, each preset from the
 * prompt's settings. Pressing Change turns the ticked boxes into a single command line, sends it
 * through the game window's client input and closes the dialog. Cancel only closes it. The
 * checkboxes list is filled in prompt order, so an index into it also indexes prompt.options,
 * settings and internalNames.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.CheckboxList
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.ResizeScrollPane
import wyvern.rpc.client.OptionsPrompt

// A popup window for configuration of miscellaneous options.
class OptionsPrompter(val gameWin: GameWindow, val prompt: OptionsPrompt) :
    EscapeDialog(gameWin) {

    // Multi-selection checkbox list (for display to user)
    private lateinit var checkboxList: CheckboxList // List of checkboxes

    // Saved in same order as prompt.options, so the indexes line up.
    private val checkboxes = ArrayList<JCheckBox>() // The checkboxes that go into the list

    init {
        // Prepare dialog window
        isUndecorated = true
        background = Color.black
        val pane = SwingUtils.YBox()
        contentPane = SwingUtils.ImageContentPane().apply {
            border = EmptyBorder(10, 10, 10, 10)
            add(pane)
        }
        // The controls are added before showDialog so that pack can size the window to them.
        addUI(pane)
        SwingUtils.roundCorners(this)
        showDialog()
    }

    private fun addUI(pane: JPanel) {
        SwingUtils.addTitle(pane, prompt.title)
        addOptions(pane)
        addButtons(pane)
    }

    private fun addOptions(pane: JPanel) {
        checkboxList = CheckboxList()
        val boxes = ArrayList<JCheckBox>()
        prompt.options.forEachIndexed { index, item ->
            val box = JCheckBox().apply {
                text = item.desc
                // Each settings entry must be a Boolean, or this cast throws.
                isSelected = prompt.settings[index] as Boolean
                if (prompt.isSetInternalNames) // Save internal name
                    // The client property records the internal name on the box itself.
                    // changeOptions reads names by index instead.
                    putClientProperty("internal-name", prompt.internalNames[index])
            }
            checkboxes += box
            boxes.add(box)
        }
        checkboxList.setListData(boxes.toTypedArray())
        pane.add(ResizeScrollPane(checkboxList), BorderLayout.CENTER)
    }

    private fun addButtons(pane: JPanel) {
        val changeButton = WyvernUIButton("Change").apply {
            addActionListener { changeOptions() }
            toolTipText = "Send configuration change to server"
        }
        val cancelButton = WyvernUIButton("Cancel").apply {
            addActionListener { closeDialog() }
            toolTipText = "Don't change the configuration"
        }
        val buttons = Box(BoxLayout.X_AXIS).apply {
            isOpaque = false
            add(Box.createHorizontalStrut(50))
            add(cancelButton)
            add(Box.createHorizontalStrut(50))
            add(changeButton)
            add(Box.createHorizontalStrut(50))
        }
        // Pressing Enter triggers Change.
        rootPane.defaultButton = changeButton
        pane.add(buttons, BorderLayout.SOUTH)
    }

    private fun changeOptions() {
        // Send configuration change to server
        val sb = StringBuilder()
        sb.append(prompt.command).append(" ")
        var found = false
        checkboxes.forEachIndexed { index, jCheckBox ->
            if (jCheckBox.isSelected) {
                // Internal names, when present, take the place of the visible descriptions in the
                // command.
                val option = if (prompt.isSetInternalNames)
                    prompt.internalNames[index]
                else
                    prompt.options[index].desc
                sb.append(option).append(" ")
                found = true
            }
        }
        // With command set and boxes a and c ticked, the text is set a c. With nothing ticked it
        // becomes set none, or set followed by noneItem when one is given.
        if (!found)
            sb.append(prompt.noneItem ?: "none")
        // Trimming drops the trailing space after the last option. If clientInput is null nothing
        // is sent, but the dialog still closes.
        gameWin.clientInput?.sendCommand(sb.toString().trim())
        closeDialog()
    }

    private fun showDialog() {
        pack()
        setLocationRelativeTo(gameWin)
        isVisible = true
    }
}
