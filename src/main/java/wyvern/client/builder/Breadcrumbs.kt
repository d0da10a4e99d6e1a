/*
 * Shows the current arch-browser directory as a row of slash-separated crumbs, centred between two
 * glue boxes. updateUI rebuilds the shared path list from a slash-separated string, always
 * starting it with "builder" and dropping a leading "arch" segment. It then replaces every child
 * with freshly built labels. Every crumb except the last is underlined and, when clicked, asks the
 * dialog's browser for the matching "arch" directory.
 */
package wyvern.client.builder

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import wyvern.client.util.SwingUtils

class Breadcrumbs(val builder: BuilderDialog) : JPanel() {
    val path: MutableList<String> = ArrayList()

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        updateUI("arch/")
    }

    /**
     * With no argument the existing path is redrawn unchanged; revalidate goes to the whole dialog
     * so the new labels get laid out.
     */
    fun updateUI(newPath: String? = null) {
        if (newPath != null) initPath(newPath)
        removeAll()
        add(Box.createHorizontalGlue())
        val flow = SwingUtils.Flow()
        addCrumbs(flow)
        add(flow)
        add(Box.createHorizontalGlue())
        builder.revalidate()
    }

    private fun initPath(newPath: String? = null) {
        path.clear()
        path.add("builder")
        if (newPath == null) return
        val crumbs = newPath.split('/').filter { it.isNotBlank() }.toMutableList()
        // newPath needs at least one non-blank segment, because first() throws on an empty list.
        if (crumbs.first() == "arch") crumbs.removeFirst()
        for (crumb in crumbs) path.add(crumb)
    }

    private fun addCrumbs(root: JPanel) {
        // A lone "builder" crumb is the current location, so it gets no target and stays plain
        // text.
        if (path.size == 1) {
            addCrumb(root, path[0])
            return
        }
        // Accumulates the path up to each crumb, including the separators.
        val target = mutableListOf<String>()
        for ((i, dir) in path.withIndex()) {
            target.add(dir)
            // For path [builder, items, weapons] the targets are "builder", then "builder/items",
            // then null for the last crumb.
            addCrumb(root, dir, if (i != path.lastIndex) target.joinToString("") else null)
            if (i < path.size - 1) {
                root.add(SwingUtils.makeLabel("/"))
                target.add("/")
            }
        }
    }

    private fun addCrumb(root: JPanel, crumb: String, target: String? = null) {
        val text = if (target != null) "<html><u>$crumb</u></html>" else crumb
        val label = SwingUtils.makeLabel(text)
        root.add(label)
        if (target != null) {
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // "builder/items" becomes "/items" and then "arch/items"; the bare "builder"
                    // crumb maps to "arch".
                    builder.browser.requestDir("arch" + target.removePrefix("builder"))
                }
            })
            label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }
}
