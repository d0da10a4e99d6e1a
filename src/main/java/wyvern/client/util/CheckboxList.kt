/*
 * A Swing list whose model elements are JCheckBox objects, each drawn directly as its own cell.
 * The renderer restyles the stored checkbox on every paint, by selection state and classic style,
 * and a mouse listener flips the pressed row's checkbox and repaints. Only one row can be selected
 * at a time.
 */
package wyvern.client.util

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import wyvern.client.Client
import wyvern.client.ClientStyle
import wyvern.client.GameWindow

open class CheckboxList : JList<Any>() {

    protected inner class CellRenderer : ListCellRenderer<Any> {

        override fun getListCellRendererComponent(list: JList<out Any>?,
                                                  value: Any?,
                                                  index: Int,
                                                  isSelected: Boolean,
                                                  cellHasFocus: Boolean): Component {
            // Every model element must be a JCheckBox, or this cast throws; the same object is
            // returned, so styling changes the model element itself.
            var checkbox = value as JCheckBox
            val checkboxList = this@CheckboxList
            checkbox.background = if(isSelected) checkboxList.getSelectionBackground() else if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Client.DARK_RED
            checkbox.foreground = if(isSelected) Color.WHITE else GameWindow.textColor
            checkbox.setEnabled(checkboxList.isEnabled)
            // Enlarges the list font by 5 points, so a 12-point list font draws 17-point
            // checkboxes.
            checkbox.setFont(Font(checkboxList.getFont().name, checkboxList.getFont().style, checkboxList.getFont().size + 5))
            checkbox.setFocusPainted(false)
            checkbox.setBorderPainted(true)
            checkbox.setBorder(if (isSelected) UIManager.getBorder("List.focusCellHighlightBorder") else noFocusBorder)
            return checkbox
        }
    }

    init {
        setCellRenderer(CellRenderer())
        addListMouseListener()
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        background = Client.DARK_RED
    }

    // Toggles the checkbox under the mouse on each press
    private fun addListMouseListener() {
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val index: Int = locationToIndex(e.point)
                // locationToIndex gives -1 only when the list has no rows.
                if (index != -1) {
                    val checkbox = model.getElementAt(index) as JCheckBox
                    checkbox.isSelected = !checkbox.isSelected
                    // The toggled checkbox is not in the component tree, so the list must repaint
                    // to show the new state.
                    repaint()
                }
            }
        })
    }

    companion object {

        /**
         * Shared by all rows, giving unselected cells 1 pixel of padding on each side.
         */
        protected var noFocusBorder: Border = EmptyBorder(1, 1, 1, 1)
    }
}
