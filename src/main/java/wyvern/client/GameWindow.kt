/*
 * Builds and runs the client's main Swing window. It lays out the window, sets up the menus, and
 * receives every server update, handing each to the display, model or dialog that handles it. The
 * constructor's init block assembles the window in a fixed order: content pane, toolbar, menus,
 * input router, views. Split ratios are restored one event-thread turn later, once the panes have
 * real sizes. Most server-facing methods can be called from any thread because they post their
 * work with SwingUtilities.invokeLater. Window size, split ratios, chat mode and the view toggles
 * are kept as Config user properties, saved on change and read back at the next start.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitResponse
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.util.logging.ConsoleHandler
import java.util.logging.Level
import java.util.logging.Logger

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.ImageIcon
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButtonMenuItem
import javax.swing.JSplitPane
import javax.swing.KeyStroke
import javax.swing.RepaintManager
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.border.BevelBorder
import javax.swing.border.EmptyBorder
import javax.swing.plaf.basic.BasicSplitPaneUI

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import org.apache.commons.lang3.SystemUtils

import wyvern.client.builder.BuilderDialog
import wyvern.client.builder.DescEditor
import wyvern.client.builder.ExitEditor
import wyvern.client.builder.ExitProperties
import wyvern.client.builder.LeverEditor
import wyvern.client.builder.MapPropsEditor
import wyvern.client.builder.ResizeMapDialog
import wyvern.client.dialogs.AboutDialog
import wyvern.client.dialogs.CharChooser
import wyvern.client.dialogs.CommandDialog
import wyvern.client.dialogs.ConnectDialog
import wyvern.client.dialogs.CrownsDialog
import wyvern.client.dialogs.CustomizeChar
import wyvern.client.dialogs.DevConnectDialog
import wyvern.client.dialogs.FontPane
import wyvern.client.dialogs.OneArgDialog
import wyvern.client.dialogs.Settings
import wyvern.client.dialogs.SignInDialog
import wyvern.client.dialogs.TwoArgDialog
import wyvern.client.dialogs.ViewportDialog
import wyvern.client.dialogs.WOptionPane
import wyvern.client.music.AudioManager
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.ImageUtils
import wyvern.client.util.SimplePubSub
import wyvern.client.util.WyvernUIButton
import wyvern.client.util.renderFrame
import wyvern.common.util.ResizeScrollPane
import wyvern.common.util.Toast
import wyvern.rpc.client.ActionList
import wyvern.rpc.client.AlertMessage
import wyvern.rpc.client.AudioEvent
import wyvern.rpc.client.BuilderArch
import wyvern.rpc.client.BuilderExit
import wyvern.rpc.client.BuilderObject
import wyvern.rpc.client.ButtonUpdate
import wyvern.rpc.client.ClientAction
import wyvern.rpc.client.ClientImage
import wyvern.rpc.client.ExitList
import wyvern.rpc.client.FullScreenUpdate
import wyvern.rpc.client.GateList
import wyvern.rpc.client.ImageAlign
import wyvern.rpc.client.ImageFormat
import wyvern.rpc.client.InvAddModify
import wyvern.rpc.client.InvDisplay
import wyvern.rpc.client.InvInfo
import wyvern.rpc.client.InvResend
import wyvern.rpc.client.ItemListView
import wyvern.rpc.client.MapProperties
import wyvern.rpc.client.MissionUpdate
import wyvern.rpc.client.OptionsPrompt
import wyvern.rpc.client.OutputView
import wyvern.rpc.client.PartialScreenUpdate
import wyvern.rpc.client.ResizeMapInfo
import wyvern.rpc.client.ResizeViewportInfo
import wyvern.rpc.client.StatUpdate
import wyvern.rpc.client.StringMap
import wyvern.rpc.client.StyleRun
import wyvern.rpc.client.TextPrompt
import wyvern.rpc.client.TextStyle
import wyvern.rpc.client.TileMappings
import wyvern.rpc.client.VipStatus
import wyvern.rpc.client.YesNoPrompt

/**
 * Owns every panel, split pane and menu item of the game window, and is itself registered as its
 * own focus listener. Fields stay null until the init steps that build them have run, which is why
 * later methods use !! or ?. on them.
 */
class GameWindow : JFrame(), WindowFocusListener {

    /**
     * Current chat routing mode, one of CHAT_SPLIT, CHAT_MERGE or CHAT_POPUP; message() reads it
     * for every chat line and setChatOption() is the only writer after construction.
     */
    private var chatOption = Config.getIntProperty("chat.option")
    /**
     * Main output pane, created in createServerOutput; message() silently drops text while it is
     * still null.
     */
    var serverOutput: ServerOutput? = null
    /**
     * Separate chat pane, created on first use by showChatOutput and then kept for reuse; null
     * until split chat is first chosen.
     */
    private var chatOutput: ServerOutput? = null
    private var chatScroll: ServerOutputScrollPane? = null
    private var combatScroll: ServerOutputScrollPane? = null

    var clientInput: ClientInput? = null
    val statModel = StatModel()
    private var statsView: StatView? = null
    private var statBottomView: StatBottomView? = null
    private var bottomStatView: BottomStatView? = null
    private var topControlsView: JPanel? = null

    var mapDisplay: MapDisplay? = null
    private var invDisplay: InventoryDisplay? = null
    private var ground: InventoryDisplay? = null
    /**
     * Open bag popups keyed by the server's bag id; getBagDisplay replaces an entry whose popup is
     * no longer visible.
     */
    val bagDisplays: MutableMap<Int, BagPopupList> = LinkedHashMap()

    private var connectMenuItem: JMenuItem? = null
    private var signInMenuItem: JMenuItem? = null
    private var disconnectItem: JMenuItem? = null
    private var commandButton: CommandButton? = null

    private var invFrame: JFrame? = null
    private var floatInv: JCheckBoxMenuItem? = null

    private var invJSplitPane: JSplitPane? = null
    private var rightSplitPane: JSplitPane? = null
    private var serverOutputAreas: JSplitPane? = null
    private var masterSplit: JSplitPane? = null
    private var centerAndRightSplit: JSplitPane? = null

    private var centerArea: JPanel? = null

    private var fullScreen: JCheckBoxMenuItem? = null
    private var showToolbar: JCheckBoxMenuItem? = null
    private var hideTooltips: JCheckBoxMenuItem? = null

    var inputRouter: InputRouter? = null
    var copyMenuItem: JMenuItem? = null

    private var viewMenu: JMenu? = null
    private var chatMenu: JMenu? = null

    private var crownsMenuItem: JMenuItem? = null
    private var viewportMenuItem: JMenuItem? = null

    private var actionRouter: ActionRouter? = null

    private var spellView: SpellView? = null
    private var spellViewHolder: JComponent? = null

    private var chatWinButton: JRadioButtonMenuItem? = null
    private var chatSplitButton: JRadioButtonMenuItem? = null
    private var chatMergeButton: JRadioButtonMenuItem? = null

    private var toolbar: ToolBar? = null
    private var toolbarHolder: JPanel? = null
    private var toolbarWrapper: JPanel? = null
    /**
     * Every title label made by createTitledScrollableList, kept so a style change can hide or
     * show all of them together.
     */
    private val titledLabels = mutableListOf<JLabel>()
    /**
     * Every scroll pane made by createTitledScrollableList, kept so a style change can swap their
     * borders together.
     */
    private val titledScrollPanes = mutableListOf<ResizeScrollPane>()

    /**
     * Background texture tiled behind the content pane and menu bar in the non-classic style; the
     * !! makes construction fail with a NullPointerException if the image cannot be loaded.
     */
    val backgroundImage = ImageLoader.loadImage("scales")!!

    var compass: Compass? = null

    /**
     * Last VIP level sent by the server; getEffectiveVipLevel reports 5 instead while builder mode
     * is on.
     */
    private var vipLevel = 0

    /**
     * Button above the map that opens the builder dialog, the same path as the builder-mode client
     * action.
     */
    private val builderModeButton = TopControlButton("builder-mode.png", "Builder Mode (Ctrl-b)").also {
        it.addActionListener { showBuilderDialog() }
    }

    var builder: BuilderDialog? = null

    @Volatile
    var overlay = false

    /**
     * Construction order matters. makeToolbar and addKeyboardAction use the content pane, so
     * makeContentPane runs before them. hideToolbarIfSmall writes the show.toolbar property before
     * addMenus reads it into the checkbox. syncToolbar and syncTooltips read checkboxes created by
     * addMenus. addViews runs after the InputRouter exists so the views can register it as their
     * key listener.
     */
    init {
        // Publishes this window through Config before any view is built, since the views are
        // constructed with it.
        Config.gameWindow = this
        background = Color.BLACK
        initWindow()
        makeContentPane()
        hideToolbarIfSmall()
        addMenus()
        makeToolbar(contentPane)
        val router = InputRouter(this)
        addKeyListener(router)
        inputRouter = router
        addViews()
        centerInScreen()
        // Deferred one event-thread turn so the split panes have been laid out; applyRatio skips
        // any pane whose width or height is still zero.
        SwingUtilities.invokeLater {
            restoreLayout()
            installLayoutPersistence()
        }
        ImageCache.gamewin = this
        ImageCache.resetCaches()
        // Touching the instance forces the audio manager to be created during window setup.
        AudioManager.instance
        addWindowFocusListener(this)
        initKeyboard()
        addDesktopHandlers()
        syncToolbar()
        syncTooltips()
    }

    /**
     * Shortcut to the shared Client singleton.
     */
    val client: Client
        get() = Client.instance

    @Suppress("KotlinConstantConditions")
    fun renderLoop() {
        // The condition is always true; the loop has no exit.
        while (DEBUG_GLASS_PANE || true) {
            val startTime = System.currentTimeMillis()
            SwingUtilities.invokeAndWait {
                renderFrame()
            }
            val elapsedTime = System.currentTimeMillis() - startTime
            if (elapsedTime < FRAME_SLEEP) {
                Thread.sleep(FRAME_SLEEP - elapsedTime)
            }
        }
    }

    /**
     * Installs a content pane that tiles the background image (classic or normal, chosen at each
     * paint) over its whole area, with a BorderLayout and a 4-pixel empty margin.
     */
    private fun makeContentPane() {
        val contentPanel: JPanel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                if (ClientStyle.isClassic) {
                    ImageUtils.tileImage(ClientStyle.classicBgImage, g, Rectangle(0, 0, width, height))
                } else {
                    ImageUtils.tileImage(backgroundImage, g, Rectangle(0, 0, width, height))
                }
            }
        }
        contentPanel.addKeyListener(inputRouter)
        contentPanel.putClientProperty("name", "GameWindow")
        contentPanel.layout = BorderLayout()
        contentPanel.border = BorderFactory.createEmptyBorder(4, 4, 4, 4)
        contentPane = contentPanel
    }

    /**
     * Never reports less than 1366 by 768, the INITIAL_WIDTH and INITIAL_HEIGHT floor that
     * packWindow also applies.
     */
    override fun getMinimumSize(): Dimension {
        return Dimension(INITIAL_WIDTH, INITIAL_HEIGHT)
    }

    /**
     * Caps the reported maximum at the current screen size, read fresh on each call.
     */
    override fun getMaximumSize(): Dimension {
        return screenSize
    }

    /**
     * On screens 600 pixels tall or less, the toolbar is switched off at every start by
     * overwriting the user's show.toolbar setting, before the menu checkbox reads it.
     */
    private fun hideToolbarIfSmall() {
        val size = screenSize
        if (size.height <= 600) {
            Config.setBooleanUserProperty("show.toolbar", false)
        }
    }

    /**
     * Sets the title, routes the close box through handleExit instead of closing directly, and
     * installs the overlay-aware RepaintManager.
     */
    private fun initWindow() {
        val jvm = System.getProperty("java.version")
        title = "Wyvern Client version " + Client.VERSION + ", with Java " + jvm
        // With DO_NOTHING_ON_CLOSE the window stays open when the user cancels the quit
        // confirmation in handleExit.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                handleExit()
            }
        })
        // setCurrentManager replaces the shared RepaintManager, so the overlay check applies to
        // every Swing component, not only this frame.
        RepaintManager.setCurrentManager(object : RepaintManager() {
            override fun addDirtyRegion(window: Window?, x: Int, y: Int, w: Int, h: Int) {
                if (!overlay) super.addDirtyRegion(window, x, y, w, h)
            }

            override fun addDirtyRegion(c: JComponent?, x: Int, y: Int, w: Int, h: Int) {
                if (!overlay) super.addDirtyRegion(c, x, y, w, h)
            }
        })
    }

    /**
     * Only a resizable window is packed and resized; a full-screen, non-resizable one keeps the
     * size syncFullScreen gave it before it is centred.
     */
    private fun centerInScreen() {
        if (isResizable) {
            packWindow()
        }
        setLocationRelativeTo(null)
        revalidate()
    }

    /**
     * Sizes the window from the saved window.width and window.height, or from computeInitialLayout
     * when a value is missing or zero, and never goes below the packed size or 1366 by 768. For
     * example, a default width of 1111 is raised to 1366. If either side then exceeds the screen,
     * the whole size is replaced by the screen size.
     */
    internal fun packWindow() {
        pack()
        val savedW = Config.getIntProperty("window.width")
        val savedH = Config.getIntProperty("window.height")
        val targetWidth = if (savedW > 0) savedW else computeInitialLayout().windowWidth
        val targetHeight = if (savedH > 0) savedH else computeInitialLayout().windowHeight
        // Each side takes the largest of the packed size, the target, and the INITIAL floor.
        size = Dimension(
            size.width.coerceAtLeast(targetWidth.coerceAtLeast(INITIAL_WIDTH)),
            size.height.coerceAtLeast(targetHeight.coerceAtLeast(INITIAL_HEIGHT))
        )
        val maxSize = screenSize
        val curSize = size
        // On a 1280x720 screen, the 1366x768 floor overflows both sides, so the window becomes
        // exactly 1280x720.
        if (curSize.width > maxSize.width || curSize.height > maxSize.height) {
            size = screenSize
        }
    }


    /**
     * Binds Enter, with no modifiers, anywhere in the focused window to the "enter" action.
     */
    private fun initKeyboard() {
        addKeyboardAction(KeyEvent.VK_ENTER, "enter")
    }

    /**
     * Key action that looks up its own name (stored by AbstractAction under "Name") to decide what
     * to do; only "enter" is handled, and it turns command entry on through the input router.
     */
    inner class GameWinKeyboardAction(name: String) : AbstractAction(name) {
        override fun actionPerformed(e: ActionEvent) {
            val name = getValue("Name") as String
            if (name == "enter") {
                inputRouter!!.enableCommands()
            }
        }
    }

    /**
     * Registers the key stroke in the content pane's WHEN_IN_FOCUSED_WINDOW input map, so it fires
     * whichever child has focus. The cast requires makeContentPane to have installed a JPanel
     * first.
     */
    private fun addKeyboardAction(vkey: Int, name: String, mods: Int = 0) {
        val root = contentPane as JPanel
        val inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        val actionMap = root.actionMap
        val stroke = KeyStroke.getKeyStroke(vkey, mods)
        inputMap.put(stroke, name)
        actionMap.put(name, GameWinKeyboardAction(name))
    }

    /**
     * On regaining focus, brings the floating inventory frame to the front when that option is
     * ticked, raises the chat window when autoraise.chat is set, and returns keyboard focus to the
     * input field.
     */
    override fun windowGainedFocus(e: WindowEvent) {
        val floatInv = floatInv?.isSelected ?: false
        if (floatInv && invFrame != null) {
            invFrame!!.toFront()
        }
        if (Config.isPropertySet("autoraise.chat")) {
            ChatWindow.raise()
        }
        clientInput?.requestFocusInWindow()
        revalidate()
    }

    override fun windowLostFocus(e: WindowEvent) {}

    /**
     * The ActionRouter is created first because every menu item built below registers it as its
     * listener. createChatMenu must follow createViewMenu, since it adds its items to viewMenu.
     */
    private fun addMenus() {
        actionRouter = ActionRouter(this)
        createMainMenuBar()
        createGameMenu()
        createEditMenu()
        createViewMenu()
        createChatMenu()
        createCommandMenu()
        createHelpMenu()
    }

    private fun createMainMenuBar() {
        jMenuBar = MyMenuBar()
    }

    private fun createGameMenu() {
        val menu = makeMenu("Game", 'G')
        jMenuBar.add(menu)
        addOldConnectButton(menu)
        addLoginDialog(menu)
        addDisconnectButton(menu)
        addEnterCommandOption(menu)
        addCrownsDialog(menu)
        addLeaderboards(menu)
        addQuitOption(menu)
    }

    /**
     * The action command strings set here and below ("connect", "sign-in" and so on) are what the
     * shared ActionRouter receives to tell the items apart.
     */
    private fun addOldConnectButton(menu: JMenu) {
        val item = makeMenuItem("Connect...", 'C')
        item.actionCommand = "connect"
        item.addActionListener(actionRouter)
        menu.add(item)
        connectMenuItem = item
    }

    private fun addLoginDialog(menu: JMenu) {
        val item = makeMenuItem("Sign In...", 'S')
        item.actionCommand = "sign-in"
        item.addActionListener(actionRouter)
        menu.add(item)
        signInMenuItem = item
    }

    /**
     * Starts hidden; connectUI shows it and disconnectUI hides it again.
     */
    private fun addDisconnectButton(menu: JMenu) {
        val item = makeMenuItem("Disconnect", 'D')
        disconnectItem = item
        item.isVisible = false
        item.actionCommand = "disconnect"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    private fun addEnterCommandOption(menu: JMenu) {
        val item = makeMenuItem("Enter a command...", 'c')
        item.actionCommand = "command"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    private fun addCrownsDialog(menu: JMenu) {
        val item = makeMenuItem("Buy Wyvern Crowns...", 'W')
        item.actionCommand = "crowns"
        item.addActionListener(actionRouter)
        menu.add(item)
        crownsMenuItem = item
    }

    private fun addLeaderboards(menu: JMenu) {
        val item = makeMenuItem("Show Leaderboards...", 'L')
        item.actionCommand = "leaderboards"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    private fun addQuitOption(menu: JMenu) {
        val item = makeMenuItem("Quit", 'Q')
        item.actionCommand = "quit"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    private fun createEditMenu() {
        val editMenu = makeMenu("Edit", 'E')
        jMenuBar.add(editMenu)
        addCopyOption(editMenu)
        editMenu.addSeparator()
        addSettingsOption(editMenu)
    }

    /**
     * Starts disabled; copyMenuItem is public so other code can enable it when there is something
     * to copy.
     */
    private fun addCopyOption(menu: JMenu) {
        val item = makeMenuItem("Copy", 'C')
        item.isEnabled = false
        item.actionCommand = "copy"
        item.addActionListener(actionRouter)
        menu.add(item)
        copyMenuItem = item
    }

    private fun addSettingsOption(menu: JMenu) {
        val item = makeMenuItem("Settings...", 'S')
        item.actionCommand = "settings"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    /**
     * Also holds the viewport item, the three persisted toggles, Reset Zoom, and the chat-mode
     * radio items that createChatMenu appends.
     */
    private fun createViewMenu() {
        val menu = makeMenu("View", 'V')
        jMenuBar.add(menu)
        viewportMenuItem = ViewportDialog.addViewportMenu(menu, this)
        fullScreen = addMenuToggle(menu, "Full Screen", "fullscreen.mode")
        showToolbar = addMenuToggle(menu, "Show Toolbar", "show.toolbar")
        hideTooltips = addMenuToggle(menu, "Disable hover text", "hide.tooltips")
        menu.addSeparator()
        val resetZoom = JMenuItem("Reset Zoom")
        resetZoom.font = menuFont
        resetZoom.foreground = GOLD
        resetZoom.isFocusable = false
        resetZoom.toolTipText = "Reset map zoom to  default (100%)"
        resetZoom.addActionListener { mapDisplay?.resetZoom() }
        menu.add(resetZoom)
        viewMenu = menu
    }

    /**
     * Builds a checkbox item whose action command is its Config property name, so the ActionRouter
     * can tell the toggles apart by property. Its initial tick comes from whether that property is
     * set.
     */
    private fun addMenuToggle(menu: JMenu, title: String, prop: String): JCheckBoxMenuItem {
        val item = JCheckBoxMenuItem(title)
        item.isSelected = Config.isPropertySet(prop)
        item.font = menuFont
        item.foreground = GOLD
        item.isFocusable = false
        item.actionCommand = prop
        item.addActionListener(actionRouter)
        menu.add(item)
        return item
    }

    private fun createChatMenu() {
        addChatOptions(viewMenu!!)
    }

    /**
     * Adds the three chat modes as radio items in one ButtonGroup, so only one can be ticked. The
     * stored chat.option picks the ticked item; any value other than split or popup ticks Merge.
     */
    private fun addChatOptions(menu: JMenu) {
        val chat = ButtonGroup()
        val cl = ChatListener()
        chatSplitButton = addChatOption(cl, chat, menu, "Split Chat", "chat-split", 'S')
        chatMergeButton = addChatOption(cl, chat, menu, "Merge Chat", "chat-merge", 'M')
        chatWinButton = addChatOption(cl, chat, menu, "Chat Window", "chat-win", 'W')
        when (Config.getIntProperty("chat.option")) {
            CHAT_SPLIT -> chatSplitButton!!.isSelected = true
            CHAT_POPUP -> chatWinButton!!.isSelected = true
            else -> chatMergeButton!!.isSelected = true
        }
    }

    /**
     * Builds the Commands menu from six submenus. Their items either send a fixed command at once
     * or open a dialog that asks for one or two arguments.
     */
    private fun createCommandMenu() {
        val menu = makeMenu("Commands", 'm')
        menu.add(buildInfoMenu())
        menu.add(buildActionMenu())
        menu.add(buildChatMenu())
        menu.add(buildGroupMenu())
        menu.add(buildShopMenu())
        menu.add(buildMiscMenu())
        jMenuBar.add(menu)
    }

    private fun buildInfoMenu(): JMenu {
        val info = makeMenu("Info", 'I')
        info.add(NoArgCommand("Look", 'L', "look", "Look at what's at my feet"))
        info.add(NoArgCommand("See Who's online", 'W', "who", "Show who's online"))
        info.add(NoArgCommand("Who's In This Map", 'M', "mapwho", "Show who's in my map"))
        info.add(NoArgCommand("Inventory", 'I', "inv", "Show my inventory"))
        info.add(NoArgCommand("Score", 'c', "score", "Show my score"))
        info.add(NoArgCommand("Skills", 'k', "skills", "Show my current skills"))
        info.add(NoArgCommand("Spells", 'p', "spells", "Show what spells I know"))
        info.add(NoArgCommand("Tells", 'T', "tells", "Show my last few tells"))
        info.add(NoArgCommand("TNL", 'N', "tnl", "Show the XP I need to get to the next level."))
        info.add(NoArgCommand("Crime List", 'r', "crimelist", "Show my recent crimes"))
        info.add(NoArgCommand("Last Crime", 'a', "criminal", "Show my last crime and remaining jail time"))
        info.add(
            NoArgCommand(
                "Body Language",
                'B',
                "atmospheres",
                "Show commands like hug, smile, frown, etc."
            )
        )
        return info
    }

    private fun buildActionMenu(): JMenu {
        val action = makeMenu("Actions", 'A')
        action.add(
            TwoArgCommand(
                "Create a Shortcut...", 'C', "alias", "Create a shortcut (an \"alias\") to save typing",
                "Create an Alias", "When you type this: ", "It turns into this: "
            )
        )
        action.add(
            OneArgCommand(
                "Set Your Description...", 'S', "describe", "Set description for when people look at you",
                "Set Your Description", "Description: "
            )
        )
        action.add(NoArgCommand("Train In A Skill", 'T', "train", "Have a Trainer next to you teach you a skill"))
        action.add(NoArgCommand("Wear Your Armor", 'W', "equip", "Wear all your armor"))
        return action
    }

    private fun buildChatMenu(): JMenu {
        val chat = makeMenu("Chat", 'C')
        chat.add(
            TwoArgCommand(
                "Tell Someone...", 'T', "tell", "Tell a message to anyone in the game",
                "Tell", "Player: ", "Message: "
            )
        )
        chat.add(OneArgCommand(
            "Maptell...", 'M', "maptell", "Send a message to everyone in your map",
            "Map Tell", "Message: "
        ))
        chat.add(OneArgCommand("Reply...", 'R', "reply", "Reply to someone's Tell", "Reply", "Your Reply: "))
        chat.add(
            OneArgCommand(
                "Reply to all...", 'A', "reply-all",
                "Reply to everyone in a group-tell", "Reply To All", "Your Reply: "
            )
        )
        chat.add(OneArgCommand("Re-tell...", 'e', "retell", "Tell last person something again", "Retell", "Message: "))
        chat.add(
            OneArgCommand(
                "Say something...", 'y', "say",
                "Say something out loud", "Say Something", "Message: "
            )
        )
        chat.add(
            OneArgCommand(
                "Shout something...", 'S', "shout",
                "Shout something to everyone", "Shout", "Message: "
            )
        )
        chat.add(
            TwoArgCommand(
                "Whisper something...", 'W', "whisper",
                "Whisper a message to someone next to you", "Whisper", "Player: ", "Message: "
            )
        )
        return chat
    }

    private fun buildShopMenu(): JMenu {
        val shop = makeMenu("Shop", 'h')
        shop.add(NoArgCommand("List", 'L', "list", "List items for sale"))
        // The whole text "sell all", including its space, is sent as a single command.
        shop.add(NoArgCommand("Sell All", 'A', "sell all", "Sell all your unkept items"))
        return shop
    }

    private fun buildGroupMenu(): JMenu {
        val group = makeMenu("Groups", 'G')
        group.add(
            OneArgCommand(
                "Add Someone To Your Group...", 'A', "group",
                "Add the a player to your group", "Add Group Member", "Player: "
            )
        )
        group.add(
            OneArgCommand(
                "Join Someone's Group...", 'J', "follow",
                "Request to follow another player", "Join a Group", "Whose group: "
            )
        )
        group.add(
            OneArgCommand(
                "Stop Following...", 't', "unfollow", "Stop requesting to be in a group",
                "Stop Requesting To Follow", "Which player: "
            )
        )
        group.add(
            OneArgCommand(
                "Send Group Message...", 'M', "grouptell",
                "Send a message to everyone in your group", "Send Group Message", "Message: "
            )
        )
        group.add(NoArgCommand("See All Groups", 'e', "groups", "See what other groups are online"))
        group.add(NoArgCommand("See Group Members", 'b', "members", "List the members of your group"))
        // Sends a bare "ungroup"; the Kick item below opens a one-field dialog for the same
        // command word instead.
        group.add(NoArgCommand("Leave Your Group...", 'L', "ungroup", "Leave your group"))
        group.add(
            OneArgCommand(
                "Kick Member Out...", 'K', "ungroup",
                "Kicks a member out of your group", "Kick Member Out", "Member: "
            )
        )
        group.add(NoArgCommand("Disband Your Group", 'D', "disband", "Dissolve your group permanently"))
        return group
    }

    private fun buildMiscMenu(): JMenu {
        val misc = makeMenu("Misc", 'M')
        misc.add(
            OneArgCommand(
                "Away From Keyboard...", 'K', "afk",
                "Set your away-from-keyboard (afk) message", "Set AFK Message", "Message: "
            )
        )
        misc.add(
            OneArgCommand(
                "Ignore Player...", 'I', "ignore",
                "Ignore tells from another player", "Ignore Player", "Ignore Who: "
            )
        )
        misc.add(
            OneArgCommand(
                "Unignore Player...", 'U', "unignore",
                "Stop ignoring someone you've been ignoring", "Unignore Player", "Unignore Who: "
            )
        )
        misc.add(NoArgCommand("Shrink", 'S', "shrink", "For giants only"))
        misc.add(NoArgCommand("Grow", 'G', "grow", "For giants only"))
        misc.add(
            TwoArgCommand(
                "Change Password...", 'P', "password", "Change your password",
                "Change Password", "Old Password: ", "New Password: "
            )
        )
        return misc
    }

    private fun createHelpMenu() {
        val helpMenu = makeMenu("Help", 'H')
        jMenuBar.add(helpMenu)
        addBugReportDialog(helpMenu)
        addAboutDialog(helpMenu)
    }

    private fun addBugReportDialog(menu: JMenu) {
        val item = makeMenuItem("Submit a Bug Report...", 'B')
        item.actionCommand = "bug"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    private fun addAboutDialog(menu: JMenu) {
        val item = makeMenuItem("About...", 'A')
        item.actionCommand = "about"
        item.addActionListener(actionRouter)
        menu.add(item)
    }

    /**
     * Builds the centre, the right side, then the inventory column, and joins them in the master
     * split. The right side must exist before the last line, since it creates serverOutput. Style
     * changes published as "style.changed" are re-run on the event thread through onStyleChanged.
     */
    private fun addViews() {
        val center = createCenterArea()
        val right = createRightSide()
        val left = createInvDisplay()
        createMasterSplit(left, center, right)
        SimplePubSub.subscribe({ _ ->
            SwingUtilities.invokeLater { onStyleChanged() }
        }, "style.changed")
        serverOutput!!.requestFocusInWindow()
    }

    private fun createInvDisplay(): JComponent {
        invDisplay = InventoryDisplay(this, InventoryDisplay.INV)
        return createTitledScrollableList("Inventory", invDisplay!!)
    }

    /**
     * Wraps a component in a scroll pane under a gold, bold title label, stacked vertically. The
     * label and pane are recorded so refreshStyleDependentComponents can restyle them later. In
     * the classic style the title is hidden and the pane gets a bevelled border.
     */
    private fun createTitledScrollableList(title: String, component: JComponent): JComponent {
        val scroll = ResizeScrollPane(component)
        scroll.putClientProperty("name", "$title ScrollPane")
        scroll.border = if (ClientStyle.isClassic) classicInsetBorder() else null
        titledScrollPanes.add(scroll)
        val titleLabel = JLabel(title)
        titleLabel.isOpaque = false
        titleLabel.horizontalTextPosition = SwingConstants.CENTER
        titleLabel.foreground = Color(189, 180, 136)
        // The title font keeps the label's default family and size, two points larger and bold.
        titleLabel.font = Font(titleLabel.font.name, Font.BOLD, titleLabel.font.size + 2)
        titleLabel.alignmentX = JComponent.CENTER_ALIGNMENT
        titleLabel.isVisible = !ClientStyle.isClassic
        titleLabel.putClientProperty("name", "$title title label")
        titledLabels.add(titleLabel)
        val holder = JPanel()
        holder.layout = BoxLayout(holder, BoxLayout.Y_AXIS)
        holder.isOpaque = false
        holder.putClientProperty("name", "$title display + title holder")
        holder.add(titleLabel)
        holder.add(scroll)
        return holder
    }

    /**
     * Top-level split, with the inventory column on the left and the centre-plus-right split on
     * the right, placed in the content pane's centre. With the default resize weight of 0, extra
     * width goes to the right-hand component.
     */
    private fun createMasterSplit(left: JComponent, center: Component, right: Component) {
        val pane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, createCenterAndRightSplitPane(center, right))
        pane.isOpaque = false
        pane.putClientProperty("name", "masterSplit")
        pane.dividerSize = SPLIT_DIVIDER_SIZE
        pane.border = null
        if (ClientStyle.isClassic) classicSplit(pane)
        contentPane.add(pane, BorderLayout.CENTER)
        masterSplit = pane
    }

    /**
     * resizeWeight 1.0 gives all extra width from a window resize to the map area, so the
     * right-hand column keeps its width.
     */
    private fun createCenterAndRightSplitPane(center: Component, right: Component): JSplitPane {
        val pane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, center, right)
        pane.isOpaque = false
        pane.putClientProperty("name", "centerAndRight")
        pane.dividerSize = SPLIT_DIVIDER_SIZE
        pane.resizeWeight = 1.0
        pane.border = null
        if (ClientStyle.isClassic) classicSplit(pane)
        centerAndRightSplit = pane
        return pane
    }

    /**
     * Builds the map area and decides where stats go from the HP display setting. In top mode, the
     * StatView sits above the controls and the StatBottomView under the map. In bottom mode, the
     * map and a BottomStatView share a vertical split. All three stat views observe statModel
     * whichever layout is shown, so a later switch needs no re-subscription.
     */
    private fun createCenterArea(): Container {
        val hpBottom = ClientStyle.hpDisplay == ClientStyle.HpDisplay.BOTTOM
        val view = StatView(this)
        statsView = view
        view.isOpaque = false
        // A zero minimum size lets the stat view shrink away completely when the split panes are
        // narrowed.
        view.minimumSize = Dimension(0, 0)
        view.addKeyListener(inputRouter)
        view.putClientProperty("name", "StatView")
        val topControlsView = JPanel()
        this.topControlsView = topControlsView
        topControlsView.isOpaque = false
        topControlsView.layout = BoxLayout(topControlsView, BoxLayout.Y_AXIS)
        topControlsView.border = EmptyBorder(PADDING, PADDING, 0, PADDING)
        topControlsView.putClientProperty("name", "controls and stats (JPanel)")
        if (!hpBottom) topControlsView.add(view)
        topControlsView.add(createTopControls())
        val display = MapDisplay(this)
        mapDisplay = display
        display.add(topControlsView, BorderLayout.PAGE_START)
        val statBottom = StatBottomView()
        statBottom.border = EmptyBorder(0, PADDING, 0, PADDING)
        statBottom.isOpaque = false
        statBottomView = statBottom
        if (!hpBottom) display.add(statBottomView, BorderLayout.PAGE_END)
        val bottomStats = BottomStatView()
        bottomStats.addKeyListener(inputRouter)
        bottomStats.putClientProperty("name", "BottomStatView")
        bottomStatView = bottomStats
        statModel.addObserver(view)
        statModel.addObserver(statBottomView!!)
        statModel.addObserver(bottomStats)
        val centerPanel = CenterPanel()
        centerArea = centerPanel
        if (hpBottom) centerPanel.add(createMapStatsSplit(display), BorderLayout.CENTER)
        else centerPanel.add(display, BorderLayout.CENTER)
        return centerPanel
    }

    /**
     * Applies a style change in an order that matters. The theme is reloaded before styles and
     * fonts are reapplied. updateComponentTreeUI replaces every UI delegate, which resets
     * split-pane dividers, so the classic recolouring in refreshStyleDependentComponents must run
     * after it. The centre is rebuilt last, for the HP display setting.
     */
    private fun onStyleChanged() {
        wyvern.client.Theme.load()
        reloadServerOutputStyles(serverOutput)
        reloadServerOutputStyles(chatOutput)
        reloadInventoryFont()
        bottomStatView?.refreshColors()
        SwingUtilities.updateComponentTreeUI(this)
        refreshStyleDependentComponents()
        rebuildCenterLayout()
        repaint()
    }

    /**
     * Does nothing for a pane that has not been created, such as a chat pane before split chat is
     * first used. Otherwise it reloads styles from the ini, overlays the classic styles when that
     * style is active, and reapplies them to the existing text.
     */
    private fun reloadServerOutputStyles(output: ServerOutput?) {
        if (output == null) return
        output.loadStylesFromClientIni()
        if (ClientStyle.isClassic) {
            output.applyClassicStyles()
        }
        output.reapplyStylesToDocument()
    }

    /**
     * Brings every style-dependent decoration into line with the current classic or non-classic
     * setting: titles, borders, split dividers, input colours, buttons and toolbar edges.
     */
    private fun refreshStyleDependentComponents() {
        val classic = ClientStyle.isClassic

        titledLabels.forEach { it.isVisible = !classic }

        titledScrollPanes.forEach { it.border = if (classic) classicInsetBorder() else null }

        centerArea?.let { it.border = if (classic) BorderFactory.createCompoundBorder(EmptyBorder(0, 2, 0, 2), classicInsetBorder()) else EmptyBorder(0, PADDING, 0, PADDING) }

        // updateUI installs a fresh divider, so classicSplit has to follow it or the classic
        // divider colour is lost.
        listOfNotNull(masterSplit, centerAndRightSplit, rightSplitPane, serverOutputAreas, invJSplitPane).forEach {
            it.dividerSize = SPLIT_DIVIDER_SIZE
            it.updateUI()
            if (classic) classicSplit(it)
        }

        val scrollBorder = if (classic) classicInsetBorder() else null
        combatScroll?.border = scrollBorder
        chatScroll?.border = scrollBorder

        clientInput?.let {
            // A fully transparent background with isOpaque false lets the content pane's texture
            // show through the input field.
            it.background = Color(0, 0, 0, 0)
            it.isOpaque = false
            it.foreground = if (classic) ClientStyle.CLASSIC_TEXT else Color.WHITE
            it.caretColor = if (classic) ClientStyle.CLASSIC_TEXT else Color.WHITE
        }

        commandButton?.refreshColors()

        toolbar?.refreshStyle()

        // Existing ToolbarEdge strips are removed first, so switching to classic twice does not
        // stack two edges.
        toolbarWrapper?.let { wrapper ->
            wrapper.components.filterIsInstance<ToolbarEdge>().forEach { wrapper.remove(it) }
            if (classic) wrapper.add(ToolbarEdge(), BorderLayout.PAGE_END)
            wrapper.revalidate()
        }
    }

    /**
     * Rebuilds the inventory font from the inv.* font properties. A missing or unparseable size
     * falls back to 14 and a missing style to "plain". The result is stored as
     * InventoryDisplay.paneFont and applied to the inventory and ground lists.
     */
    private fun reloadInventoryFont() {
        val name = Config.getFontProperty("inv.font")
        val size = Config.getFontProperty("inv.size")?.toIntOrNull() ?: 14
        val style = Config.getFontProperty("inv.style") ?: "plain"
        val font = FontPane.createFont(name, style, size)
        InventoryDisplay.paneFont = font
        invDisplay?.font = font
        ground?.font = font
    }

    /**
     * Re-parents the map and stat views for the current HP display setting. It returns early if
     * any of the four parts has not been built. The map is first detached from its current parent,
     * which may be an old map-stats split, before the centre is cleared.
     */
    private fun rebuildCenterLayout() {
        val center = centerArea ?: return
        val map = mapDisplay ?: return
        val sv = statsView ?: return
        val tcv = topControlsView ?: return

        val hpBottom = ClientStyle.hpDisplay == ClientStyle.HpDisplay.BOTTOM

        (map.parent as? Container)?.remove(map)
        center.removeAll()

        if (hpBottom) {
            tcv.remove(sv)
            // The stat views are detached from their old places so they can join the new map-stats
            // split without being shown twice.
            statBottomView?.let { map.remove(it) }
            (bottomStatView?.parent as? Container)?.remove(bottomStatView)
            center.add(createMapStatsSplit(map), BorderLayout.CENTER)
        } else {
            // Index 0 puts the StatView back above the top controls, the same order
            // createCenterArea uses.
            tcv.add(sv, 0)
            map.add(statBottomView, BorderLayout.PAGE_END)
            center.add(map, BorderLayout.CENTER)
        }

        center.revalidate()
        center.repaint()
    }

    /**
     * Makes a vertical split with the map on top and the BottomStatView below, creating that view
     * first if it does not exist yet. In the classic style the view is wrapped with a ToolbarEdge
     * strip above it. resizeWeight 1.0 hands all extra height to the map.
     */
    private fun createMapStatsSplit(map: MapDisplay): JSplitPane {
        if (bottomStatView == null) {
            val view = BottomStatView()
            view.addKeyListener(inputRouter)
            view.putClientProperty("name", "BottomStatView")
            bottomStatView = view
        }
        val bottomComponent = if (ClientStyle.isClassic) {
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(ToolbarEdge(), BorderLayout.PAGE_START)
                add(bottomStatView, BorderLayout.CENTER)
            }
        } else {
            bottomStatView!!
        }
        val pane = JSplitPane(JSplitPane.VERTICAL_SPLIT, true, map, bottomComponent)
        pane.isOpaque = false
        pane.dividerSize = SPLIT_DIVIDER_SIZE
        pane.resizeWeight = 1.0
        pane.border = null
        if (ClientStyle.isClassic) classicSplit(pane)
        pane.putClientProperty("name", "map-stats split")
        return pane
    }

    /**
     * Menu item that opens a two-field dialog for its command when chosen, passing the dialog
     * title and both field labels.
     */
    inner class TwoArgCommand(
        title: String,
        mnemonic: Char,
        command: String,
        tooltip: String,
        dialogTitle: String,
        argOne: String,
        argTwo: String
    ) :
        JMenuItem(title) {
        init {
            actionCommand = command
            toolTipText = tooltip
            font = menuFont
            setMnemonic(mnemonic.code)
            val window = this@GameWindow
            addActionListener { TwoArgDialog(window, dialogTitle, argOne, argTwo, command) }
        }
    }

    /**
     * Menu item that opens a one-field dialog for its command when chosen.
     */
    private inner class OneArgCommand(
        title: String,
        mnemonic: Char,
        command: String,
        tooltip: String,
        dialogTitle: String,
        dialogText: String
    ) : JMenuItem(title) {
        init {
            actionCommand = command
            toolTipText = tooltip
            font = menuFont
            setMnemonic(mnemonic.code)
            val window = this@GameWindow
            addActionListener {
                OneArgDialog(
                    window, dialogTitle, dialogText,
                    command
                )
            }
        }
    }

    /**
     * Menu item that sends its command text at once through the client input; clientInput must
     * exist by then, or the !! throws.
     */
    private inner class NoArgCommand(
        title: String,
        mnemonic: Char,
        command: String,
        tooltip: String
    ) : JMenuItem(title) {
        init {
            actionCommand = command
            toolTipText = tooltip
            setMnemonic(mnemonic.code)
            font = menuFont
            val window = this@GameWindow
            addActionListener { window.clientInput!!.sendCommand(actionCommand) }
        }
    }

    /**
     * Builds the row above the map: the builder button, glue, the compass, glue, and the
     * mission-list button. Equal glue on both sides centres the compass between the two buttons.
     * The row's height is fixed to the compass's preferred height.
     */
    private fun createTopControls(): JPanel {
        val compass = Compass(this)
        this.compass = compass
        val controls = TopControls()
        controls.preferredSize = Dimension(
            controls.preferredSize.width,
            compass.preferredSize.height
        )

        controls.add(builderModeButton)

        controls.add(Box.createHorizontalGlue())
        controls.add(compass)
        controls.add(Box.createHorizontalGlue())
        val button = TopControlButton("missions.png", "Mission List")
        button.addActionListener {
            clientInput?.sendCommand("missions")
        }
        controls.add(button)

        return controls
    }

    /**
     * Builds the right-hand column: the ground/spells split over the output areas, with the
     * command button and the input field along the bottom. createServerOutput must run before
     * createRightSplitPane, which uses serverOutputAreas.
     */
    private fun createRightSide(): Container {
        createServerOutput()
        val topRight = addInventories()
        val rsp = createRightSplitPane(topRight)
        // The horizontal gap of SPLIT_DIVIDER_SIZE matches the dividers used between the other
        // panes.
        val right = JPanel(BorderLayout(SPLIT_DIVIDER_SIZE, 0))
        right.isOpaque = false
        right.putClientProperty("name", "right")
        right.add(rsp, BorderLayout.CENTER)
        val rBottom = JPanel(BorderLayout())
        rBottom.isOpaque = false
        rBottom.putClientProperty("name", "rBottom")
        commandButton = CommandButton(this)
        rBottom.add(commandButton!!, BorderLayout.LINE_START)
        clientInput = ClientInput.getInstance(this)
        rBottom.add(clientInput!!, BorderLayout.CENTER)
        right.add(rBottom, BorderLayout.PAGE_END)
        return right
    }

    /**
     * Vertical split, with ground and spells on top and the output areas below. resizeWeight 0.2
     * gives 20% of any extra height to the top part and 80% to the output.
     */
    private fun createRightSplitPane(topRight: Container): JSplitPane {
        return object : JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topRight, serverOutputAreas) {}.also {
            it.dividerSize = SPLIT_DIVIDER_SIZE
            it.resizeWeight = 0.2
            rightSplitPane = it
            it.isOpaque = false
            it.border = null
            it.putClientProperty("name", "RightSplitPane")
            it.preferredSize = Dimension(it.width, it.height)
            if (ClientStyle.isClassic) classicSplit(it)
        }
    }

    /**
     * Creates the main output pane with its welcome text and puts it in the bottom slot of a
     * vertical split. The top slot stays null until showChatOutput places the chat pane there. A
     * zero minimum size lets the area collapse.
     */
    private fun createServerOutput() {
        val output = ServerOutput(this)
        serverOutput = output
        output.addKeyListener(inputRouter)
        combatScroll = ServerOutputScrollPane(output)
        val textScroll = combatScroll!!
        output.showWelcomeMessage("Welcome to Wyvern!", TextStyle.TEXT_TALK)
        output.message("Game messages are printed in this window.", TextStyle.TEXT_PLAIN)
        val pane = JSplitPane(JSplitPane.VERTICAL_SPLIT, true, null, textScroll)
        pane.isOpaque = false
        pane.putClientProperty("name", "serverOutputAreas")
        pane.dividerSize = SPLIT_DIVIDER_SIZE
        pane.minimumSize = Dimension(0, 0)
        pane.border = null
        if (ClientStyle.isClassic) classicSplit(pane)
        pane.resetToPreferredSizes()
        serverOutputAreas = pane
    }

    /**
     * Builds the ground list and the spell list side by side, each titled and scrollable. Both use
     * the current inventory font, and resizeWeight 0.5 shares extra width equally between them.
     */
    private fun addInventories(): Container {
        val invFont = InventoryDisplay.paneFont
        ground = InventoryDisplay(this, InventoryDisplay.GROUND)
        ground!!.border = null
        ground!!.font = invFont
        spellView = SpellView(this)
        spellView!!.font = invFont
        spellViewHolder = createTitledScrollableList("Spells", spellView!!)
        val split = JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, true,
            createTitledScrollableList("Ground", ground!!), spellViewHolder
        )
        split.isOpaque = false
        split.dividerSize = SPLIT_DIVIDER_SIZE
        split.resizeWeight = 0.5
        invJSplitPane = split
        split.border = null
        if (ClientStyle.isClassic) classicSplit(split)
        split.putClientProperty("name", "inventories (JSplitPane)")
        return split
    }

    /**
     * Hides the whole titled spell column, not just the list; requires addInventories to have run.
     */
    fun hideSpellView() {
        spellViewHolder!!.isVisible = false
    }

    fun showSpellView() {
        spellViewHolder!!.isVisible = true
    }

    /**
     * Adds the toolbar at the top of the content pane, in a holder that is always 44 pixels tall
     * and as wide as the window. Min, preferred and max all report the same size, so layout
     * managers cannot stretch it. In the classic style a ToolbarEdge strip runs under it.
     */
    private fun makeToolbar(root: Container) {
        toolbar = ToolBar(this)
        toolbarHolder = object : JPanel() {
            init {
                layout = BorderLayout()
                isVisible = true
                isOpaque = false
                putClientProperty("name", "toolbarHolder")
            }

            override fun getPreferredSize(): Dimension {
                return Dimension(this@GameWindow.width, 44)
            }

            override fun getMinimumSize(): Dimension {
                return preferredSize
            }

            override fun getMaximumSize(): Dimension {
                return preferredSize
            }
        }.also { it.add(toolbar, BorderLayout.CENTER) }
        toolbarWrapper = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(toolbarHolder, BorderLayout.CENTER)
            if (ClientStyle.isClassic) add(ToolbarEdge(), BorderLayout.PAGE_END)
        }
        root.add(toolbarWrapper, BorderLayout.PAGE_START)
    }

    /**
     * Plain menu item in the menu font with the given mnemonic; unlike makeMenu, it keeps the
     * default text colour.
     */
    private fun makeMenuItem(text: String, mnemonic: Char): JMenuItem {
        return JMenuItem(text).also {
            it.setMnemonic(mnemonic.code)
            it.font = menuFont
            it.isOpaque = false
        }
    }

    private fun makeMenu(text: String, mnemonic: Char): JMenu {
        return JMenu(text).also {
            it.setMnemonic(mnemonic.code)
            it.font = menuFont
            it.foreground = GOLD
            it.isOpaque = false
        }
    }

    /**
     * Asks the server to end the session by sending "quit". If sending throws, it prints the error
     * and drops the connection locally instead.
     */
    fun playerDisconnect() {
        try {
            clientInput!!.sendCommand("quit")
        } catch (x: Exception) {
            x.printStackTrace()
            client.disconnect()
        }
    }

    fun requestRefresh() {
        clientCommand("#refresh")
    }

    /**
     * Sends a command when the input field exists; any exception is printed and swallowed, so
     * callers never see a send failure.
     */
    fun clientCommand(cmd: String) {
        try {
            clientInput?.sendCommand(cmd)
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    /**
     * Starts sign-in unless already connected; showConnectDialog repeats the same check, so the
     * second call is a no-op guard.
     */
    fun startSignIn() {
        if (checkAlreadyConnected()) return
        showConnectDialog()
    }

    fun finishedSignIn() {
        showConnectDialog()
    }

    val isConnected: Boolean
        get() = Client.instance.connected()

    /**
     * When already connected this shows an error and disables Connect and Sign In until
     * disconnectUI; it returns true so the caller stops.
     */
    private fun checkAlreadyConnected(): Boolean {
        if (isConnected) {
            WOptionPane.showMessageDialog(this, "Already connected!", "Connect failed.", JOptionPane.ERROR_MESSAGE)
            connectMenuItem!!.isEnabled = false
            signInMenuItem!!.isEnabled = false
            return true
        }
        return false
    }

    /**
     * Constructs a SignIn for this window, then opens the connect dialog on a later event-thread
     * turn.
     */
    internal fun showConnectDialog() {
        if (checkAlreadyConnected()) return
        SignIn(this)
        SwingUtilities.invokeLater { displayConnectDialog() }
    }

    /**
     * Replaces any open connect dialog with a new one.
     */
    fun refreshConnectDialog() {
        ConnectDialog.close()
        displayConnectDialog()
    }

    /**
     * On the event thread, closes both sign-in dialogs, signs out of Google, and opens a fresh
     * sign-in dialog.
     */
    fun showGoogleSignInUI() {
        SwingUtilities.invokeLater {
            ConnectDialog.close()
            SignInDialog.close()
            SignInWithGoogle(this).signOutOfGoogle()
            SignInDialog(this)
        }
    }

    internal fun showDevConnectDialog(name: String?): DevConnectDialog {
        return DevConnectDialog(this, name)
    }

    private fun displayConnectDialog(): ConnectDialog {
        return ConnectDialog(this)
    }

    /**
     * Returns the UI to its disconnected state. Connect and Sign In are re-enabled, the paid and
     * viewport items disabled, and the input and compass hidden. Popups other than the builder are
     * closed, and the inventories, stats and map are cleared. The !! on the two inventories
     * requires addViews to have run.
     */
    fun disconnectUI() {
        disconnectItem?.isVisible = false
        connectMenuItem?.isVisible = true
        connectMenuItem?.isEnabled = true
        signInMenuItem?.isEnabled = true
        crownsMenuItem?.isEnabled = false
        viewportMenuItem?.isEnabled = false
        commandButton?.hideAll()
        clientInput?.hideField()
        spellView?.clear()
        compass?.isVisible = false
        if (toolbarHolder != null) {
            toolbar?.clearButtons()
        }
        builder?.isVisible = false
        dismissAllPopups()
        inventoryDisplay!!.removeAll()
        groundDisplay!!.removeAll()
        statModel.reset()
        mapDisplay!!.reset()
    }

    fun createNewCharacter() {
        CustomizeChar(this)
    }

    /**
     * Right after connecting, asks the server for the spell list with "#spells".
     */
    fun connected() {
        clientInput!!.sendCommand("#spells")
    }

    /**
     * Shows a connection error in the damage style; when a throwable is given, its text is added
     * after two blank lines.
     */
    fun errorConnecting(msg: String, x: Throwable? = null) {
        message(msg, TextStyle.TEXT_DAMAGE)
        if (x != null) {
            message("\n\nError code: $x", TextStyle.TEXT_DAMAGE)
        }
    }

    /**
     * Switches the menus to the connected state and re-applies the saved chat mode, which also
     * shows the chat pane or window it needs.
     */
    fun connectUI() {
        disconnectItem?.isVisible = true
        connectMenuItem?.isVisible = false
        crownsMenuItem?.isEnabled = true
        viewportMenuItem?.isEnabled = true
        setChatOption(Config.getIntProperty("chat.option"))
        Steam.processPendingTransactions()
    }

    fun dialogError(msg: String) {
        WOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE)
    }

    /**
     * True when any run in the message has a talk, shout, whisper, tell or wiz style; one such run
     * sends the whole message down the chat route.
     */
    private fun containsChat(chunks: List<StyleRun>): Boolean {
        for (run in chunks) {
            val style = run.style
            if (style == TextStyle.TEXT_TALK ||
                style == TextStyle.TEXT_SHOUT ||
                style == TextStyle.TEXT_WHISPER ||
                style == TextStyle.TEXT_TELL ||
                style == TextStyle.TEXT_WIZ
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Stores and saves the mode, then shows or hides the chat pane and chat window to match. The
     * radio item is ticked only when it is not already, so calls made from code (connectUI) keep
     * the menu in step. Split shows the pane, popup shows the window, and any other value shows
     * neither.
     */
    fun setChatOption(option: Int) {
        Config.setIntUserProperty("chat.option", option)
        Config.saveUserSettings()
        chatOption = option
        when (option) {
            CHAT_SPLIT -> {
                showChatOutput()
                hideChatWindow()
                if (!chatSplitButton!!.isSelected) {
                    chatSplitButton!!.isSelected = true
                }
            }

            CHAT_POPUP -> {
                hideChatOutput()
                showChatWindow()
                if (!chatWinButton!!.isSelected) {
                    chatWinButton!!.isSelected = true
                }
            }

            else -> {
                hideChatOutput()
                hideChatWindow()
                if (!chatMergeButton!!.isSelected) {
                    chatMergeButton!!.isSelected = true
                }
            }
        }
    }

    /**
     * Removes the chat pane from the top slot of the output split; the chat pane itself is kept
     * for a later showChatOutput.
     */
    private fun hideChatOutput() {
        serverOutputAreas!!.leftComponent = null
        serverOutputAreas!!.resetToPreferredSizes()
    }

    /**
     * Shows the chat pane above the main output, creating it with its welcome text on first use.
     * The divider is positioned one event-thread turn later, after the pane has been laid out.
     */
    private fun showChatOutput() {
        if (chatOutput == null) {
            chatOutput = ServerOutput(this)
            chatOutput!!.addKeyListener(inputRouter)
            chatOutput!!.showWelcomeMessage("Chat Window", TextStyle.TEXT_TALK)
            chatOutput!!.message(
                "Things people say are printed in this window.", TextStyle.TEXT_PLAIN
            )
            chatScroll = ServerOutputScrollPane(chatOutput!!)
        }
        val serverOutputAreas = this.serverOutputAreas
        if (serverOutputAreas != null) {
            serverOutputAreas.topComponent = chatScroll
            serverOutputAreas.dividerSize = SPLIT_DIVIDER_SIZE
            SwingUtilities.invokeLater {
                val size = Config.getIntProperty("chat.divider")
                // A saved divider position below 100 pixels, including an unset value, is replaced
                // by the default of 250.
                serverOutputAreas.dividerLocation = if (size < 100) SPLIT_CHAT_SIZE else size
                serverOutputAreas.addPropertyChangeListener(
                    JSplitPane.DIVIDER_LOCATION_PROPERTY
                ) {
                    SwingUtilities.invokeLater {
                        val newSize = it.newValue as? Int
                        // Only positions of 100 pixels or more are saved, so a collapsed chat pane
                        // is not remembered; saving runs on a background thread to keep file I/O
                        // off the event thread.
                        if (newSize != null && newSize >= 100) {
                            Config.setIntUserProperty("chat.divider", newSize)
                            thread {
                                Config.saveUserSettings()
                            }
                        }
                        // After the divider moves, both panes are scrolled back to their newest
                        // line.
                        SwingUtilities.invokeLater {
                            chatScroll?.scrollToBottom()
                            combatScroll?.scrollToBottom()
                        }
                    }
                }
            }
        }
    }

    private fun hideChatWindow() {
        ChatWindow.hide()
    }

    private fun showChatWindow() {
        ChatWindow.show(this)
    }

    /**
     * Creates the builder dialog on first use and shows it. "#builder on" is sent only when the
     * dialog was not already visible, so repeated presses do not resend it.
     */
    fun showBuilderDialog() {
        val wasShowing = builder?.isVisible ?: false
        if (builder == null) {
            builder = BuilderDialog(this)
        }
        builder!!.isVisible = true
        if (!wasShowing) {
            clientCommand("#builder on")
        }
    }

    /**
     * Builder mode is simply whether the builder dialog is currently visible.
     */
    val isBuilderMode: Boolean
        get() = builder?.isVisible ?: false

    val inventoryDisplay: ClientInventory?
        get() = invDisplay

    val groundDisplay: ClientInventory?
        get() = ground

    val statDisplay: StatView?
        get() = statsView

    /**
     * Clears both inventory lists and the stats; the !! requires addViews to have run.
     */
    fun reset() {
        invDisplay!!.removeAll()
        ground!!.removeAll()
        statModel.reset()
    }

    fun setMacroMode() = commandButton?.setMacroMode()

    fun setCommandMode() = commandButton?.commandMode()

    /**
     * The view size is the fixed MAP_WIDTH by MAP_HEIGHT of the map display, not the current
     * window size.
     */
    fun getViewSize(): Dimension {
        return Dimension(MapDisplay.MAP_WIDTH, MapDisplay.MAP_HEIGHT)
    }

    /**
     * Applies the full-screen preference and returns it, not the mode actually used. Before the
     * menu exists the preference counts as true. Resizable and undecorated can only change while
     * the frame is not displayable, so it is disposed first whenever they differ from the target.
     * Showing it again makes it displayable. In full screen it is resizable only on a Steam Deck.
     */
    private fun syncFullScreen(): Boolean {
        val preferFullScreen = fullScreen?.isSelected ?: true
        if (shouldShowFullScreen(preferFullScreen)) {
            if (isResizable != Steam.isSteamRunningOnSteamDeck() || !isUndecorated) dispose()
            if (!isDisplayable) {
                isResizable = Steam.isSteamRunningOnSteamDeck()
                isUndecorated = true
            }
            // In full-screen mode the frame is set to exactly the screen size before centering.
            size = screenSize
        } else {
            if (!isResizable || isUndecorated) dispose()
            if (!isDisplayable) {
                isResizable = true
                isUndecorated = false
            }
        }
        centerInScreen()
        isVisible = true
        mapDisplay?.refresh()
        return preferFullScreen
    }

    /**
     * Full screen is used when preferred or on a Steam Deck, but never on macOS. For example, on a
     * Mac with the box ticked, the window stays windowed, yet syncFullScreen still returns true.
     */
    private fun shouldShowFullScreen(preferFullScreen: Boolean): Boolean {
        return (preferFullScreen || Steam.isSteamRunningOnSteamDeck()) && !SystemUtils.IS_OS_MAC
    }

    /**
     * Re-applies the full-screen and tooltip settings once Steam is known, since both depend on
     * the Steam Deck check, and locks the menu items that do not apply.
     */
    fun onSteamLoaded() {
        toggleFullScreen()
        toggleTooltips()
        toggleMenus()
    }

    /**
     * Each call persists the returned preference and saves user settings straight away.
     */
    fun toggleFullScreen() {
        val preferFullScreen = syncFullScreen()
        if (preferFullScreen) {
            Config.setUserProperty("fullscreen.mode", "true")
        } else {
            Config.setUserProperty("fullscreen.mode", "false")
        }
        Config.saveUserSettings()
    }

    /**
     * Shows or hides the toolbar to match the checkbox and returns the checkbox state; requires
     * addMenus to have run, since showToolbar is read with !!.
     */
    private fun syncToolbar(): Boolean {
        val show = showToolbar!!.isSelected
        toolbarHolder ?: return show
        toolbarHolder!!.isVisible = show
        repaint()
        return show
    }

    fun toggleToolbar() {
        val show = syncToolbar()
        if (show) {
            Config.setUserProperty("show.toolbar", "true")
        } else {
            Config.setUserProperty("show.toolbar", "false")
        }
        Config.saveUserSettings()
    }

    /**
     * Tooltips are turned off when the box is ticked or when running on a Steam Deck. The returned
     * value includes the Deck case, so toggleTooltips then saves hide.tooltips as true there.
     */
    private fun syncTooltips(): Boolean {
        val hide = hideTooltips!!.isSelected || Steam.isSteamRunningOnSteamDeck()
        ToolTipManager.sharedInstance().isLightWeightPopupEnabled = !hide
        ToolTipManager.sharedInstance().isEnabled = !hide
        return hide
    }

    fun toggleTooltips() {
        val hide = syncTooltips()
        if (hide) {
            Config.setUserProperty("hide.tooltips", "true")
        } else {
            Config.setUserProperty("hide.tooltips", "false")
        }
        Config.saveUserSettings()
    }

    /**
     * On a Steam Deck both the full-screen and the tooltip toggles are locked; on macOS only full
     * screen is locked, because shouldShowFullScreen ignores it there.
     */
    private fun toggleMenus() {
        if (Steam.isSteamRunningOnSteamDeck()) {
            fullScreen?.isEnabled = false
            hideTooltips?.isEnabled = false
        } else if (SystemUtils.IS_OS_MAC) {
            fullScreen?.isEnabled = false
        }
    }

    override fun toString(): String {
        return "GameWindow"
    }

    /**
     * Shows a transient gold message over the map; nothing happens before the map exists.
     */
    fun toast(msg: String) {
        mapDisplay?.let { Toast(it, msg).foreground = GOLD; }
    }

    fun sendTileMappings(mappings: TileMappings) {
        ImageCache.setInitialTileMappings(mappings)
    }

    fun message(msg: String) {
        message(msg, TextStyle.TEXT_PLAIN)
    }

    fun messageWarning(msg: String) {
        message(msg, TextStyle.TEXT_WARNING)
    }

    /**
     * Turns the two-character sequence backslash-n into real newlines, then sends the text as a
     * one-run message. For example, the input a\nb becomes two lines.
     */
    fun message(text: String, style: TextStyle) {
        val run = StyleRun()
        run.text = text.replace("\\n", "\n")
        run.style = style
        val list = ArrayList<StyleRun>(1)
        list.add(run)
        message(list)
    }

    /**
     * Routes a message on the event thread. Messages arriving before the main output exists are
     * dropped. Messages with no chat run go to the main output. Chat goes to the chat pane in
     * split mode, or to the main pane if the chat pane has never been created. In popup mode it
     * goes to the chat window if one exists, or to the main pane otherwise. In any other mode it
     * goes to the main pane.
     */
    fun message(chunks: List<StyleRun>) {
        SwingUtilities.invokeLater {
            val output = serverOutput ?: return@invokeLater
            if (!containsChat(chunks)) {
                output.message(chunks)
                return@invokeLater
            }
            when (chatOption) {
                CHAT_SPLIT -> {
                    (chatOutput ?: output).message(chunks)
                }

                CHAT_POPUP -> ChatWindow.getInstance()?.message(chunks.toMutableList()) ?: output.message(chunks)
                else -> output.message(chunks)
            }
        }
    }

    fun quit() {

    }

    fun resizeMapView(info: ResizeViewportInfo) {
        mapDisplay?.serverSetViewportSize(info)
    }

    fun sendTile(tile: Int, image: String, md5: String) {
        ImageCache.setMappingForTile(tile, image, md5)
    }

    fun sendImage(path: String, data: ByteArray) {
        ImageCache.receivedImage(path, data)
    }

    fun uncacheImage(path: String) {
        ImageCache.uncacheImage(path)
    }

    /**
     * Builds a new PhotoHandler for every picture and hands it the data on the event thread.
     */
    fun sendPicture(
        data: ByteArray,
        text: String,
        format: ImageFormat,
        align: ImageAlign,
        view: OutputView
    ) {
        SwingUtilities.invokeLater {
            PhotoHandler(this).sendPicture(data, text, format, align, view)
        }
    }

    fun sendClientImage(image: ClientImage) {
        SwingUtilities.invokeLater {
            serverOutput!!.sendClientImage(image)
        }
    }

    fun sendMD5List(md5s: StringMap) {
        ImageCache.processMD5List(md5s)
    }

    fun fullScreenUpdate(update: FullScreenUpdate) {
        mapDisplay!!.fullScreenUpdate(update)
    }

    fun partialScreenUpdate(update: PartialScreenUpdate) {
        mapDisplay!!.partialScreenUpdate(update)
    }

    /**
     * This and the prompt methods below each build a fresh Prompter for the single request.
     */
    fun sendItemList(items: ItemListView) {
        Prompter(this).showItemList(items)
    }

    fun sendActionList(actions: ActionList) {
        Prompter(this).sendActionList(actions)
    }

    fun sendTextPrompt(prompt: TextPrompt) {
        Prompter(this).sendTextPrompt(prompt)
    }

    fun sendYesNoPrompt(prompt: YesNoPrompt) {
        Prompter(this).sendYesNoPrompt(prompt)
    }

    fun sendOptionsPrompt(prompt: OptionsPrompt) {
        Prompter(this).sendOptionsPrompt(prompt)
    }

    fun sendAlertMessage(alert: AlertMessage) {
        Prompter(this).sendAlertMessage(alert)
    }

    /**
     * Hides and disposes every visible window owned by this frame, except the builder dialog.
     * Windows that are already hidden are left alone.
     */
    fun dismissAllPopups() {
        val windows = getOwnedWindows()
        for (win in windows) {
            if (win.isVisible && win !is BuilderDialog) {
                win.isVisible = false
                win.dispose()
            }
        }
    }

    fun audioCommand(event: AudioEvent) {
        SimplePubSub.publishBody("server.audio.command", event)
    }

    /**
     * A modification takes the same path as an addition.
     */
    fun modify(display: InvDisplay, item: InvAddModify) {
        add(display, item)
    }

    /**
     * On the event thread, sends the item to the inventory, the ground, or a bag. For a bag,
     * getBagDisplay may open a new popup for it.
     */
    fun add(display: InvDisplay, item: InvAddModify) {
        SwingUtilities.invokeLater {
            when (display) {
                InvDisplay.INVENTORY -> invDisplay?.add(item)
                InvDisplay.GROUND -> ground?.add(item)
                InvDisplay.BAG -> getBagDisplay(item.bagId).add(item)
            }
        }
    }

    /**
     * The index refers to a position in the chosen display. For bags, bagId selects the popup,
     * which is created if none is showing.
     */
    fun remove(display: InvDisplay, index: Int, bagId: Int) {
        SwingUtilities.invokeLater {
            when (display) {
                InvDisplay.INVENTORY -> invDisplay?.remove(index)
                InvDisplay.GROUND -> ground?.remove(index)
                InvDisplay.BAG -> getBagDisplay(bagId).remove(index)
            }
        }
    }

    fun resend(display: InvDisplay, info: InvResend) {
        SwingUtilities.invokeLater {
            when (display) {
                InvDisplay.INVENTORY -> invDisplay?.resend(info)
                InvDisplay.GROUND -> ground?.resend(info)
                InvDisplay.BAG -> getBagDisplay(info.bagId).resend(info)
            }
        }
    }

    /**
     * Shows the server's command menu for an item in whichever display the info names.
     */
    fun sendItemCommands(info: InvInfo) {
        SwingUtilities.invokeLater {
            when (info.display) {
                InvDisplay.INVENTORY -> invDisplay?.showCommandMenu(info)
                InvDisplay.GROUND -> ground?.showCommandMenu(info)
                InvDisplay.BAG -> getBagDisplay(info.bagId).showCommandMenu(info)
            }
        }
    }
    /**
     * Switches the builder back to its walk tool; no-op when the builder has never been opened.
     */
    fun deselectAllTools() = builder?.tools?.selectTool("walk")

    fun sendBuilderMenu(menu: ActionList) = builder?.showMenu(menu)

    fun selectArchetype(arch: BuilderArch) = builder?.selectArchetype(arch)

    /**
     * These editor hooks open only when the builder dialog has been created. Each builds a new
     * editor window for the single request.
     */
    fun editTeleporter(exit: BuilderExit) = builder?.let { ExitEditor(this).editExit(exit) }

    fun listTeleporters(exits: ExitList) {
        SimplePubSub.publishBody("list.teleporters", exits)
    }

    fun editExitProps(exit: BuilderObject) = builder?.let { ExitProperties(this).editExit(exit) }

    fun editObjDesc(obj: BuilderObject) = builder?.let { DescEditor(this).editDesc(obj) }

    fun resizeMap(info: ResizeMapInfo): ResizeMapDialog? {
        return builder?.resizeMap(info)
    }

    fun editMapProps(props: MapProperties): MapPropsEditor? {
        return builder?.editMapProps(props)
    }

    fun editLever(gates: GateList) = builder?.let { LeverEditor(this).editLever(gates) }

    fun sendMission(update: MissionUpdate) {
        compass?.sendMission(update.angle, update.state)
    }


    /**
     * Overrides Component.setName without calling super, so the Swing component name is never
     * changed; the value becomes the player name in statModel.
     */
    override fun setName(name: String) {
        SwingUtilities.invokeLater {
            statModel.setPlayerName(name)
        }
    }

    fun setRange(tile: Int, name: String) {
        SwingUtilities.invokeLater {
            statModel.setRange(tile, name)
        }
    }

    fun setLoad(
        currentLoad: Int, encumberedLoad: Int, burdenedLoad: Int,
        strainedLoad: Int, immobilizedLoad: Int, name: String
    ) {
        SwingUtilities.invokeLater {
            statModel.setLoad(
                currentLoad, encumberedLoad, burdenedLoad, strainedLoad,
                immobilizedLoad, name
            )
        }
    }

    fun startPoison() {
        SwingUtilities.invokeLater {
            statModel.startPoison()
        }
    }

    fun stopPoison() {
        SwingUtilities.invokeLater {
            statModel.stopPoison()
        }
    }

    fun sendSpells(spells: ItemListView) {
        SwingUtilities.invokeLater {
            spellView?.sendSpells(spells)
        }
    }

    fun sendButtons(buttons: ButtonUpdate) {
        toolbar?.receiveButtons(buttons)
    }

    /**
     * Applies only the fields the update marks as set, leaving the rest of the model as it was.
     */
    fun updateStats(update: StatUpdate) {
        // Stat changes are applied on the event thread
        SwingUtilities.invokeLater {
            if (update.isSetHp) statModel.setHp(update.hp)
            if (update.isSetMaxHp) statModel.setMaxHp(update.maxHp)
            if (update.isSetSp) statModel.setSp(update.sp)
            if (update.isSetMaxSp) statModel.setMaxSp(update.maxSp)
            if (update.isSetLevel) statModel.setLevel(update.level, update.xpForLevel)
            if (update.isSetShout) statModel.setShoutPoints(update.shout, update.maxShout)
            if (update.isSetFood) statModel.setFood(update.food, update.maxFood)
            if (update.isSetXpForCurrentLevel) statModel.setXpForCurrentLevel(update.xpForCurrentLevel)
            // QP takes priority over XP: when qpForLevel is set, the model enters QP mode and any
            // XP values in the same update are ignored. XP mode is restored only by an update that
            // carries xpForLevel without qpForLevel.
            if (update.isSetQpForLevel) {
                statModel.startQP()
                statModel.setQP(update.qpForLevel)
            } else if (update.isSetXpForLevel) {
                statModel.stopQP()
                statModel.setXp(update.xp, update.xpForLevel)
            }
            if (update.isSetGold) statModel.setGold(update.gold)
        }
    }

    /**
     * Unlike the other stat setters, this updates statModel directly on the caller's thread rather
     * than through invokeLater.
     */
    fun setVipStatus(status: VipStatus) {
        vipLevel = status.level
        statModel.setVipLevel(vipLevel)
    }

    /**
     * Runs a server-chosen action on the event thread, selected by opcode. Opcodes with no branch
     * here, such as 9 and 10, do nothing. Opcode 7 passes its data to clientAction as a string
     * command; opcode 8 shows its data as a connection error; 11 and 12 pass the data along with
     * the berserk flag.
     */
    fun performClientAction(action: ClientAction) {
        SwingUtilities.invokeLater {
            when (action.opcode) {
                1 -> {
                    CrownsDialog(this)
                }

                2 -> {
                    showScoreLists()
                }

                3 -> {
                    statModel.startPetrification()
                }

                4 -> {
                    statModel.stopPetrification()
                }

                5 -> {
                    statModel.startPoison()
                }

                6 -> {
                    statModel.stopPoison()
                }

                7 -> {
                    clientAction(action.data)
                }

                8 -> {
                    errorConnecting(action.data)
                }

                11 -> {
                    statModel.setBerserkStatus(true, action.data)
                }

                12 -> {
                    statModel.setBerserkStatus(false, action.data)
                }

                13 -> {
                    CharChooser.clearCache()
                }
            }
        }
    }

    private fun showScoreLists() {
        ScoreLists(this)
    }

    private fun enterBuilderMode() {
        showBuilderDialog()
    }

    private fun clientAction(cmd: String) {
        // Unrecognised strings are ignored.
        when (cmd) {
            "#cmd-dialog" -> CommandDialog(this)
            "#builder-mode" -> enterBuilderMode()
            "#firepad" -> message("Firepad not supported on this client")
            "#leaderboards" -> showScoreLists()
        }
    }

    /**
     * Returns the list for a bag, reusing its popup while it is visible. If the user has closed
     * it, the stale popup is disposed and replaced. For example, after bag 3's popup is closed,
     * the next update for bag 3 opens a new, empty popup, stored under key 3.
     */
    private fun getBagDisplay(bagId: Int): InventoryDisplay {
        val found = bagDisplays[bagId]
        if (found != null) {
            if (found.isVisible) {
                return found.invDisplay
            }
            bagDisplays.remove(bagId)
            found.dispose()
        }
        val inv = InventoryDisplay(this, InventoryDisplay.BAG)
        val frame = BagPopupList(this, "Bag Contents", inv, bagId)
        bagDisplays[bagId] = frame
        return inv
    }

    fun disconnected() {
        client.disconnect()
    }

    /**
     * Registers the platform's About, Preferences and Quit handlers when the Desktop API is
     * present. Each is wrapped in its own try, so an unsupported handler does not stop the others.
     */
    private fun addDesktopHandlers() {
        if (!Desktop.isDesktopSupported()) return
        val desktop = Desktop.getDesktop()
        try {
            desktop.setAboutHandler { AboutDialog(this) }
        } catch (ignore: Throwable) {
            // Not every platform supports this handler
        }
        try {
            desktop.setPreferencesHandler { Settings.showSettingsDialog(this) }
        } catch (ignore: Throwable) {
            // Not every platform supports this handler
        }
        try {
            // When connected, the system quit is confirmed first; on confirm the client sends
            // "quit" and disconnects before the quit goes ahead, and on cancel the quit is
            // refused.
            desktop.setQuitHandler { _: QuitEvent, response: QuitResponse ->
                if (!Client.instance.connected()) response.performQuit()
                else if (userWantsToQuit()) {
                    quitConnectedClient()
                    response.performQuit()
                } else response.cancelQuit()
            }
        } catch (ignore: Throwable) {
            // Not every platform supports this handler
        }
    }

    /**
     * Exits at once when not connected. When connected it asks first; if the user cancels, nothing
     * happens and the window stays open.
     */
    fun handleExit() {
        if (!Client.instance.connected()) exitProcess(0)
        else if (userWantsToQuit()) {
            quitConnectedClient()
            exitProcess(0)
        }
    }

    private fun userWantsToQuit(): Boolean {
        val answer = WOptionPane.showConfirmDialog(
            this, "Are you sure you want to leave?",
            "Confirm Disconnect", JOptionPane.OK_CANCEL_OPTION
        )
        return answer == JOptionPane.OK_OPTION
    }

    /**
     * Sends "quit" and disconnects; any exception is swallowed so the exit that follows still
     * happens.
     */
    private fun quitConnectedClient() {
        try {
            clientInput!!.sendCommand("quit")
            Client.instance.disconnect()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Builder mode always counts as VIP level 5, whatever level the server sent.
     */
    fun getEffectiveVipLevel(): Int = if (isBuilderMode) 5 else vipLevel

    /**
     * Window size plus the starting divider fraction for each of the four persisted split panes.
     */
    private data class LayoutDefaults(
        val windowWidth: Int,
        val windowHeight: Int,
        val masterRatio: Double,
        val centerRatio: Double,
        val rightRatio: Double,
        val invRatio: Double
    )

    /**
     * Derives a default layout from a 480x416 map scaled by the display tier. The right column is
     * 0.8 of the map width and the inventory half of that; dividers and padding are added, and
     * both sides are capped at the screen. At tier HD (scale 1): 192 + 480 + 384 + 15 + 40 = 1111
     * wide and 516 high. The master ratio is then 192 / 1061 ≈ 0.181 and the centre ratio 480 /
     * 864 ≈ 0.556.
     */
    private fun computeInitialLayout(): LayoutDefaults {
        val tier = detectDisplayTier()
        val scale = tier.scale

        val mapWidth = 480 * scale
        val mapHeight = 416 * scale

        val rightWidth = (mapWidth * 0.8).toInt()
        val invWidth = rightWidth / 2

        val totalWidth = (invWidth + mapWidth + rightWidth + SPLIT_DIVIDER_SIZE * 3 + PADDING * 4)
            .coerceAtMost(screenSize.width)
        val totalHeight = (mapHeight + 100).coerceAtMost(screenSize.height)

        /**
         * Content width removes one PADDING plus four more from the window width; 1111 gives 1061.
         */
        val contentWidth = totalWidth - PADDING - PADDING * 4
        val masterRatio = invWidth.toDouble() / contentWidth.toDouble()
        val centerRatio = mapWidth.toDouble() / (mapWidth + rightWidth).toDouble()

        /**
         * The right split always starts at 0.2 and the inventory split at 0.5, whatever the tier.
         */
        return LayoutDefaults(totalWidth, totalHeight, masterRatio, centerRatio, 0.2, 0.5)
    }

    /**
     * With both a saved width and height, restores the saved size and split ratios; otherwise it
     * applies the computed defaults. An undecorated (full-screen) window keeps its size and
     * position, and only its dividers move. A ratio key that is missing or unparseable leaves that
     * divider where it is.
     */
    internal fun restoreLayout() {
        val savedW = Config.getIntProperty("window.width")
        val savedH = Config.getIntProperty("window.height")

        if (savedW > 0 && savedH > 0) {
            if (!isUndecorated) {
                size = Dimension(savedW.coerceAtMost(screenSize.width), savedH.coerceAtMost(screenSize.height))
                setLocationRelativeTo(null)
            }

            restoreRatio("layout.master.ratio", masterSplit)
            restoreRatio("layout.center.ratio", centerAndRightSplit)
            restoreRatio("layout.right.ratio", rightSplitPane)
            restoreRatio("layout.inv.ratio", invJSplitPane)
        } else {
            val defaults = computeInitialLayout()
            if (!isUndecorated) {
                size = Dimension(
                    defaults.windowWidth.coerceAtMost(screenSize.width),
                    defaults.windowHeight.coerceAtMost(screenSize.height)
                )
                setLocationRelativeTo(null)
            }
            applyRatio(defaults.masterRatio, masterSplit)
            applyRatio(defaults.centerRatio, centerAndRightSplit)
            applyRatio(defaults.rightRatio, rightSplitPane)
            applyRatio(defaults.invRatio, invJSplitPane)
        }
    }

    private fun restoreRatio(key: String, split: JSplitPane?) {
        if (split == null) return
        val ratio = Config.getProperty(key)?.toDoubleOrNull() ?: return
        applyRatio(ratio, split)
    }

    /**
     * Converts a fraction into a divider position along the split's axis, excluding the divider
     * itself. A 1005-pixel-wide split with a 5-pixel divider and a ratio of 0.25 gets position
     * 250. A split that has not been laid out (size 0) is left alone.
     */
    private fun applyRatio(ratio: Double, split: JSplitPane?) {
        if (split == null) return
        val total = if (split.orientation == JSplitPane.HORIZONTAL_SPLIT) {
            split.width - split.dividerSize
        } else {
            split.height - split.dividerSize
        }
        if (total > 0) {
            split.dividerLocation = (ratio * total).toInt()
        }
    }

    /**
     * The inverse of applyRatio: stores the divider position as a fraction of the usable length,
     * to four decimals. Position 250 of 1000 is stored as 0.2500.
     */
    private fun saveRatio(key: String, split: JSplitPane) {
        val total = if (split.orientation == JSplitPane.HORIZONTAL_SPLIT) {
            split.width - split.dividerSize
        } else {
            split.height - split.dividerSize
        }
        if (total > 0) {
            val ratio = split.dividerLocation.toDouble() / total.toDouble()
            Config.setUserProperty(key, "%.4f".format(ratio))
        }
    }

    /**
     * Window size is saved only when decorated, so going full screen does not overwrite the
     * windowed size. The four ratios are saved in every mode, and the settings are written on a
     * background thread.
     */
    private fun saveLayoutProportions() {
        if (!isUndecorated) {
            Config.setIntUserProperty("window.width", width)
            Config.setIntUserProperty("window.height", height)
        }
        masterSplit?.let { saveRatio("layout.master.ratio", it) }
        centerAndRightSplit?.let { saveRatio("layout.center.ratio", it) }
        rightSplitPane?.let { saveRatio("layout.right.ratio", it) }
        invJSplitPane?.let { saveRatio("layout.inv.ratio", it) }
        thread { Config.saveUserSettings() }
    }

    /**
     * Saves the layout after divider moves and window resizes. Events are coalesced: the first one
     * queues a single save on the event thread, and later events that arrive before it runs add
     * nothing. The chat divider is not in this list; showChatOutput saves it separately.
     */
    private fun installLayoutPersistence() {
        var saveScheduled = false
        fun scheduleLayoutSave() {
            if (saveScheduled) return
            saveScheduled = true
            SwingUtilities.invokeLater {
                saveScheduled = false
                saveLayoutProportions()
            }
        }
        listOfNotNull(masterSplit, centerAndRightSplit, rightSplitPane, invJSplitPane).forEach { split ->
            split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) { scheduleLayoutSave() }
        }
        // Resizes while undecorated are ignored, since that size is not saved anyway.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                if (!isUndecorated) {
                    scheduleLayoutSave()
                }
            }
        })
    }

    companion object {

        private const val INITIAL_WIDTH = 1366
        private const val INITIAL_HEIGHT = 768
        private const val DEFAULT_FPS = 60

        /**
         * Integer division: 1000 / 60 gives a 16 ms frame budget, about 62 frames per second at
         * most.
         */
        private const val FRAME_SLEEP = (1000L / DEFAULT_FPS)

        enum class DisplayTier(val scale: Int) {
            HD(1),   // below 1440 lines
            QHD(2),  // 1440 lines and up — 2× scale
            UHD(4)   // 2160 lines and up — 4× scale
        }

        /**
         * Chooses the tier from the screen height alone. 1440 lines gives QHD (scale 2) and 2160
         * gives UHD (scale 4); anything lower, such as 1080, gives HD.
         */
        fun detectDisplayTier(): DisplayTier {
            val h = screenSize.height
            return when {
                h >= 2160 -> DisplayTier.UHD
                h >= 1440 -> DisplayTier.QHD
                else -> DisplayTier.HD
            }
        }

        /**
         * Gold for text in the normal style and the classic text colour in the classic style, read
         * at each access.
         */
        val textColor: Color
            get() = if (ClientStyle.isClassic) ClientStyle.CLASSIC_TEXT else GOLD

        val screenSize: Dimension
            get() = Toolkit.getDefaultToolkit().screenSize

        /**
         * The small.viewport property forces true. Otherwise, a width under 1450 or a height of
         * 850 or less counts as small. For example, 1366x768 is small and 1920x1080 is not.
         */
        val isSmallScreen: Boolean
            get() {
                if (Config.isPropertySet("small.viewport")) {
                    return true
                }
                val (w, h) = screenSize.run { width to height }
                return w < 1450 || h <= 850
            }

        /**
         * Recolours the divider only when the split uses a BasicSplitPaneUI; any other UI is left
         * unchanged.
         */
        fun classicSplit(sp: JSplitPane) {
            val ui = sp.ui
            if (ui is BasicSplitPaneUI) {
                ui.divider.background = ClientStyle.CLASSIC_BG
            }
        }

        fun classicInsetBorder(): BevelBorder {
            return BevelBorder(
                BevelBorder.LOWERED,
                ClientStyle.CLASSIC_BEVEL_HIGHLIGHT,
                ClientStyle.CLASSIC_BEVEL_HIGHLIGHT2,
                ClientStyle.CLASSIC_BEVEL_SHADOW,
                ClientStyle.CLASSIC_BEVEL_SHADOW2
            )
        }

        /**
         * These three values are what the chat.option property stores and setChatOption switches
         * on.
         */
        const val CHAT_SPLIT = 0
        const val CHAT_MERGE = 1

        const val CHAT_POPUP = 2

        val GOLD = Color(0xFFF8DC)
        val ARTIFACT = Color(0xE67300)

        val menuFont = Font("Verdana", Font.PLAIN, 14)

        private const val SPLIT_CHAT_SIZE = 250

        const val PADDING = 10
        const val TOP_CONTROL_OPACITY = 105
        const val DEBUG_GLASS_PANE = false
        const val SPLIT_DIVIDER_SIZE = 5
        const val CONTINUOUS_LAYOUT = true

        private fun enableFocusLogging() {
            val log = Logger.getLogger("java.awt.focus.Component")
            log.level = Level.ALL
            val console = ConsoleHandler()
            console.level = Level.ALL
            log.addHandler(console)
        }

        /**
         * Runs once, when the companion object is first initialised; the log.focus property turns
         * on logging of every AWT focus event to the console.
         */
        init {
            if (Config.getBooleanProperty("log.focus")) {
                enableFocusLogging()
            }
        }

        /**
         * Creates one chat-mode radio item, unselected; the shared ButtonGroup keeps at most one
         * ticked, and the shared ChatListener handles all three.
         */
        private fun addChatOption(
            cl: ChatListener, chat: ButtonGroup,
            menu: JMenu, title: String, action: String, mnemonic: Char
        ): JRadioButtonMenuItem {
            val item = JRadioButtonMenuItem(title, false)
            item.font = menuFont
            item.foreground = GOLD
            item.actionCommand = action
            item.setMnemonic(mnemonic.code)
            item.addActionListener(cl)
            chat.add(item)
            menu.add(item)
            return item
        }
    }


    /**
     * Non-focusable menu bar. In the classic style it paints a solid classic background; otherwise
     * it paints normally and then tiles the background texture over its visible area.
     */
    private inner class MyMenuBar : JMenuBar() {
        init {
            isOpaque = true
            isFocusable = false
        }

        override fun paintComponent(g: Graphics) {
            if (ClientStyle.isClassic) {
                g.color = ClientStyle.CLASSIC_BG
                g.fillRect(0, 0, width, height)
            } else {
                super.paintComponent(g)
                ImageUtils.tileImage(backgroundImage, g, visibleRect)
            }
        }
    }

    /**
     * Maps "chat-split" and "chat-win" to their modes; any other command, including "chat-merge",
     * selects merge.
     */
    inner class ChatListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            val cmd = e.actionCommand
            val option = if (cmd == "chat-split") CHAT_SPLIT else if (cmd == "chat-win") CHAT_POPUP else CHAT_MERGE
            setChatOption(option)
            if (chatMenu != null) {
                chatMenu!!.isPopupMenuVisible = false
                chatMenu!!.isSelected = false
            }
        }
    }

    /**
     * Borderless, non-focusable icon button. It keeps its background colour but with alpha 105 of
     * 255, so it shows as partly see-through.
     */
    private inner class TopControlButton(image: String, tooltip: String) : WyvernUIButton(ImageIcon(ImageLoader.loadImage(image)!!)) {
        init {
            isOpaque = false
            isBorderPainted = false
            isFocusable = false
            toolTipText = tooltip
            background = Color(background.red, background.green, background.blue, TOP_CONTROL_OPACITY)
        }
    }

    /**
     * Holds the map area. Its border is chosen from the style at construction, and
     * refreshStyleDependentComponents replaces it when the style changes.
     */
    private inner class CenterPanel : JPanel() {
        init {
            isOpaque = false
            putClientProperty("name", "center (JPanel)")
            layout = BorderLayout()
            border = if (ClientStyle.isClassic) {
                BorderFactory.createCompoundBorder(EmptyBorder(0, 2, 0, 2), classicInsetBorder())
            } else {
                EmptyBorder(0, PADDING, 0, PADDING)
            }
        }
    }

    /** Bevelled edge strip drawn alongside toolbar regions in the classic style. */
    class ToolbarEdge : JComponent() {
        /**
         * Always 6 pixels tall, one per painted line, while its width can stretch as far as the
         * layout allows.
         */
        override fun getPreferredSize(): Dimension = Dimension(0, 6)
        override fun getMinimumSize(): Dimension = preferredSize
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, 6)

        /**
         * Draws three bevel lines, then three black lines with alpha falling from 40 to 20 to 10,
         * so the shadow fades downward.
         */
        override fun paintComponent(g: Graphics) {
            val w = width
            g.color = ClientStyle.CLASSIC_BEVEL_HIGHLIGHT
            g.drawLine(0, 0, w, 0)
            g.color = ClientStyle.CLASSIC_BEVEL_SHADOW2
            g.drawLine(0, 1, w, 1)
            g.color = ClientStyle.CLASSIC_BEVEL_SHADOW
            g.drawLine(0, 2, w, 2)
            g.color = Color(0, 0, 0, 40)
            g.drawLine(0, 3, w, 3)
            g.color = Color(0, 0, 0, 20)
            g.drawLine(0, 4, w, 4)
            g.color = Color(0, 0, 0, 10)
            g.drawLine(0, 5, w, 5)
        }
    }

    /**
     * Horizontal box row for the controls above the map, transparent so the map shows through.
     */
    private inner class TopControls : JPanel() {
        init {
            isOpaque = false
            putClientProperty("name", "above-map controls (JPanel)")
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }
    }
}
