/*
 * Wraps a component in a scroll pane with transparent backgrounds, so the container behind it
 * shows through.
 */
package wyvern.common.util;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ResizeScrollPane extends JScrollPane
{

    public ResizeScrollPane(JComponent target)
    {
        this(target, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setOpaque(false);
        // The viewport is made transparent as well; the three-argument constructor leaves the
        // viewport's opacity unchanged.
        getViewport().setOpaque(false);
        setViewportView(target);
    }
    
    public ResizeScrollPane(JComponent target, int vertSBP, int horzSBP)
    {
        super(target, vertSBP, horzSBP);
        if (target == null)
        {
            throw new IllegalArgumentException();
        }
        setOpaque(false);
    }

}
