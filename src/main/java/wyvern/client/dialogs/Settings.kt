/*
 * Builds a settings dialog whose Close button saves user settings. It has tabs for general
 * options, style, sound, keyboard macros and fonts. The companion keeps at most one instance:
 * showSettingsDialog builds it on first use and only shows it afterward. Closing by either path
 * disposes the dialog and clears the instance, so the next call builds fresh panes that read
 * current config.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.border.EmptyBorder

import wyvern.client.Config
import wyvern.client.GameWindow
import wyvern.client.VolumeControls
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

class Settings(val gameWin: GameWindow) : EscapeDialog(gameWin, false) {
  init {
    isUndecorated = true
    addUI()
    SwingUtils.roundCorners(this)
    pack()
    setLocationRelativeTo(gameWin)
  }

  fun addUI() {
    val pane = SwingUtils.ImageContentPane()
    contentPane = pane
    pane.putClientProperty("name", "Settings content pane")
    pane.layout = BorderLayout()
    pane.add(SwingUtils.makeTitleBar("Wyvern Client Settings"),
        BorderLayout.NORTH)
    val tabbedPane = JTabbedPane()
    tabbedPane.isOpaque = false
    tabbedPane.putClientProperty("name", "Settings JTabbedPane")
    pane.add(tabbedPane, BorderLayout.CENTER)
    tabbedPane.addTab("General", null, OptionPane(gameWin),
        "General Options")
    // The General tab comes first, so index 0 selects it.
    tabbedPane.selectedIndex = 0
    tabbedPane.addTab("Style", null, StylePane(gameWin),
        "Visual Style Options")
    tabbedPane.addTab("Sound", null, VolumeControls(gameWin),
        "Sound and Music Options")
    tabbedPane.addTab("Keyboard", null, KeyPane(),
        "Keyboard Macros")
    tabbedPane.addTab("Fonts", null, FontPane(),
        "Font Settings")
    pane.add(makeButtonBar(), BorderLayout.SOUTH)
  }

  private fun makeButtonBar(): Component {
    val router = SettingsRouter()
    val panel = JPanel(BorderLayout())
    panel.isOpaque = false
    panel.putClientProperty("name", "Settings button bar")
    val button = WyvernUIButton("Close")
    // The router matches this string, and any other command only prints a notice.
    button.actionCommand = "ok"
    button.addActionListener(router)
    panel.add(button, BorderLayout.WEST)
    val panel2 = JPanel(FlowLayout())
    panel2.isOpaque = false
    panel2.putClientProperty("name", "Button bar outer holder")
    panel2.add(panel)
    return panel2
  }

  inner class SettingsRouter : ActionListener {
    override fun actionPerformed(event: ActionEvent) {
      val action = event.actionCommand
      if (action == "ok") {
        Config.saveUserSettings()
        isVisible = false
        dispose()
        // Clearing the instance makes showSettingsDialog build a new dialog instead of showing a
        // disposed one.
        instance = null
        return
      }
      println("Unknown Settings action: $action")
    }
  }

  /**
   * Unlike Close, this path does not call saveUserSettings, though the general options save on
   * every click anyway.
   */
  public override fun closeDialog() {
    isVisible = false
    dispose()
    instance = null
  }

  companion object {
    private const val BORDER_PADDING = 15
    /**
     * OptionPane uses this border too, giving 15 pixels of padding on each side.
     */
    val BORDER: EmptyBorder = EmptyBorder(
        BORDER_PADDING, BORDER_PADDING, BORDER_PADDING,
        BORDER_PADDING)
    var instance: Settings? = null

    fun showSettingsDialog(parent: GameWindow) {
      if (instance == null) instance = Settings(parent)
      instance!!.isVisible = true
    }
  }
}
