/*
 * Shows the signed-in player's characters as a list inside the connect dialog, each row with a
 * portrait icon. A fetch uses the class-wide cached list when there is one; otherwise it reads
 * credentials, posts a listing request on a worker thread and fills the list on the event thread.
 * Filling stores the list in the cache, sorts it by the dialog's sort choice and selects the first
 * row. Each row starts with a default icon and, when the image cache lacks its portrait, downloads
 * it, caches it on the event thread and repaints its own row. The cache is cleared on sign-out.
 */
package wyvern.client.dialogs

import com.google.gson.Gson

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Arrays

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import kong.unirest.ObjectMapper
import kong.unirest.Unirest

import kotlin.concurrent.thread

import wyvern.client.ClientStyle
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.ImageEffects
import wyvern.client.ImageLoader
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.client.util.capitalized

class CharChooser(private val dialog: ConnectDialog) : JPanel() {

    /**
     * Set once by makeCharList during init; the methods that use it return early or give "" while
     * it is null.
     */
    private var charList: CharList? = null

    init {
        layout = BorderLayout()
        isOpaque = false
        makeCharList()
    }

    /**
     * Built from each JSON entry by Gson; defaultOrder is then overwritten with the entry's
     * position in the reply and serves as the fallback sort key.
     */
    data class Character(
        val name: String,
        val race: String,
        val level: Int,
        val image: String,
        val daysToDeletion: Int?,
        var defaultOrder: Int
    )

    fun fetchCharsFromApiService() {
        val cached = cachedChars
        if (cached != null) {
            populateCharList(cached)
            return
        }
        val signIn = SignIn(dialog.gameWindow)
        val creds = signIn.getCredentials()
        /**
         * Without stored credentials the user is prompted instead, and this call requests no
         * listing.
         */
        if (creds != null) {
            thread {
                val chars = callApiService(creds.email, Credentials(creds.provider, creds.authToken))
                // A failed listing is neither shown nor cached, so the next fetch asks again.
                if (chars != null) SwingUtilities.invokeLater { populateCharList(chars) }
            }
        } else {
            signIn.promptForCredentials()
        }
    }

    /**
     * Runs on a worker thread. It returns null on an error reply or on any throwable, such as a
     * network failure or a missing "characters" array. Entries that fail to parse are skipped with
     * a stack trace, so the list can be shorter than the reply.
     */
    private fun callApiService(email: String, creds: Credentials): List<Character>? {
        val chars = mutableListOf<Character>()
        try {
            val request = ListCharactersRequest(email, creds)
            val response = Unirest.post("$API_SERVICE_URL/listCharacters")
                .header("content-type", "application/json")
                .body(request)
                .asJson()
            val json = response.body.`object`
            // An error reply opens the sign-in UI and the method returns null.
            if (json.has("errorMessage") && json.get("errorMessage") != null) {
                dialog.gameWindow.showGoogleSignInUI()
                return null
            } else {
                val jsonArray = json.getJSONArray("characters")
                for ((i, j) in jsonArray.withIndex()) {
                    try {
                        val o = Gson().fromJson(j.toString(), Character::class.java)
                        // Keeps the server's order, e.g. the third entry in the reply gets
                        // defaultOrder 2.
                        o.defaultOrder = i
                        chars.add(o)
                    } catch (x: Exception) {
                        x.printStackTrace()
                    }
                }
            }
        } catch (t: Throwable) {
            println("Error contacting $API_SERVICE_URL/listCharacters: $t")
            return null
        }
        return chars
    }

    private fun populateCharList(chars: List<Character>) {
        // The cache is written before the list is touched, so a later sortCharacters can rebuild
        // from it.
        cachedChars = chars
        val charList = charList ?: return
        charList.listModel.clear()
        for (c in sortedChars(chars)) {
            charList.add(c)
        }
        // Only a non-empty model gets row 0 selected; any exception from the selection is
        // swallowed.
        try {
            if (!charList.listModel.isEmpty) {
                charList.selectedIndex = 0
            }
        } catch (t: Throwable) {}
    }

    /**
     * The comparator is keyed on the text of the selected sort option. Level sorts descending by
     * comparing b to a, e.g. levels 3, 10, 7 become 10, 7, 3. Names and races use case-sensitive
     * String.compareTo. Any other option falls back to reply order. sortedWith is stable, so ties
     * keep their input order.
     */
    private fun sortedChars(chars: List<Character>): List<Character> {
        val option = dialog.sortType.selectedItem
        return chars.sortedWith(Comparator { a, b ->
            when (option) {
                "alphabetical" -> a.name.compareTo(b.name)
                "race" -> a.race.compareTo(b.race)
                "level" -> b.level.compareTo(a.level)
                else -> a.defaultOrder.compareTo(b.defaultOrder)
            }
        })
    }

    /**
     * Re-sorts from the cached list only; when nothing is cached this does nothing.
     */
    fun sortCharacters() {
        val cached = cachedChars
        if (cached != null) {
            populateCharList(cached)
        }
    }

    private fun makeCharList() {
        charList = CharList()
        add(MyScrollPane(charList!!), BorderLayout.CENTER)
    }

    /**
     * Transparent scroll pane with a vertical bar only when needed and never a horizontal one. The
     * preferred height is 8 rows of 35, i.e. 280 pixels; the minimum size is 200 by 175.
     */
    class MyScrollPane(target: JComponent) :
        JScrollPane(target, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {

        init {
            isOpaque = false
            viewport.isOpaque = false
        }

        private val rowHeight = 35

        override fun getPreferredSize() =
            Dimension(super.getPreferredSize().width, 8 * rowHeight)

        override fun getMinimumSize() =
            Dimension(200, 5 * rowHeight)
    }

    /**
     * An empty selection gives index -1, so getElementAt throws and the getter returns "".
     */
    val selectedCharacter: String
        get() {
            val charList = charList ?: return ""
            return try {
                (charList.model.getElementAt(charList.selectedIndex) as CharList.CharListItem).name
            } catch (x: Exception) {
                ""
            }
        }

    internal class CharList : JList<CharList.CharListItem>() {

        /**
         * Typed handle to the same DefaultListModel that is installed as the list's model.
         */
        val listModel: DefaultListModel<CharListItem>

        init {
            val model = DefaultListModel<CharListItem>()
            this.model = model
            listModel = model
            cellRenderer = CharListCellRenderer()
            isOpaque = false
            selectionMode = ListSelectionModel.SINGLE_SELECTION
        }

        fun add(c: Character) {
            // The item records the row it lands in, which is the model size before adding.
            listModel.addElement(CharListItem(c, listModel.size))
        }

        /**
         * Inner class so it can reach the list's model and visibility when its image arrives.
         */
        inner class CharListItem(val c: Character, val index: Int) {
            val name: String
            var image: Image

            init {
                name = c.name
                // The default icon stays until a portrait is found in the cache or downloaded.
                image = ImageLoader.loadImage("wyvern_small.png")!!
                val img = ImageCache.getImageForPath(charImage(c))
                if (img != null) {
                    image = img
                } else {
                    thread { fetchImage() }
                }
            }

            /**
             * Appends ".S.png" unless the name already ends in ".S" or ".S1", e.g. "elf" gives
             * "elf.S.png" and "elf.S1" gives "elf.S1.png".
             */
            private fun charImage(c: Character): String {
                return if (!c.image.endsWith(".S") && !c.image.endsWith(".S1")) {
                    c.image + ".S.png"
                } else {
                    c.image + ".png"
                }
            }

            /**
             * The GET completes on Unirest's async thread; nothing is done if the list is hidden
             * by then. invokeAndWait blocks that thread until the image is cached, and only then
             * is the row refresh queued.
             */
            fun fetchImage() {
                val path = charImage(c)
                val imageUrl: String = ImageCache.FILE_SERVICE_URL + "/" + path
                Unirest.get(imageUrl).thenConsumeAsync { r ->
                    if (this@CharList.isVisible) {
                        try {
                            val content = r.content
                            // The image cache is used on the event thread, so it is filled there.
                            SwingUtilities.invokeAndWait { readAndCacheImage(path, content) }
                            SwingUtilities.invokeLater { updateImage() }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            /**
             * A download whose PNG encoding matches the placeholder's goes through
             * storeImageInCache; any other image goes through saveImageForPath.
             */
            private fun readAndCacheImage(path: String, content: InputStream?) {
                val img: BufferedImage = ImageIO.read(content)
                image = img
                if (isMissingImage(img)) {
                    ImageCache.storeImageInCache(img, path)
                } else {
                    ImageCache.saveImageForPath(path, img)
                }
            }

            private fun updateImage() {
                val model = listModel
                // A row refilled since, by a re-sort or a new listing, holds another item that
                // loads its own image.
                if (index < model.size() && model.get(index) === this) {
                    // Setting the same item back makes DefaultListModel fire a contents change, so
                    // the row is repainted with the new icon.
                    model.set(index, this)
                }
            }
        }

        /**
         * Each row is an HTML label: bold name, level and race, with every word of the race
         * capitalized. Classic style marks the selected row with an opaque accent background and
         * black text; otherwise the label stays transparent and the selected row uses the artifact
         * color. Selected rows are bold. The label is padded by 5 pixels above and below and 2 on
         * the left.
         */
        class CharListCellRenderer : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val item = value as CharListItem
                val name: String = item.name.capitalized()
                val level = item.c.level
                val race: String = item.c.race.split(" ").joinToString(" ") { it.capitalized() }
                val text = "<html>&nbsp;<b>$name</b> — level $level $race</html>"
                val l = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus) as JLabel
                try {
                    l.icon = ImageIcon(item.image)
                } catch (e: Exception) {
                    // ignore
                }
                if (ClientStyle.isClassic && isSelected) {
                    l.isOpaque = true
                    l.background = ClientStyle.CLASSIC_ACCENT
                    l.foreground = Color.BLACK
                } else {
                    l.isOpaque = false
                    l.foreground = if (isSelected) GameWindow.ARTIFACT else GameWindow.textColor
                }
                l.horizontalTextPosition = SwingConstants.RIGHT
                // The style is applied to the renderer's current font, which super has just taken
                // from the list.
                l.font = Font(font.name, if (isSelected) Font.BOLD else Font.PLAIN, font.size)
                val topBottom = 5
                l.border = BorderFactory.createEmptyBorder(topBottom, 2, topBottom, 0)
                return l
            }
        }
    }

    companion object {
        /**
         * Shared by every CharChooser, so a new chooser reuses the last listing until clearCache
         * runs.
         */
        var cachedChars: List<Character>? = null
        private val missingImage: Image = ImageLoader.loadImage("special/missing-image.png")!!
        /**
         * Computed once when the class loads; if encoding fails it is an empty array.
         */
        private val missingBytes: ByteArray = imageToBytes(missingImage)
        private val signOutListener = object : SignInWithGoogle.GoogleSignOutListener {
            override fun signedOut() {
                clearCache()
            }
        }
        init {
            // The Jackson mapper is set in Unirest's global config. It is what turns the request
            // object passed to body() into JSON.
            SwingUtilities.invokeLater { SignInWithGoogle.addSignOutListener(signOutListener) }
            Unirest.config().setObjectMapper(object : ObjectMapper {
                var mapper = com.fasterxml.jackson.databind.ObjectMapper()

                override fun writeValue(value: Any?): String {
                    return mapper.writeValueAsString(value)
                }

                override fun <T> readValue(value: String, valueType: Class<T>): T {
                    return mapper.readValue(value, valueType)
                }
            })
        }

        /**
         * After this, the next fetch goes back to the API service.
         */
        fun clearCache() {
            cachedChars = null
        }

        // Compares the PNG encoding of the image with that of the placeholder image
        private fun isMissingImage(img: Image): Boolean {
            return Arrays.equals(imageToBytes(img), missingBytes)
        }

        /**
         * Encodes as PNG after converting to a BufferedImage; any failure gives an empty array.
         * Two images that both fail to encode therefore compare equal.
         */
        private fun imageToBytes(image: Image): ByteArray {
            return try {
                val stream = ByteArrayOutputStream()
                ImageIO.write(ImageEffects.toBufferedImage(image), "png", stream)
                stream.toByteArray()
            } catch (x: Exception) {
                x.printStackTrace()
                ByteArray(0)
            }
        }
    }
}
