package wyvern.client.util;

import javax.swing.JSpinner;

/** A number spinner (the default JSpinner model and editor) whose value is read as an int. */
public class WyvernUISpinner extends JSpinner {
    public int getInt() {
        return ((Number) getValue()).intValue();
    }
}
