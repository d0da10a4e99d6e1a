/*
 * Shows the selected archetype's name, image and cost, and lets the user jump the browser to the
 * folder the archetype came from. Selections arrive either as a browser listing entry through
 * setItem or as a BuilderArch through selectArchetype. Both store the path, refresh the labels and
 * switch the builder to the pencil tool. A click on any of the three labels opens a popup whose
 * single entry sends the folder from computeFolder to the browser's requestDir.
 */
package wyvern.client.builder

import java.awt.Dimension
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants

import kong.unirest.json.JSONObject

import org.apache.commons.lang3.StringUtils

import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.util.SwingUtils
import wyvern.rpc.client.BuilderArch

class ArchPreview(private val builder: BuilderDialog) : JPanel() {
    private val desc = makeLabel()
    private val preview = makeLabel()
    private val cost = makeLabel()
    /**
     * One listener shared by all three labels.
     */
    private val router = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = handleMouse(e)
    }
    /**
     * The current selection; null means nothing is selected.
     */
    var path: String? = null
    /**
     * Containing folder recorded by the browser's Item. Only setItem fills it, and selectArchetype
     * clears it so that computeFolder falls back to the path.
     */
    private var folder: String? = null

    init {
        isOpaque = false
        preferredSize = Dimension(200, 200)
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

        val box = SwingUtils.YBox()
        box.strut(10)
        box.glue()
        box.add(desc)
        box.strut(5)
        box.add(preview)
        box.strut(5)
        box.add(cost)
        box.glue()
        add(box)

        desc.addMouseListener(router)
        preview.addMouseListener(router)
        cost.addMouseListener(router)
    }

    fun setItem(json: JSONObject?) {
        if (json == null) {
            reset()
            return
        }

        path = json.optString("path")
        folder = json.optString("folder")
        // -1 stands for a missing cost and is displayed as given.
        setCost(json.optInt("cost", -1))
        val imagePath = json.optString("image")
        if (imagePath != null) {
            fetchImage(imagePath)
        }
        desc.text = json.optString("name") ?: ""
        builder.tools.selectTool("pencil")
    }

    fun selectArchetype(arch: BuilderArch) {
        path = arch.path
        folder = null
        if (arch.isSetCost) {
            setCost(arch.cost)
        } else {
            setCost(-1)
        }
        if (arch.isSetImage) {
            fetchImage(arch.image.path)
        }
        desc.text = arch.name
        builder.tools.selectTool("pencil")
    }

    /**
     * The icon is set unscaled from the image cache callback.
     */
    private fun fetchImage(imagePath: String) {
        ImageCache.requestImage(imagePath) { img ->
            if (img != null) {
                preview.icon = ImageIcon(img)
                revalidate()
            }
        }
    }

    private fun setCost(goldCost: Int) {
        cost.text = "Cost $goldCost gp"
    }

    private fun makeLabel(): JLabel {
        val label = JLabel()
        // Same face and style as the default font, three points larger.
        label.font = Font(label.font.name, label.font.style, label.font.size + 3)
        label.foreground = GameWindow.textColor
        // Centres the label horizontally within the vertical box.
        label.alignmentX = 0.5f
        label.horizontalAlignment = SwingConstants.CENTER
        return label
    }

    fun haveSelection(): Boolean {
        return path != null
    }

    fun archPath(): String? {
        return path
    }

    /**
     * Clears only the selection; the labels keep their last text and icon.
     */
    fun reset() {
        path = null
        repaint()
    }

    private fun handleMouse(e: MouseEvent) {
        // The folder is computed when the menu opens, and the menu item's listener uses that
        // captured value.
        val folder = computeFolder()
        val menu = JPopupMenu()
        menu.foreground = GameWindow.textColor
        val item = JMenuItem("Visit folder")
        item.addActionListener {
            if (folder != null) {
                builder.browser.requestDir(StringUtils.appendIfMissing(folder, "/"))
            }
        }
        menu.add(item)
        menu.show(e.component, e.x, e.y)
    }

    /**
     * Prefers the recorded folder; otherwise it takes the path up to and including its last slash,
     * so "weapons/sword" gives "weapons/" and a path with no slash gives an empty base. Bases
     * under "wyvern-themes/" or "wiz/" are kept as they are. Others get "arch/" in front unless it
     * is already there, so "weapons/" becomes "arch/weapons/" and an empty base becomes "arch/".
     */
    private fun computeFolder(): String? {
        val folder = folder
        val path = path
        val base = if (!folder.isNullOrBlank()) {
            folder
        } else {
            if (path.isNullOrBlank()) {
                return null
            } else {
                path.substring(0, path.lastIndexOf("/") + 1)
            }
        }
        return if (base.startsWith("wyvern-themes/") || base.startsWith("wiz/")) {
            base
        } else {
            StringUtils.prependIfMissing(base, "arch/")
        }
    }
}
