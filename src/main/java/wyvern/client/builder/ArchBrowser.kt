/*
 * Shows a clickable grid of archetype folders and items, built from JSON listings fetched from the
 * image file service, with back and forward history. requestDir makes the path end in a slash. It
 * then either reuses a listing from the shared cache or fetches one on a background thread. Either
 * way, showDirectory runs on the Swing thread: it records history, updates the breadcrumbs and
 * rebuilds one Item per entry. Clicking a folder Item loads that folder, while clicking any other
 * Item hands its JSON, tagged with its containing folder, to the builder's preview.
 */
package wyvern.client.builder

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import kong.unirest.Unirest
import kong.unirest.json.JSONArray
import kong.unirest.json.JSONObject

import kotlin.concurrent.thread

import org.apache.commons.lang3.StringUtils

import wyvern.client.Config
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.ImageLoader

class ArchBrowser(val builder: BuilderDialog): JPanel() {
    /**
     * The folder now shown; updateHistory compares it against the stack tops, and back and forward
     * push it onto the opposite stack.
     */
    private var currentPath = ROOT_PATH
    /**
     * Folders to return to; the last element is the top of the stack.
     */
    private val backStack = ArrayList<String>()
    /**
     * Folders left by back steps; forward pops the last element.
     */
    private val forwardStack = ArrayList<String>()
    /**
     * False until the first listing has been shown, so the opening folder does not push itself
     * onto the back stack.
     */
    private val haveHistory = AtomicBoolean(false)
    private var busy = false

    init {
        isOpaque = false
        preferredSize = Dimension(400, 500)

        // Starts loading the root listing as soon as the panel is built.
        requestDir(ROOT_PATH)
    }

    fun requestDir(dir: String, updateHistory: Boolean = true) {
        // Cache keys always end in a slash, so "arch/items" and "arch/items/" share one entry.
        val path = StringUtils.appendIfMissing(dir, "/")
        val json = cachedModels[path]
        if (json != null) {
            showDirectory(path, json, updateHistory)
        } else {
            requestDirListing(path)
        }
    }

    /**
     * Must run on the Swing thread because it replaces every child component. A null array is
     * cached and shown as an empty folder, so a later requestDir for that path does not fetch it
     * again.
     */
    private fun showDirectory(path: String, array: JSONArray?, updateHistory: Boolean = true) {
        val json = array ?: JSONArray()
        cachedModels[path] = json
        if (updateHistory) {
            updateHistory(path)
        } else {
            currentPath = path
        }
        builder.breadcrumbs.updateUI(path)

        this.removeAll()
        for (i in 0 until json.length()) {
            this.add(Item(json.get(i) as JSONObject, path))
        }
        resetPreferredSize()
        builder.browserScrollPane.repaint()
    }

    /**
     * Sizes the panel as a grid of square cells ITEM_WIDTH plus 5 pixels wide, as many per row as
     * fit the dialog width. For example, if ITEM_WIDTH were 75 and the dialog 820 wide, cells are
     * 80, 10 fit per row, the width is 800, and 23 items need 3 rows, so the height is 240.
     */
    private fun resetPreferredSize() {
        val windowWidth = builder.width
        val spacing = 5
        val colWidth = ITEM_WIDTH + spacing
        val itemsPerRow = windowWidth / colWidth
        val pixelWidth = itemsPerRow * colWidth
        val rows = Math.ceil(componentCount.toDouble() / itemsPerRow).toInt()
        val pixelHeight = rows * colWidth
        preferredSize = Dimension(pixelWidth, pixelHeight)
        // Revalidation is queued so that the new preferred size is laid out after the current
        // event.
        SwingUtilities.invokeLater { revalidate() }
    }

    /**
     * Shrinks the longer side to 64 while keeping the aspect ratio: a 128 by 48 image gets scale
     * 0.5 and becomes 64 by 24. Images within 64 by 64 are returned unchanged.
     */
    private fun scaleImageMax64(image: Image): Image {
        val w = image.getWidth(null)
        val h = image.getHeight(null)
        if (w <= 64 && h <= 64) return image
        val scale = if (w >= h) 64.0 / w else 64.0 / h
        return ImageCache.getScaledImage(image, scale.toFloat())
    }

    private fun requestDirListing(dir: String) {
        // The HTTP call runs off the Swing thread; only the UI update is handed back through
        // invokeLater.
        thread {
            try {
                cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)

                val url = ImageCache.FILE_SERVICE_URL + "/" + dir
                val body = Unirest.get(url)
                    .header("content-type", "text/plain; charset=UTF-8")
                    .header("accept", "application/json")
                    .asJson()
                    .body
                if (body != null) {
                    SwingUtilities.invokeLater { showDirectory(dir, body.array) }
                }
            } finally {
                // Runs whether the request succeeded or threw, so the wait cursor is cleared in
                // both cases.
                cursor = Cursor.getDefaultCursor()
                busy = false
            }
        }
    }

    private fun updateHistory(path: String) {
        val previous = currentPath
        currentPath = path
        // The folder left is not pushed again when it is already on top of the back stack, nor
        // when the new path is the one on top of the forward stack.
        if (backStack.isNotEmpty() && backStack.last() == previous) return
        if (forwardStack.isNotEmpty() && forwardStack.last() == path) return
        // The first call only arms the flag. At start-up, previous and path are both the root, so
        // pushing would add a back entry that leads nowhere.
        if (!haveHistory.get()) {
            haveHistory.set(true)
            return
        }
        // Back is now possible; forward stays enabled only while entries remain from earlier back
        // steps.
        backStack.add(previous)
        builder.tools.enableTool("back")
        builder.tools.setToolEnabled("forward", forwardStack.isNotEmpty())
    }

    /**
     * Moves the current folder to the forward stack, pops the previous one and shows it without
     * recording history. On an empty stack it only disables the back tool.
     */
    fun back() {
        if (backStack.isEmpty()) {
            builder.tools.disableTool("back")
            return
        }
        forwardStack.add(currentPath)
        builder.tools.enableTool("forward")
        val previous = backStack.removeLast()
        builder.tools.setToolEnabled("back", backStack.isNotEmpty())
        requestDir(previous, updateHistory = false)
    }

    /**
     * Mirror of back: the current folder goes onto the back stack and the top of the forward stack
     * is shown.
     */
    fun forward() {
        if (forwardStack.isEmpty()) {
            builder.tools.disableTool("forward")
            return
        }
        backStack.add(currentPath)
        builder.tools.enableTool("back")
        val next = forwardStack.removeLast()
        builder.tools.setToolEnabled("forward", forwardStack.isNotEmpty())
        requestDir(next, updateHistory = false)
    }

    /**
     * One grid cell for a listing entry; folder is the listing path it was shown under.
     */
    inner class Item(val json: JSONObject, folder: String) : JPanel() {
        /**
         * Only an entry whose dir value reads as the text "true" is treated as a folder.
         */
        private val isDir = json.optString("dir") == "true"
        private val archPath = json.optString("path")
        private val imagePath = json.optString("image")
        private val itemName = if (json.has("name")) json.optString("name") else null
        /**
         * Taken from the image cache when present; otherwise fetchImage fills it in
         * asynchronously.
         */
        var img = ImageCache.getImageForPath(imagePath)
        private val label: JLabel

        init {
            label = JLabel()
            label.horizontalTextPosition = SwingConstants.CENTER
            label.verticalTextPosition = SwingConstants.BOTTOM
            label.foreground = Color.black
            label.horizontalAlignment = SwingConstants.CENTER
            label.verticalAlignment = SwingConstants.CENTER
            isOpaque = false
            layout = BorderLayout()
            add(label, BorderLayout.CENTER)

            val fullPath = archPath.removeSuffix("/")
            // Folders are labelled by their last path segment, so "arch/weapons/swords/" becomes
            // "swords".
            val lastPathElement: String = fullPath.split('/').last()
            if (isDir) {
                label.text = lastPathElement
            } else {
                label.text = itemName
                label.foreground = GameWindow.textColor
            }
            // Records the containing folder in the entry's JSON, which ArchPreview.setItem reads
            // for its "Visit folder" action.
            json.put("folder", folder)
            preferredSize = Dimension(FOLDER_FRAME.getWidth(null), FOLDER_FRAME.getHeight(null))
            if (img == null) {
                fetchImage()
            } else {
                setImage()
            }
            // The full archetype path is shown only when the show.wiz.dirs property is set;
            // otherwise the name, or failing that the last segment.
            this.toolTipText = if (Config.isPropertySet("show.wiz.dirs")) {
                archPath
            } else {
                itemName ?: lastPathElement
            }
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent?) {
                    handleMouse()
                }
            })
        }

        private fun fetchImage() {
            ImageCache.requestImage(imagePath) { image ->
                if (image != null) {
                    img = image
                    setImage()
                }
            }
        }

        fun setImage() {
            // Both callers in this class set img before calling, so the non-null assertion holds
            // for them.
            label.icon = ImageIcon(scaleImageMax64(img!!))
            // The whole browser is revalidated because a new icon can change the label's size.
            this@ArchBrowser.revalidate()
            this@ArchBrowser.repaint()
        }

        override fun paintComponent(g: Graphics) {
            // Draws only the frame; the label with its icon and text is painted on top as a child
            // component.
            g.drawImage(if (isDir) FOLDER_FRAME else OBJECT_FRAME, 0, 0, null)
        }

        fun handleMouse() {
            if (isDir) {
                if (busy) return
                // Goes straight to the service; the grid is replaced when the response arrives.
                requestDirListing(archPath)
            } else {
                // Any non-folder entry becomes the preview's selection, including the folder tag
                // added above.
                builder.preview.setItem(json)
            }
        }
    }

    companion object {
        /**
         * Shared by every browser instance and never emptied by this class; keys are
         * slash-terminated paths.
         */
        private val cachedModels = LinkedHashMap<String, JSONArray>()
        private const val ROOT_PATH = "arch/"

        /**
         * Loaded at class initialisation; a missing resource makes the non-null assertion throw on
         * first use of the class.
         */
        val FOLDER_FRAME = ImageLoader.loadImage("builder/folder_frame.png")!!
        val OBJECT_FRAME = ImageLoader.loadImage("builder/item_frame.png")!!

        /**
         * The grid column width comes from the folder frame image.
         */
        val ITEM_WIDTH = FOLDER_FRAME.getWidth(null)
    }
}
