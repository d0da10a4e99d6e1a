/*
 * Shows the game's leaderboards as a chain of three views: a popup of score lists, a popup of
 * ranked players for the chosen list, and a card for the chosen player. Each step fetches JSON
 * from the API service through apiCall, parses it with Gson into the nested data classes, and
 * builds the next view back on the Swing event thread. Score lists are kept in a companion-level
 * cache shared by every instance, so once it holds entries later popups skip that fetch; player
 * lists and details are fetched on each selection. Player images come from ImageCache, with a
 * placeholder shown until an asynchronous request fills the icon in.
 */
package wyvern.client

import com.google.gson.Gson
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.Image
import java.text.DecimalFormat
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kong.unirest.HttpResponse
import kong.unirest.JsonNode
import kong.unirest.Unirest
import kotlin.concurrent.thread
import wyvern.client.dialogs.API_SERVICE_URL
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.capitalized

/**
 * Displays a pop-up list of score lists. When the user chooses a list, displays a list of items with rank numbers,
 * player names, and thumbnails. After choosing one, shows a card with a large player image, along with a few details
 * like name, level, etc.
 */
class ScoreLists(val gameWin: GameWindow) {

    init {
        // Construction returns at once; the popup runs later on the Swing event thread, and each
        // fetch off it (see apiCall).
        SwingUtilities.invokeLater { showLeaderboards() }
    }

    /**
     * Both the cache read here and the write below happen on the event thread, since this runs
     * from invokeLater and apiCall hands replies back through invokeLater. An empty reply leaves
     * the cache empty, so the next popup fetches again.
     */
    private fun showLeaderboards() {
        if (cachedScoreLists.isNotEmpty()) {
            displayBoards(cachedScoreLists)
            return
        }
        apiCall("$API_SERVICE_URL/scoreLists") { resp ->
            val boards = resp.body.array.map { Gson().fromJson(it.toString(), ScoreList::class.java) }
            cachedScoreLists.addAll(boards)
            displayBoards(boards)
        }
    }

    private fun displayBoards(boards: List<ScoreList>) {
        val list = ImageList(10).also { list ->
            list.noClip = true
            // Each item's value is its position, so selectedIndex maps straight back into boards
            // as long as the list keeps this order.
            boards.forEachIndexed { n, board -> list.add(board.label, n) }
        }
        val popup = PopupList(gameWin, "Wyvern Leaderboards", list)
        // Acting only when the selection stops adjusting gives one fetch per choice rather than
        // one per intermediate selection change.
        list.addListSelectionListener {
            if (!it.valueIsAdjusting) {
                popup.isVisible = false
                scoreListSelected(boards[list.selectedIndex])
            }
        }
    }

    private fun scoreListSelected(scoreList: ScoreList) {
        // The order of the returned array becomes the rank order shown in the next list.
        apiCall("$API_SERVICE_URL/listScoreList?name=${scoreList.name}") { resp ->
            val players = resp.body.array.map {
                Gson().fromJson(it.toString(), TopPlayerSummary::class.java)
            }
            displayScoreList(scoreList, players)
        }
    }

    private fun displayScoreList(scoreList: ScoreList, players: List<TopPlayerSummary>) {
        val list = ImageList(10).also { list ->
            list.noClip = true
            players.forEachIndexed { idx, player ->
                val bean = list.add("${idx + 1}. ${player.name.capitalized()}", idx)
                val image = ImageCache.getImageForPath(player.image)
                // An uncached image shows the question-mark placeholder first; the request
                // callback swaps in the real image on the event thread, and a null result leaves
                // the placeholder.
                if (image != null) bean.icon = ImageIcon(image)
                else {
                    bean.icon = ImageIcon(ImageCache.qmark)
                    ImageCache.requestImage(player.image) {
                        if (it != null)
                            SwingUtilities.invokeLater { bean.icon = ImageIcon(it) }
                    }
                }
            }
        }
        val popup = PopupList(gameWin, scoreList.label, list)
        list.selectionModel.addListSelectionListener {
            Client.print("${list.model.size} on selection")
            if (!it.valueIsAdjusting) {
                popup.isVisible = false
                // The same index selects the player summary and becomes the "Player #" number on
                // the card.
                val playerIdx = list.selectedIndex
                playerSelected(playerIdx, scoreList.label, players[playerIdx])
            }
        }
    }

    private fun playerSelected(playerIdx: Int, scoreListName: String, summary: TopPlayerSummary) {
        // The rank index and list label are passed through unchanged so the card can show them;
        // only the details come from this reply.
        apiCall("$API_SERVICE_URL/showTopPlayer?name=${summary.name}") { resp ->
            val details = Gson().fromJson(resp.body.`object`.toString(), TopPlayerDetails::class.java)
            displayPlayerDetails(playerIdx, scoreListName, details)
        }
    }

    private fun displayPlayerDetails(playerIdx: Int, scoreListName: String, details: TopPlayerDetails) {
        // The dialog is filled, given rounded corners and a fixed 380 by 550 size, centered on the
        // game window, then shown; dispose-on-close frees it when closed.
        val dialog = EscapeDialog(gameWin, details.name.capitalized(), false)
        dialog.isUndecorated = true
        val panel = SwingUtils.ImageContentPane()
        dialog.contentPane = panel
        // A vertical BoxLayout stacks the sections top to bottom in the order
        // populatePlayerDetails adds them.
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = BorderFactory.createEmptyBorder(30, 10, 30, 10)
        panel.alignmentX = Component.CENTER_ALIGNMENT
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        SwingUtils.addCloseableTitle(panel, details.name)
        populatePlayerDetails(playerIdx, scoreListName, details, panel)
        SwingUtils.roundCorners(dialog)
        dialog.setSize(380, 550)
        dialog.setLocationRelativeTo(gameWin)
        dialog.isVisible = true
    }

    /**
     * The vertical glue placed between sections shares any spare height among those gaps instead
     * of leaving it all at the bottom.
     */
    private fun populatePlayerDetails(
            playerIdx: Int, scoreListName: String,
            details: TopPlayerDetails, panel: JPanel) {
        // Score list name
        panel.add(centerLabel(7, "$scoreListName — Player #${playerIdx + 1}"))

        // Large mugshot image
        addPlayerImage(panel, details)

        // Name
        panel.add(Box.createVerticalGlue())
        // Reads as "<Name> the <guild>", using the guild from the details reply.
        panel.add(centerLabel(5, "${details.name.capitalized()} the ${details.guild}"))

        // Level
        panel.add(Box.createVerticalGlue())
        panel.add(centerLabel(2, "Level ${details.level}"))

        // XP, Gold, Qp, Age, Birthday
        panel.add(Box.createVerticalGlue())
        addPlayerStats(panel, details)

        // Description
        panel.add(Box.createVerticalGlue())
        addPlayerDescription(panel, details)

        panel.add(Box.createVerticalGlue())
    }

    private fun addPlayerImage(panel: JPanel, details: TopPlayerDetails) {
        val label = JLabel()
        label.isOpaque = false
        label.alignmentX = Component.CENTER_ALIGNMENT
        label.horizontalAlignment = JLabel.CENTER

        // Fetch the mugshot image if it isn't cached yet
        val cached = ImageCache.getImageForPath(details.image)
        // Only an uncached image triggers a request; its callback replaces the icon with the
        // doubled image once loaded, and a null result keeps the fallback.
        if (cached == null) {
            ImageCache.requestImage(details.image) {
                if (it != null) SwingUtilities.invokeLater { label.icon = createBigIcon(it) }
            }
        }

        // Put in current image first, or baby wyvern if there isn't one
        val bigImage = cached ?: babyWyvern
        // Until the request completes the label shows the cached image, or babyWyvern when there
        // is none, passed through the same scaling.
        label.icon = createBigIcon(bigImage)
        label.horizontalAlignment = JLabel.CENTER
        label.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        panel.add(label)
    }

    private fun addPlayerStats(panel: JPanel, details: TopPlayerDetails) {
        val statsGrid = JPanel().also { grid ->
            grid.isOpaque = false
            // Five rows by two columns fit the five caption and value pairs below, added row by
            // row with 10-pixel gaps.
            grid.layout = GridLayout(5, 2, 10, 10)
            val addSize = 2
            grid.add(leftLabel(addSize, "XP:"))
            val xp = details.xp.toDouble()
            grid.add(rightLabel(addSize, xp.formatNumber()))
            grid.add(leftLabel(addSize, "Gold:"))
            grid.add(rightLabel(addSize, details.gold.toDouble().formatNumber()))
            grid.add(leftLabel(addSize, "Quest Points:"))
            grid.add(rightLabel(addSize, details.qp.toString()))
            grid.add(leftLabel(addSize, "Age:"))
            grid.add(rightLabel(addSize, details.age))
            grid.add(leftLabel(addSize, "Created:"))
            grid.add(rightLabel(addSize, details.bday))
        }
        // The grid sits inside a plain JPanel, whose default FlowLayout keeps it at its preferred
        // size and centered inside the vertical stack.
        val wrapper = JPanel().also { outer ->
            outer.isOpaque = false
            outer.add(statsGrid)
        }
        panel.add(wrapper)
    }

    /**
     * Groups thousands with no decimals, so 1234567.0 becomes "1,234,567".
     */
    private fun Double.formatNumber(): String = DecimalFormat("#,###").format(this)

    private fun addPlayerDescription(panel: JPanel, details: TopPlayerDetails) {
        // A null description shows a fixed fallback line instead.
        val desc = details.desc ?: "No description set"
        val label = centerLabel(1, desc)
        label.font = Font(label.font.name, Font.ITALIC, label.font.size)
        panel.add(label)
    }

    /**
     * The label is wrapped in a FlowLayout panel, and that panel is what gets returned and added;
     * addSize is added to the default font size in points.
     */
    private fun centerLabel(addSize: Int, text: String): JComponent {
        val label = JLabel(text)
        label.isOpaque = false
        label.font = Font(label.font.name, Font.BOLD, label.font.size + addSize)
        label.foreground = GameWindow.textColor
        label.horizontalAlignment = JLabel.CENTER
        label.alignmentX = Component.CENTER_ALIGNMENT
        val panel = JPanel(FlowLayout()).also { flow ->
            flow.isOpaque = false
            flow.add(label)
        }
        return panel
    }

    /**
     * Values are drawn white, while captions use the game's text color.
     */
    private fun rightLabel(addSize: Int, text: String): JLabel {
        val label = JLabel(text)
        label.isOpaque = false
        label.font = Font(label.font.name, Font.BOLD, label.font.size + addSize)
        label.foreground = Color.WHITE
        return label
    }

    private fun leftLabel(addSize: Int, text: String): JLabel {
        val label = JLabel(text)
        label.isOpaque = false
        label.font = Font(label.font.name, Font.BOLD, label.font.size + addSize)
        label.foreground = GameWindow.textColor
        // Right alignment pushes each caption against its value in the next grid column.
        label.horizontalAlignment = JLabel.RIGHT
        label.alignmentX = Component.RIGHT_ALIGNMENT
        return label
    }

    private fun createBigIcon(image: Image): ImageIcon {
        // Passes a scale factor of 2 to ImageCache.getScaledImage for the large card image.
        return ImageIcon(ImageCache.getScaledImage(image, 2f))
    }

    /**
     * The call runs off the Swing event thread and a JSON reply is handed to [show] back on it; a
     * failed call or an error reply is reported to the player instead.
     */
    private fun apiCall(url: String, show: (HttpResponse<JsonNode>) -> Unit) = thread {
        // Any exception from the request is turned into null, so network failures reach the same
        // warning as error replies.
        val resp = try {
            Unirest.get(url)
                    .header("Content-Type", CONTENT_TYPE)
                    .header("Accept", ACCEPT_HEADER)
                    .asJson()
        } catch (x: Exception) {
            null
        }
        // A reply counts only when its status is in the 2xx range and it has a body; the warning
        // is issued from the worker thread, not the event thread.
        if (resp != null && resp.isSuccess && resp.body != null) SwingUtilities.invokeLater { show(resp) }
        else gameWin.messageWarning("Unable to load the leaderboards. Try again later.")
    }

    /**
     * Gson fills these by matching JSON keys to property names, so renaming a property changes
     * which key it reads.
     */
    data class ScoreList(val name: String, val label: String, val image: String)
    data class TopPlayerSummary(val name: String, val image: String, val level: Int, val race: String, val sex: String)
    data class TopPlayerDetails(val name: String, val image: String, val xp: Long, val level: Int, val qp: Int,
                                val gold: Long, val race: String, val sex: String, val guild: String, val desc: String?,
                                val age: String, val bday: String)

    companion object {
        /**
         * Lives for the whole process and is shared by all instances; nothing here clears it.
         */
        private val cachedScoreLists = mutableListOf<ScoreList>()
        /**
         * The !! makes companion initialization fail if the image loader returns null.
         */
        val babyWyvern = ImageLoader.loadImage("wyvern_small.png")!!

        /**
         * These header values are sent on every GET that apiCall makes.
         */
        private const val CONTENT_TYPE = "application/x-www-form-urlencoded"
        private const val ACCEPT_HEADER = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
    }

}
