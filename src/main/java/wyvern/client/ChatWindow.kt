/*
 * A separate chat frame that shows server text through its own ServerOutput and never takes focus
 * from the game window. The companion keeps one lazily built instance: show() creates it on first
 * use and makes it visible, hide() and raise() act on it only if it exists. Construction restores
 * saved size and position, then shows the frame; later moves and resizes while visible are written
 * back to user settings. Closing the frame tells the game window to merge chat back into itself.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JFrame

import wyvern.client.util.SwingUtils
import wyvern.rpc.client.StyleRun

class ChatWindow private constructor(val gameWin: GameWindow) : JFrame(), MessageTarget
{
  // Always set in init, so message() forwards to it once construction has finished.
  private var output: ServerOutput?

  init {
    this.output = ServerOutput(gameWin)

    val contentPane = SwingUtils.ImageContentPane()
    setContentPane(contentPane)
    contentPane.layout = BorderLayout()
    contentPane.add(ServerOutputScrollPane(this.output as JComponent), BorderLayout.CENTER)
    contentPane.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

    // Never take focus away from the game window
    focusableWindowState = false
    isFocusable = false

    title = "Chat Window"

    // JFrame's default close operation only hides the frame, so the singleton survives and a later
    // show() reuses it.
    addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) {
        gameWin.setChatOption(GameWindow.CHAT_MERGE)
      }
    })

    addComponentListener(object : ComponentAdapter() {
      override fun componentMoved(e: ComponentEvent) {
        // Only geometry changes made while the frame is shown are stored, and each event saves the
        // settings file at once.
        if (isVisible) {
          Config.setIntUserProperty(X_PROP, location.x)
          Config.setIntUserProperty(Y_PROP, location.y)
          Config.saveUserSettings()
        }
      }

      override fun componentResized(e: ComponentEvent) {
        if (isVisible) {
          Config.setIntUserProperty(WIDTH_PROP, width)
          Config.setIntUserProperty(HEIGHT_PROP, height)
          Config.saveUserSettings()
        }
      }
    })

    initWindow()
  }

  private fun initWindow() {
    initSize()
    initPosition()

    isVisible = true
  }

  private fun initSize() {
    val width = Config.getIntProperty(WIDTH_PROP)
    val height = Config.getIntProperty(HEIGHT_PROP)
    // A stored value at or below the minimum falls back to the default: height 200 becomes 300,
    // while 201 is kept.
    val w = if (width <= MIN_WIDTH) DEFAULT_WIDTH else width
    val h = if (height <= MIN_HEIGHT) DEFAULT_HEIGHT else height
    setSize(w, h)
  }

  private fun initPosition() {
    val x = Config.getIntProperty(X_PROP)
    val y = Config.getIntProperty(Y_PROP)

    // Both coordinates must be positive, so a saved x of 0 counts as unset and the frame is
    // centred over the game window.
    if (x > 0 && y > 0) {
      setLocation(x, y)
    } else {
      setLocationRelativeTo(gameWin)
    }
  }


  override fun message(chunks: MutableList<out StyleRun>) {
    this.output?.message(chunks)
  }

  companion object {
    private const val DEFAULT_WIDTH = 400
    private const val DEFAULT_HEIGHT = 300
    private const val WIDTH_PROP = "chatwin.width"
    private const val HEIGHT_PROP = "chatwin.height"
    private const val X_PROP = "chatwin.x"
    private const val Y_PROP = "chatwin.y"

    private const val MIN_WIDTH = 100
    private const val MIN_HEIGHT = 200

    private var instance : ChatWindow? = null

    fun getInstance() : ChatWindow? {
      return instance
    }

    /**
     * The game window is used only on the first call; later calls just make the existing frame
     * visible.
     */
    fun show(gameWin: GameWindow) {
      if (ChatWindow.getInstance() == null) {
        ChatWindow.instance = ChatWindow(gameWin)
      }

      instance?.isVisible = true
    }

    fun hide() {
      instance?.isVisible = false
    }

    /**
     * A hidden frame is left hidden; raising applies only to one already on screen.
     */
    fun raise() {
      instance?.let { instance ->
        if (instance.isVisible) {
          instance.toFront()
        }
      }
    }
  }
}
