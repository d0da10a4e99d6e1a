/*
 * Provides an undecorated search dialog that looks up builder items on the image file service and
 * lists the hits with their icons. Edits to the text field and moves of the strictness slider
 * restart a one-shot timer, and only when it fires is the trimmed text sent. The request runs on a
 * background thread, and the parsed hits come back to the Swing thread to fill the list. Results
 * are stored in a cache shared by all instances, keyed by the request parameters, so repeating a
 * query skips the network. Selecting a row sends that item's fields to the builder's preview.
 */
package wyvern.client.builder

import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.ListSelectionEvent
import kong.unirest.HttpResponse
import kong.unirest.JsonNode
import kong.unirest.Unirest
import kong.unirest.json.JSONArray
import kong.unirest.json.JSONObject
import kotlin.concurrent.thread
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.addChangeListener

/**
 * The init block at the end of the class assigns the fields, builds the UI and then shows the
 * dialog, so the dialog appears as soon as it is constructed.
 */
class BuilderSearch(val builder: BuilderDialog) : EscapeDialog(builder.gameWindow) {

    private val searchField: JTextField
    private val resultsList: ResultsList
    private val strictness: JSlider
    private var timer: Timer? = null

    /**
     * The focus request is queued with invokeLater so that it runs after the window has been
     * shown.
     */
    private fun showDialog() {
        pack()
        setLocationRelativeTo(builder.gameWindow)
        SwingUtilities.invokeLater { searchField.requestFocusInWindow() }
        isVisible = true
    }

    private fun addUI(root: JPanel) {
        root.add(SwingUtils.Flow(searchField))
        addResultsList(root)
        addStrictness(root)
    }

    private fun addResultsList(root: JPanel) {
        val scrollPane = JScrollPane(resultsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
        scrollPane.isOpaque = false
        scrollPane.viewport.isOpaque = false
        // The width is the dialog's preferred width at the moment this is called, and the height
        // is fixed at 500 pixels.
        scrollPane.preferredSize = Dimension(super.getPreferredSize().width, 500)
        root.add(scrollPane)
    }

    private fun addStrictness(root: JPanel) {
        val box = SwingUtils.XBox()
        box.border = BorderFactory.createEmptyBorder(5, 0, 5, 0)
        box.add(Box.createHorizontalGlue())
        box.add(SwingUtils.makeLabel("Fuzzy"))
        box.add(strictness)
        box.add(SwingUtils.makeLabel("Strict"))
        box.add(Box.createHorizontalGlue())
        root.add(box)
    }

    /**
     * Runs when the debounce timer fires. Blank or whitespace-only text clears the list and sends
     * no request.
     */
    private fun updateResults() {
        val text = searchField.text.trim()
        if (text.isEmpty()) {
            clearResultsList()
            return
        }
        search(text)
    }

    private fun clearResultsList() {
        resultsList.listModel.clear()
    }

    /**
     * The cache key is the parameter map's string form, and searchAsync passes the same form to
     * processResults. For example, "axe" with the slider at 2 gives the key {query=*axe*}, and at
     * 1 it gives {match=axe, fuzzy=true}. Changing strictness therefore gives a different key, not
     * a stale hit. The cache is checked on the Swing thread before any thread is started.
     */
    private fun search(query: String) {
        if (USE_CACHE) {
            val cached = resultsCache[queryParams(query).toString()]
            if (cached != null) {
                displayResults(cached)
                return
            }
        }
        thread {
            searchAsync(query)
        }
    }

    /**
     * Runs on the worker thread. The response is handed back to the Swing thread before it touches
     * the list.
     */
    private fun searchAsync(query: String) {
        val params = queryParams(query)
        Unirest.get("${ImageCache.FILE_SERVICE_URL}/search")
            .header("Accept", "application/json")
            .queryString(params as Map<String, Any>)
            .asJson()
            .ifSuccess {
                SwingUtilities.invokeLater{ processResults(params.toString(), it) }
            }
            .ifFailure { handleError() }
    }

    // The slider position picks how strictly the service matches the query
    private fun queryParams(query: String): MutableMap<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        // The request builder encodes the values, so the query goes in as typed.
        // Slider 1 = fuzzy match, 2 = wildcard query (for example "axe" becomes "*axe*"), 3 =
        // plain match, 4 = exact match. The else branch covers any value outside 1..4.
        when (strictness.value) {
            1 -> { params["match"] = query; params["fuzzy"] = "true" }
            2 -> params["query"] = "*$query*"
            4 -> { params["match"] = query; params["exact"] = "true" }
            3 -> params["match"] = query
            else -> params["match"] = query
        }
        return params
    }

    /**
     * A zero count clears the list. A missing "hits" array is reported as malformed. So is any
     * exception while reading, such as a missing or non-integer "count".
     */
    private fun processResults(query: String, response: HttpResponse<JsonNode>) {
        val responseJson = response.body.`object`
        if (timedOut(responseJson)) return
        try {
            val count = responseJson.getInt("count")
            if (count == 0) {
                clearResultsList()
                return
            }
            if (!responseJson.has("hits")) {
                malformed(responseJson)
                return
            }
            convertAndDisplayResults(query, responseJson.getJSONArray("hits"))
        } catch (x: Exception) {
            malformed(responseJson)
        }
    }

    /**
     * Entries that are not objects, or that toResult rejects, are skipped. The list is cached even
     * if every entry was skipped.
     */
    private fun convertAndDisplayResults(query: String, hits: JSONArray) {
        val results: MutableList<SearchResult> = ArrayList()
        for (entry in hits) {
            val entryJson = entry as? JSONObject ?: continue
            val parsed = toResult(entryJson) ?: continue
            results.add(parsed)
        }
        resultsCache[query] = results
        displayResults(results)
    }

    /**
     * The list is emptied first, so results from a new query replace the old ones rather than
     * append. Scrolling to index 0 returns the view to the top.
     */
    private fun displayResults(results: List<SearchResult>) {
        clearResultsList()
        for ((index, result) in results.withIndex()) {
            addResult(index, result)
        }
        resultsList.ensureIndexIsVisible(0)
    }

    /**
     * If the icon is not cached yet, the row is added without it. When the image arrives, it is
     * set on that same item and the list is refreshed to repaint the row.
     */
    private fun addResult(index: Int, result: SearchResult) {
        val image = ImageCache.getImageForPath(result.image)
        val resultItem = ResultListItem(result, image, textFor(result))
        resultsList.listModel.add(index, resultItem)
        if (image == null) ImageCache.requestImage(result.image) { img: Image? ->
            if (img != null) {
                SwingUtilities.invokeLater {
                    resultItem.image = img
                    resultsList.updateUI()
                }
            }
        }
    }

    /**
     * The list text falls back from id to short to path, taking the first that is not blank.
     */
    private fun textFor(result: SearchResult): String {
        if (result.id.isNotBlank()) return result.id
        if (result.short.isNotBlank()) return result.short
        return result.path
    }

    /**
     * Missing fields take defaults: score 0.0, empty strings, and price 1.
     */
    private fun toResult(json: JSONObject): SearchResult? {
        return try {
            SearchResult(json.optDouble("score", 0.0),
                json.optString("path", ""),
                json.optString("builder-dir", ""),
                json.optString("image", ""),
                json.optString("short", ""),
                json.optString("id", ""),
                json.optString("desc", ""),
                json.optInt("price", 1))
        } catch (x: Exception) {
            malformed(json)
            null
        }
    }

    private fun timedOut(json: JSONObject): Boolean {
        // This counts as a timeout only when "timed_out" is present and true.
        val timedOut = json.has("timed_out") && json.getBoolean("timed_out")
        if (timedOut) messageWarning("Search request timed out")
        return timedOut
    }

    private fun handleError() {
        messageWarning("Error contacting Search service")
    }

    private fun malformed(json: JSONObject) {
        messageWarning("Malformed response:\n$json")
    }

    private fun sliderChanged() {
        resetTimer()
    }

    /**
     * Each call discards the pending timer and starts a new one that fires once. Only an edit
     * followed by TIMER_DELAY milliseconds of quiet triggers a search. For example, typing "axe"
     * quickly produces one request, not three.
     */
    private fun resetTimer() {
        try {
            timer?.stop()
        } catch (ignored: Exception) { }
        timer = Timer(TIMER_DELAY) { updateResults() }
        timer!!.initialDelay = TIMER_DELAY
        timer!!.isRepeats = false
        timer!!.start()
    }

    private fun messageWarning(msg: String) {
        builder.gameWindow.messageWarning(msg)
    }

    /**
     * The list draws its rows from listModel, which is installed as its model. The search code
     * adds and clears rows through listModel.
     */
    class ResultsList : JList<ResultListItem>() {
        val listModel = DefaultListModel<ResultListItem>()

        init {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            // The list font is the default font enlarged by 3 points.
            font = Font(font.fontName, font.style, font.size + 3)
            cellRenderer = ResultsListCellRenderer()
            visibleRowCount = 10
            model = listModel
            isOpaque = false
        }
    }

    data class ResultListItem(
            val result: SearchResult,
            var image: Image?,
            val text: String
    )

    /**
     * The label is made transparent so the dialog's image background shows through. Selected rows
     * are bold and drawn in the artifact colour. The tooltip shows the item description.
     */
    class ResultsListCellRenderer : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>?, value: Any, index: Int,
                                                  isSelected: Boolean, cellHasFocus: Boolean): Component {
            val label = super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus) as JLabel
            label.isOpaque = false
            val item = value as ResultListItem
            if (item.image != null) label.icon = ImageIcon(item.image)
            label.text = item.result.short
            label.foreground = if (isSelected) GameWindow.ARTIFACT else GameWindow.textColor
            // Font.PLAIN is 0, so the style is bold exactly when the row is selected.
            label.font = Font(font.name, Font.PLAIN or if (isSelected) Font.BOLD else 0, font.size)
            label.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
            label.toolTipText = item.result.desc
            return label
        }
    }

    data class SearchResult(
            val score: Double,
            val path: String,
            val folder: String,
            val image: String,
            val short: String,
            val id: String,
            val desc: String,
            val price: Int
    )

    /**
     * Events sent while the selection is still changing are ignored. When the list is cleared,
     * selectedIndex is -1 and the lookup throws, which the catch absorbs. The field names are
     * mapped to the keys the preview reads, with short becoming "name" and price becoming "cost".
     */
    private fun resultSelected(e: ListSelectionEvent) {
        if (e.valueIsAdjusting) return
        try {
            val selected = resultsList.listModel[resultsList.selectedIndex].result
            val json = JSONObject()
            json.put("path", selected.path)
            json.put("folder", selected.folder)
            json.put("image", selected.image)
            json.put("name", selected.short)
            json.put("cost", selected.price)
            builder.preview.setItem(json)
        } catch (ignored: Exception) { }
    }

    companion object {
        /**
         * This is the debounce delay in milliseconds used by resetTimer.
         */
        const val TIMER_DELAY = 500
        const val USE_CACHE = true
        /**
         * This map lives in the companion object, so every dialog shares it. The code here only
         * adds entries and never removes any.
         */
        private val resultsCache: MutableMap<String, List<SearchResult>> = LinkedHashMap()
    }

    init {
        isUndecorated = true
        val root = SwingUtils.ImageContentPane()
        contentPane = root
        root.layout = BoxLayout(root, BoxLayout.Y_AXIS)
        searchField = JTextField(30)
        searchField.isOpaque = false
        // Each change to the text restarts the debounce timer rather than searching at once.
        searchField.addChangeListener { resetTimer() }
        searchField.font = Font(searchField.font.fontName, searchField.font.style, searchField.font.size + 3)
        searchField.foreground = GameWindow.textColor
        resultsList = ResultsList()
        resultsList.selectionModel.addListSelectionListener(::resultSelected)
        // The slider runs from 1 to 4 and starts at 3, plain match. It is not focusable, so the
        // text field keeps focus for typing.
        strictness = JSlider(1, 4, 3)
        strictness.isFocusable = false
        strictness.isOpaque = false
        strictness.addChangeListener { sliderChanged() }
        root.add(SwingUtils.makeCloseableTitleBar("Builder Search"))
        // All fields must be assigned before this point, because addUI and showDialog use them.
        addUI(root)
        showDialog()
    }
}
