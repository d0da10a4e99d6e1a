/*
 * Wraps a server-output component in a transparent scroll pane that stays pinned to the bottom as
 * new content grows it, but only if the view was already near the bottom; scrollToBottom jumps
 * there on demand. The size overrides fix the preferred size, cap the width at half the screen,
 * and take the minimum height from the superclass.
 */
package wyvern.client

import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

class ServerOutputScrollPane(target: JComponent) :
    JScrollPane(target, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
  init {
    isOpaque = false
    viewport.isOpaque = false
    border =
        if (ClientStyle.isClassic) GameWindow.classicInsetBorder() else null
    putClientProperty("name", "ServerOutput scrollPane")
    // The fields keep the model's value, extent and maximum from the previous event. For example,
    // with value 900, extent 100 and max 1000, 1000 > 950, so if max grows to 1200 the view moves
    // to 1100; a reader scrolled up more than 50 pixels is left where they are.
    verticalScrollBar.addAdjustmentListener(object : AdjustmentListener {
      val brm = verticalScrollBar.model
      var value = 0
      var extent = 0
      var max = 0
      override fun adjustmentValueChanged(e: AdjustmentEvent) {
        val newMax = brm.maximum
        // We're tracking it for the user, we placed it at the bottom
        if (newMax != max && value + extent > max - 50) {
          // but the model's max change, probably. so scroll with it, else we
          // wind up on that final line that never gets fully scrolled into
          brm.value = brm.maximum - brm.extent
        }
        value = brm.value
        extent = brm.extent
        max = brm.maximum
      }
    })
  }

  fun scrollToBottom() {
    var model = verticalScrollBar.model
    model.value = model.maximum
  }

  override fun getMinimumSize(): Dimension {
    val supersize = super.getMinimumSize()
    return Dimension(MIN_WIDTH, supersize.height)
  }

  override fun getMaximumSize(): Dimension {
    val screensize = Toolkit.getDefaultToolkit().screenSize
    return Dimension(screensize.width / 2, screensize.height)
  }

  override fun getPreferredSize(): Dimension {
    return Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT)
  }

  companion object {
    private const val MIN_WIDTH = 100
    private const val PREFERRED_WIDTH = 250
    private const val PREFERRED_HEIGHT = 250
  }
}
