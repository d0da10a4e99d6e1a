package wyvern.common.util

import javax.swing.DefaultListCellRenderer

/** A label renderer for lists that subclasses give an icon and text. */
open class SwingListCellRenderer : DefaultListCellRenderer()
