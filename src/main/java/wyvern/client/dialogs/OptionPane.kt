/*
 * Shows five checkboxes, each tied to a boolean config key. The boxes are built first and then set
 * from Config, so reads never find a null box. A click on any box writes all five values back as
 * user properties, saves the user settings and updates the map's borders to match.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel

import wyvern.client.ClientStyle
import wyvern.client.Config
import wyvern.client.GameWindow

class OptionPane(val parent: GameWindow) : JPanel() {
  private var connect: JCheckBox? = null
  private var command: JCheckBox? = null
  private var terrain: JCheckBox? = null
  private var output: JCheckBox? = null
  private var chatOnTop: JCheckBox? = null

  init {
    isOpaque = false
    putClientProperty("name", "OptionPane")
    addUI()
  }

  fun addUI() {
    layout = BorderLayout()
    border = Settings.BORDER
    val generalPanel = JPanel()
    generalPanel.isOpaque = false
    generalPanel.putClientProperty("name", "OptionPane generalPanel")
    generalPanel.layout =
        BoxLayout(generalPanel, BoxLayout.Y_AXIS)
    // One listener serves all boxes and rewrites every key, so it does not matter which box fired.
    val ear = ActionListener { _: ActionEvent -> writeValue() }
    connect = makeCheckbox(generalPanel, ear, "Display connect dialog on startup", 's', AUTO_CONNECT)
    command = makeCheckbox(generalPanel, ear, "Show command buttons", 'c', COMMAND_BUTTONS)
    terrain = makeCheckbox(generalPanel, ear, "Draw terrain borders", 't', TERRAIN_BORDERS)
    output = makeCheckbox(generalPanel, ear, "Echo your commands to output window", 'E', COMMAND_ECHO)
    chatOnTop = makeCheckbox(generalPanel, ear, "Keep chat window on top", 'w', AUTORAISE_CHAT)
    add(generalPanel, BorderLayout.CENTER)
    // Setting isSelected from code fires no ActionEvent, so loading the values does not save them
    // again.
    readConfigValues()
  }

  private fun readConfigValues() {
    connect!!.isSelected = Config.getBooleanProperty(AUTO_CONNECT)
    command!!.isSelected = Config.getBooleanProperty(COMMAND_BUTTONS)
    terrain!!.isSelected = Config.getBooleanProperty(TERRAIN_BORDERS)
    output!!.isSelected = Config.getBooleanProperty(COMMAND_ECHO)
    chatOnTop!!.isSelected = Config.getBooleanProperty(AUTORAISE_CHAT)
  }

  private fun writeValue() {
    Config.setBooleanUserProperty(AUTO_CONNECT, connect!!.isSelected)
    Config.setBooleanUserProperty(COMMAND_BUTTONS, command!!.isSelected)
    Config.setBooleanUserProperty(TERRAIN_BORDERS, terrain!!.isSelected)
    Config.setBooleanUserProperty(COMMAND_ECHO, output!!.isSelected)
    Config.setBooleanUserProperty(AUTORAISE_CHAT, chatOnTop!!.isSelected)
    Config.saveUserSettings()
    // The map follows the borders box at once.
    val map = parent.mapDisplay
    // toggleBorders flips the state, so it runs only on a mismatch: drawBorders true with the box
    // cleared gives one toggle to false, and matching values give none.
    if (map != null && map.drawBorders != terrain!!.isSelected) map.toggleBorders()
  }

  private fun makeCheckbox(generalPanel: JPanel, ear: ActionListener, text: String, mnemonic: Char, action: String): JCheckBox {
    val box = JCheckBox(text)
    box.setMnemonic(mnemonic)
    generalPanel.add(box)
    // The action command holds the config key, but writeValue does not read it.
    box.actionCommand = action
    box.addActionListener(ear)
    box.background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Color.black
    box.foreground = GameWindow.textColor
    return box
  }

  companion object {
    /**
     * These strings are the Config property names used for both reading and writing, so renaming
     * one drops any value already saved under the old name.
     */
    const val AUTO_CONNECT = "auto.connect"
    const val COMMAND_BUTTONS = "command.buttons"
    const val TERRAIN_BORDERS = "terrain.borders"
    const val COMMAND_ECHO = "command.echo"
    const val AUTORAISE_CHAT = "autoraise.chat"
  }
}
