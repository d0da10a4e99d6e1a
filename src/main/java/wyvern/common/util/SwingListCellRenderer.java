package wyvern.common.util;

import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * A label renderer for lists that subclasses give an icon and text: the icon a subclass sets
 * before calling getListCellRendererComponent stays, where DefaultListCellRenderer would clear it,
 * and a row that sets none shows none.
 */
public class SwingListCellRenderer extends DefaultListCellRenderer
{
    private Icon rowIcon;

    @Override
    public void setIcon(Icon icon)
    {
        rowIcon = icon;
        super.setIcon(icon);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Icon icon = rowIcon;
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        super.setIcon(icon);
        return this;
    }
}
