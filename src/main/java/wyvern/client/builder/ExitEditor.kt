package wyvern.client.builder

import java.awt.Color
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.Prompter
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.PubSubMessage
import wyvern.client.util.SimplePubSub
import wyvern.client.util.Subscriber
import wyvern.client.util.SwingUtils.ImageContentPane
import wyvern.client.util.SwingUtils.XBox
import wyvern.client.util.SwingUtils.addTitle
import wyvern.client.util.SwingUtils.makeLabel
import wyvern.client.util.SwingUtils.roundCorners
import wyvern.client.util.WyvernUIButton
import wyvern.rpc.client.BuilderArch
import wyvern.rpc.client.BuilderExit
import wyvern.rpc.client.BuilderLocation
import wyvern.rpc.client.ExitList

/**
 * New window for editing or creating exits in builder mode.
 *
 */
class ExitEditor(val gameWindow: GameWindow) : EscapeDialog(gameWindow, false),
    Subscriber {
    /** label next to the image */
    private val srcPreview = JLabel().apply { isOpaque = false }

    /** name of the entity we started on (display text) */
    private val srcNameLabel = makeLabel("")

    /** destination name */
    private val destLabel = makeLabel("")

    /** label that shows image of destination tile */
    private val destPreview = JLabel().apply { isOpaque = false }

    /** exit we got in server command, could be null */
    private var srcExit: BuilderExit? = null

    /** set to whatever user chose in popup list */
    private var destExit: BuilderExit? = null

    /** OK button, enabled only when a new destination is chosen */
    private val okButton = WyvernUIButton("OK").apply {
        // Stays disabled until changeDestLabel sees a destination that differs from the current
        // one.
        isEnabled = false
        addActionListener { maybeSetExit() }
    }

    /** font used for destination label */
    private val labelFont = makeLabel("").font

    /** used on the destination label */
    private val labelFontItalic = Font(labelFont.name, Font.ITALIC, labelFont.size)


    companion object {
        private const val PUBSUB_SUBJECT = "list.teleporters"
        private const val SPACING = 10
    }

    init {
        isUndecorated = true
        val root = ImageContentPane().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING)
        }
        contentPane = root

        initUI(root)

        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                unsubscribe()
                super.windowClosing(e)
            }
        })

        // Enter presses OK, but only while changeDestLabel has it enabled.
        rootPane.defaultButton = okButton
    }

    fun editExit(exit: BuilderExit) {
        srcExit = exit
        // Arch, image and name are optional; any that are unset leave the label showing its
        // previous content.
        if (exit.isSetArch) {
            if (exit.arch.isSetImage) {
                // The icon is set asynchronously; a null image leaves whatever icon was there.
                ImageCache.requestImage(exit.arch.image.path) { image ->
                    if (image != null) {
                        srcPreview.icon = ImageIcon(image)
                    }
                }
            }
            if (exit.arch.isSetName) {
                srcNameLabel.text = exit.arch.name
            }
        }

        setDestInUI(exit.dest, exit.destArch, exit.dest?.mapPath)

        // Subscribe before showing, so a teleporter list requested with "Choose Destination..."
        // reaches message() while the dialog is open.
        subscribe()
        showDialog()
    }

    /** calls changeDestLabel, with some convenience/error-handling stuff */
    private fun setDestInUI(dest: BuilderLocation? = null,
                            arch: BuilderArch? = null,
                            mapName: String? = null) {
        // Is there a destination?
        if (dest != null) {
            changeDestLabel(mapName, dest)
        } else {
            // leave it blank if there isn't one
            destLabel.text = ""
            // Clearing destExit here means OK sends nothing when there is no destination.
            destPreview.icon = null
            destExit = null
        }

        if (arch != null) {
            // Loaded separately from the label; a missing image keeps the previous preview.
            ImageCache.requestImage(arch.image.path) { image ->
                if (image != null) {
                    destPreview.icon = ImageIcon(image)
                }
            }
        } else {
            // No arch means no preview, even when a location is shown.
            destPreview.icon = null
        }
    }

    /**
     * Setup display code for everything.
     *
     * + Title
     * + Source and destination image/name
     * + button to choose destination.
     * + [ OK [Cancel]]
     *
     * @param pane JPanel to add stuff to
     */
    private fun initUI(pane: JPanel) {
        addTitle(pane, "Set Teleporter Destination")

        pane.add(Box.createVerticalStrut(8))

        addPreview(pane)
        addNameDisplay(pane)
        addDestDisplay(pane)
        addChangeDest(pane)

        addOKCancelButtons(pane, okButton)
    }

    private fun addPreview(pane: JPanel) {
        srcPreview.alignmentX = 0.5f
        pane.add(srcPreview)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addNameDisplay(pane: JPanel) {
        srcNameLabel.alignmentX = 0.5f
        pane.add(srcNameLabel)
        pane.add(Box.createVerticalStrut(SPACING))
    }

    private fun addDestDisplay(pane: JPanel) {
        val fromToPane = XBox().apply {
            add(makeLabel("Goes to:"))
            strut(SPACING)
            add(destLabel)
        }
        pane.add(fromToPane)

        pane.add(Box.createVerticalStrut(SPACING))
    }

    /** add preview and 'change destination' button */
    private fun addChangeDest(pane: JPanel) {
        val bpane = XBox().apply { glue() }
        bpane.add(destPreview)
        bpane.glue()

        val changeDest = WyvernUIButton("Choose Destination...").apply {
            addActionListener {
                // The list to pick from arrives later through message(), which only receives while
                // subscribed.
                gameWindow.clientCommand("#builder destinationMaps")
            }
        }
        bpane.add(changeDest)
        bpane.glue()

        pane.add(bpane)

        pane.add(Box.createVerticalStrut(30))
    }

    /**
     * called by setDestInUI
     *
     * Updates the destination label from whatever is passed. If it matches
     * the current destination of the source exit, the label is shown in the
     * normal font and the OK button is disabled. Otherwise the label is
     * marked as new in green italics and the OK button is enabled.
     *
     * @param mapName User-visible name of the map
     * @param dest BuilderLocation to use for destination
     */
    private fun changeDestLabel(mapName: String?, dest: BuilderLocation) {
        val currentDest = srcExit?.dest
        // Only a matching map path and both coordinates count as unchanged; with no current
        // destination every choice is new. From editExit this compares the exit's own destination
        // with itself, so OK starts disabled.
        val sameDest = currentDest != null &&
            mapName == currentDest.mapPath &&
            currentDest.mapX == dest.mapX &&
            currentDest.mapY == dest.mapY
        // Two-space gap before the coordinates, e.g. "town   (5, 7)".
        val newMapLoc = "$mapName   (${dest.mapX}, ${dest.mapY})"
        if (sameDest) {
            destLabel.run {
                text = newMapLoc
                font = labelFont
                foreground = GameWindow.textColor
            }
            okButton.isEnabled = false
        } else {
            destLabel.run {
                text = "$newMapLoc (new)"
                font = labelFontItalic
                foreground = Color.GREEN
            }
            okButton.isEnabled = true
        }
    }

    /**
     * Callback for pubsub, receives teleporter list from server and prompts
     * user to choose an exit.
     *
     * @param list teleporter exits sent by the server
     */
    private fun listTeleporters(list: ExitList) {
        val prompter = Prompter(gameWindow)
        prompter.showTileMenu(list.title, list.exits.map { e ->
            Prompter.TileEntry(e.arch.name, e.arch.image.tile)
        }, { index ->
            // remember the chosen teleporter and show it as the destination
            val chosen = list.exits[index]
            // Set before setDestInUI, whose non-null branch leaves destExit alone, so maybeSetExit
            // sends this choice.
            destExit = chosen
            // The chosen teleporter's own location (src), not its destination, becomes this exit's
            // target.
            setDestInUI(chosen.src, chosen.arch, chosen.src.mapPath)
        })
    }

    /**
     * Sends the setExit command if a new destination was chosen,
     * otherwise tells the user nothing changed.
     *
     * Closes the window when OK pressed.
     */
    private fun maybeSetExit() {
        if (destExit != null) {
            // Relies on editExit having set srcExit; the !! throws if the dialog was never opened
            // through it.
            val srcExit = srcExit!!
            val src = srcExit.src
            val destExit = destExit!!
            val dest = destExit.src
            // Space-separated source then destination, e.g. "#builder setExit mapA 3 4 mapB 10
            // 12"; a map path containing a space would split into extra arguments.
            val cmd = "#builder setExit " +
                src.mapPath + " " + src.mapX + " " +
                src.mapY + " " +
                dest.mapPath + " " +
                dest.mapX + " " +
                dest.mapY
            gameWindow.clientCommand(cmd)
        } else {
            gameWindow.toast("No change was made")
        }
        closeDialog()
    }

    /** shared code for showing dialog */
    private fun showDialog() {
        roundCorners(this)
        setSize(400, 300)
        setLocationRelativeTo(gameWindow)
        isVisible = true
    }

    /** subscribe to pubsub for this instance */
    private fun subscribe() {
        SimplePubSub.subscribe(this, PUBSUB_SUBJECT)
    }

    /** unsubscribe from pubsub before we go away */
    private fun unsubscribe() {
        SimplePubSub.unsubscribe(this, PUBSUB_SUBJECT)
    }

    // PUB SUB METHOD OVERRIDES
    // ------------------------------------------------------------------------

    override fun message(message: PubSubMessage) {
        // Assumes every message on PUBSUB_SUBJECT carries an ExitList; any other body throws
        // ClassCastException.
        listTeleporters(message.body as ExitList)
    }

    // requirement to manage pubsub message subscription
    override fun closeDialog() {
        // Both this and the windowClosing listener unsubscribe, so closing may unsubscribe twice.
        unsubscribe()
        super.closeDialog()
    }
}
