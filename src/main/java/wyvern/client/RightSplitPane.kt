package wyvern.client

import java.awt.Container

import javax.swing.JSplitPane

/**
 * Vertical, continuously laid out split pane that is never opaque.
 */
class RightSplitPane(topRight: Container, bottom: JSplitPane) : JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topRight, bottom) {

    /**
     * Always false, so whatever is behind the pane shows through.
     */
    override fun isOpaque(): Boolean {
        return false
    }

}//RightSplitPane
