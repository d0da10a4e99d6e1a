/*
 * Builds a two-row toolbar of icon buttons for a builder dialog: the top row holds momentary
 * action buttons, and the bottom row holds a mutually exclusive set of tool toggles plus a search
 * button. Each button is built from the static group tables and recorded in one shared list.
 * Clicking any button calls toolSelected, which turns some tool names into builder commands or
 * browser navigation. Queries scan that list in creation order and match buttons by the tool name
 * that toolFor reads. Painting adds a rounded border to selected toggles and to pressed buttons.
 */
package wyvern.client.builder

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import wyvern.client.Client
import wyvern.client.ImageCache
import wyvern.client.ImageLoader
import wyvern.client.util.WyvernUIButton

class BuilderTools internal constructor(private val builder: BuilderDialog) : JPanel() {
    /**
     * Holds buttons in creation order, top row first. Lookups stop at the first button whose name
     * matches, so a duplicate name would only ever reach the earlier button.
     */
    val buttons: MutableList<AbstractButton> = ArrayList()

    /**
     * The icon is a resource path given to ImageLoader; the tool name serves as the lookup key,
     * the action switch value and the base of the tooltip.
     */
    data class BuilderButton(
        val toolName: String,
        val icon: String,
        val type: BuilderButtonType
    )

    enum class BuilderButtonType {
        Toggle, Button
    }

    init {
        isOpaque = false

        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        val top = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }
        val bottom = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }
        add(top)
        add(bottom)

        addToolButtons(top, TOP_GROUPS)
        addToolButtons(bottom, BOTTOM_GROUPS)
        // Back and forward start disabled; enableTool is what turns them on.
        disableTool("back")
        disableTool("forward")
        // This overrides the default set in addToolButtons: walk is selected there, and look ends
        // up selected here.
        selectTool("look")
    }

    private fun addToolButtons(pane: JPanel, groups: List<List<BuilderButton>>) {
        for (group in groups) {
            // A group's kind comes from its first entry, so every entry must share that kind; a
            // Toggle after a Button entry would reach addButton with a null group and fail on the
            // non-null assertion.
            val toggle = group[0].type == BuilderButtonType.Toggle
            val buttonGroup = if (toggle) ButtonGroup() else null
            group.forEachIndexed { index, button ->
                val b = addButton(pane, button.toolName, button.icon, button.type, buttonGroup)
                if (toggle && index == 0) {
                    // The first toggle starts selected; the selectTool call in init runs after it.
                    b.isSelected = true
                }
            }
            // With the glue that addButton puts before each button, this spaces buttons and groups
            // evenly, e.g. glue, back, glue, forward, glue, glue, undo, and so on.
            pane.add(Box.createHorizontalGlue())
        }
    }

    private fun addButton(
        pane: JPanel,
        name: String,
        pic: String,
        type: BuilderButtonType,
        buttonGroup: ButtonGroup? = null
    ): AbstractButton {
        pane.add(Box.createHorizontalGlue())
        val button = if (type == BuilderButtonType.Button)
            BuilderToolButton(name, pic).also {  buttons.add(it) }
        else
            BuilderToolToggleButton(name, pic).also { buttons.add(it); buttonGroup!!.add(it) }
        pane.add(button)
        return button
    }

    /**
     * Toggles are set selected or cleared by name. A plain button with the name is clicked
     * instead, which runs its action, so selectTool("undo") sends the undo command.
     */
    fun selectTool(name: String) {
        for (button in buttons) {
            if (button is BuilderToolToggleButton) {
                button.isSelected = name == toolFor(button)
            } else if (name == toolFor(button)) {
                button.doClick()
            }
        }
    }

    /**
     * Returns the tool of the first selected button in list order. If none is selected, it selects
     * pencil as a side effect.
     */
    fun selectedTool(): String {
        for (button in buttons) {
            if (button.isSelected) {
                return toolFor(button)
            }
        }
        // Nothing selected: fall back to the pencil
        selectTool("pencil")
        return "pencil"
    }

    /**
     * Only the first selected button is compared. Unlike selectedTool, this returns false when
     * nothing is selected rather than falling back to pencil.
     */
    fun isToolSelected(name: String): Boolean {
        for (button in buttons) {
            if (button.isSelected) {
                return toolFor(button) == name
            }
        }
        return false
    }

    fun enableTool(name: String) = setToolEnabled(name, true)

    fun disableTool(name: String) = setToolEnabled(name, false)

    fun setToolEnabled(name: String, enabled: Boolean) {
        for (button in buttons) {
            if (toolFor(button) == name) {
                button.isEnabled = enabled
                return
            }
        }
    }

    private fun initButton(button: AbstractButton, tool: String, pic: String) {
        button.toolTipText = toolTipFor(tool)
        // Icons are scaled to 40 by 40. Any icon path that fails to load throws here during
        // construction.
        button.icon = ImageIcon(ImageCache.getScaledImage(ImageLoader.loadImage(pic)!!, 40, 40))
        button.margin = Insets(2, 2, 2, 2)
        button.isOpaque = false
        button.isFocusable = false
        button.addActionListener { toolSelected(tool) }
    }

    private fun toolTipFor(tool: String): String {
        // Resolved once at construction. With no game window the tooltip is the bare name;
        // otherwise the key is appended in parentheses.
        val key = Client.gameWindow?.inputRouter?.getShortcutForTool(tool)
        return if (key != null) "$tool ($key)" else tool
    }

    /**
     * Drawing tools such as walk, look and pencil fall through to the empty branch; their state is
     * read later through selectedTool.
     */
    private fun toolSelected(tool: String) {
        when (tool) {
            "lights" -> builder.clientCommand("#builder lights")
            "search" -> BuilderSearch(builder)
            "forward" -> builder.browser.forward()
            "back" -> builder.browser.back()
            "redo" -> builder.clientCommand("#builder redo")
            "undo" -> builder.clientCommand("#builder undo")
            "settings" -> builder.clientCommand("#builder menu")
            else -> {}
        }
    }

    /**
     * Any other button type, or null, maps to the empty name, which never matches a table entry.
     */
    private fun toolFor(button: AbstractButton?): String = when (button) {
        is BuilderToolButton -> button.tool
        is BuilderToolToggleButton -> button.tool
        else -> ""
    }

    private open inner class SelectedBorderToggleButton : JToggleButton() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            if (isSelected)
                drawSelectedBorder(g, this)
        }
    }

    private inner class BuilderToolButton(val tool: String, pic: String) : PressedBorderButton() {
        init {
            initButton(this, tool, pic)
        }
    }

    private inner class BuilderToolToggleButton(val tool: String, pic: String) : SelectedBorderToggleButton() {
        init {
            initButton(this, tool, pic)
        }
    }

    /**
     * Draws on a copy of the graphics so disposing it leaves the caller's context untouched. On a
     * 50 by 50 button, the rectangle spans 5 to 45 on each axis.
     */
    fun drawSelectedBorder(g: Graphics, c: JComponent) {
        val g2 = g.create() as Graphics2D
        val inset = 5
        g2.drawRoundRect(inset, inset, c.width - 2 * inset, c.height - 2 * inset, 10, 10)
        g2.dispose()
    }

    /**
     * mouseDown tracks whether the pointer is held down, and the border shows only while it is
     * held and the button is enabled.
     */
    open inner class PressedBorderButton : WyvernUIButton() {
        var mouseDown = false
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            if (mouseDown && isEnabled)
                drawSelectedBorder(g, this)
        }

        init {
            // The listener is attached in a task queued on the event thread, so it takes effect
            // only after the current event work finishes, not inside the constructor.
            SwingUtilities.invokeLater {
                addMouseListener(object : MouseAdapter() {
                    override fun mousePressed(e: MouseEvent) {
                        mouseDown = true
                        repaint()
                        super.mousePressed(e)
                    }

                    override fun mouseReleased(e: MouseEvent) {
                        mouseDown = false
                        repaint()
                        super.mouseReleased(e)
                    }
                })
            }
        }
    }

    companion object {
        val TOP_GROUPS = listOf(
            listOf(
                BuilderButton("back", "builder/back.png", BuilderButtonType.Button),
                BuilderButton("forward", "builder/forward.png", BuilderButtonType.Button)
            ),
            listOf(
                BuilderButton("undo", "builder/undo.png", BuilderButtonType.Button),
                BuilderButton("redo", "builder/redo.png", BuilderButtonType.Button)
            ),
            listOf(
                BuilderButton("lights", "builder/light.png", BuilderButtonType.Button)
            ),
            listOf(
                BuilderButton("settings", "builder/gear.png", BuilderButtonType.Button)
            )
        )
        /**
         * Walk, as the first toggle, is the one that starts selected before init switches the
         * selection to look.
         */
        val BOTTOM_GROUPS = listOf(
            listOf(
                BuilderButton("walk", "builder/walk.png", BuilderButtonType.Toggle),
                BuilderButton("look", "builder/look.png", BuilderButtonType.Toggle),
                BuilderButton("pencil", "builder/pencil.png", BuilderButtonType.Toggle),
                BuilderButton("eraser", "builder/eraser.png", BuilderButtonType.Toggle),
                BuilderButton("dropper", "builder/dropper.png", BuilderButtonType.Toggle)
            ),
            listOf(
                BuilderButton("search", "builder/search.png", BuilderButtonType.Button)
            )
        )
    }
}
