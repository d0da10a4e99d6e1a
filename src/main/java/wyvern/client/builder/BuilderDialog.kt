/*
 * Builds the builder-mode side window and turns map clicks and menu picks into "#builder" and
 * other client commands. The window is undecorated and non-focusable, sized to the game window's
 * height and placed to its left. It stacks a title bar, the tools, the preview, the breadcrumbs
 * and a scrollable arch browser, which all get this dialog as their owner. sendCommand maps the
 * selected tool to a command. showMenu puts three local view options ahead of the actions the menu
 * supplies. Hiding the window always sends "#builder off".
 */
package wyvern.client.builder

import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JPanel
import wyvern.client.GameWindow
import wyvern.client.Prompter
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.common.util.ResizeScrollPane
import wyvern.rpc.client.ActionList
import wyvern.rpc.client.BuilderArch
import wyvern.rpc.client.MapProperties
import wyvern.rpc.client.ResizeMapInfo

class BuilderDialog(val gameWindow: GameWindow) : EscapeDialog(gameWindow) {
    val tools = BuilderTools(this)
    val preview = ArchPreview(this)
    internal val browser = ArchBrowser(this)
    val breadcrumbs = Breadcrumbs(this)
    /**
     * Assigned in addUI during init, so it is set before any outside code can reach it.
     */
    lateinit var browserScrollPane: ResizeScrollPane

    init {
        isUndecorated = true
        focusableWindowState = false
        val contentPane = SwingUtils.ImageContentPane()
        setContentPane(contentPane)
        contentPane.layout = BoxLayout(contentPane, BoxLayout.Y_AXIS)
        contentPane.add(SwingUtils.makeCloseableTitleBar("Builder Mode"))
        addUI(contentPane)
        SwingUtils.roundCorners(this)
        // Runs after addUI, and the explicit size overrides the preferred sizes of the children.
        setInitialSizeAndLocation()
        isVisible = true
    }

    fun isToolSelected(tool: String) = tools.isToolSelected(tool)

    /**
     * Pencil sends nothing and shows a message when the preview has no selection; walk and unknown
     * tools send nothing.
     */
    fun sendCommand(viewX: Int, viewY: Int) {
        when (tools.selectedTool()) {
            "pencil" -> {
                if (preview.haveSelection()) {
                    clientCommand("#builder pencil $viewX $viewY ${preview.archPath()}")
                }
                else gameWindow.message("Nothing selected in Builder panel.")
            }
            "eraser" -> {
                clientCommand("#builder eraser $viewX $viewY")
            }
            "dropper" -> {
                clientCommand("#builder dropper $viewX $viewY")
            }
            "look" -> {
                clientCommand("#builder lookxy $viewX $viewY")
            }
            "walk" -> {
            }
        }
    }

    /**
     * Does nothing and yields null when the game window has no clientInput.
     */
    fun clientCommand(cmd: String) =
        gameWindow.clientInput?.sendCommand(cmd)

    private fun addUI(root: JPanel) {
        // Goes through the dialog's add, which Swing forwards to the content pane, so the tools
        // sit under the title bar.
        add(tools)
        root.add(preview)
        root.add(breadcrumbs)
        browserScrollPane = ResizeScrollPane(browser)
        browserScrollPane.putClientProperty("name", "arch browser scrollpane")
        browserScrollPane.preferredSize = Dimension(400, 500)
        browserScrollPane.verticalScrollBar.preferredSize = Dimension(16, 0)
        browserScrollPane.verticalScrollBar.unitIncrement = 16
        root.add(browserScrollPane)
    }

    private fun setInitialSizeAndLocation() {
        setSize(INITIAL_WIDTH, gameWindow.height)
        // A game window at x=100 gives 100-215=-115, clamped to 0.
        setLocation(maxOf(0, gameWindow.x - 215), gameWindow.y)
    }

    override fun setVisible(b: Boolean) {
        // The init call with true skips this, so only hiding sends "#builder off", through the
        // game window rather than clientCommand.
        if (!b) gameWindow.clientCommand("#builder off")
        super.setVisible(b)
    }

    fun selectArchetype(arch: BuilderArch) {
        preview.selectArchetype(arch)
    }

    fun showMenu(menu: ActionList) {
        // Without a map display no menu is shown.
        val map = gameWindow.mapDisplay ?: return
        val items = mutableListOf<String>()
        // Each toggle label names the opposite of the current state, so picking it flips that
        // setting.
        items.add(if (map.isShowingGridlines) HIDE_GRIDLINES else SHOW_GRIDLINES)
        items.add(if (map.drawBorders) HIDE_TERRAIN_BORDERS else SHOW_TERRAIN_BORDERS)
        items.add(CREATE_MAP)
        items.addAll(menu.actions)
        Prompter(gameWindow).showMenu(menu.title, items) { index: Int ->
            when (items[index]) {
                SHOW_GRIDLINES -> map.isShowingGridlines = true
                HIDE_GRIDLINES -> map.isShowingGridlines = false
                SHOW_TERRAIN_BORDERS -> map.drawBorders = true
                HIDE_TERRAIN_BORDERS -> map.drawBorders = false
                CREATE_MAP -> CreateMap(this)
                else -> {
                    // The index counts the three local entries ahead of menu.actions, so the first
                    // action is index 3. commands, when set, runs in step with actions.
                    clientCommand((if (menu.isSetCommands) menu.commands else menu.actions)[index - 3])
                }
            }
        }
    }

    fun editMapProps(props: MapProperties) = MapPropsEditor(gameWindow, props)

    fun resizeMap(info: ResizeMapInfo) = ResizeMapDialog(gameWindow, info)

    companion object {
        const val INITIAL_WIDTH = 430
        const val SHOW_GRIDLINES = "Show gridlines"
        const val HIDE_GRIDLINES = "Hide gridlines"
        const val SHOW_TERRAIN_BORDERS = "Show terrain borders"
        const val HIDE_TERRAIN_BORDERS = "Hide terrain borders"
        const val CREATE_MAP = "Create new map..."
    }
}
