package wyvern.common.util;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ResizeScrollPane extends JScrollPane
{

    public ResizeScrollPane(JComponent target)
    {
        // 20 and 30 are JScrollPane's as-needed policies for the vertical and horizontal
        // scrollbars respectively.
        this(target, 20, 30);
        setOpaque(false);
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
