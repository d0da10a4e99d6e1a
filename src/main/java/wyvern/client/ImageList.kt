/*
 * Shows game items as rows with an icon and text, coloured by charm first and then by rarity. Rows
 * are added through add or initFrom, which look up a tile image in ImageCache. If the tile is not
 * known yet, the row shows the question-mark image and a tile mapping request is issued. Its
 * callback later swaps in the real icon, on the Swing event thread, at the same index.
 * ImgCellRenderer reads each ImageListItem's icon, text and colour, and italicizes worn or wielded
 * entries.
 */
package wyvern.client

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Image

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.SwingUtilities

import wyvern.client.util.ImageUtils
import wyvern.common.util.SwingListCellRenderer
import wyvern.rpc.client.Charm
import wyvern.rpc.client.ItemListView
import wyvern.rpc.client.Rarity

@Suppress("UNCHECKED_CAST")
open class ImageList(visibleRows: Int) : JList<ImageList.ImageListItem>() {

    /**
     * Holds each row's display state; icon starts from the given image, but add, replaceItem,
     * replaceIcon and the tile callback overwrite it.
     */
    class ImageListItem(var text: String, val image: Image?=null) {
        internal var icon: ImageIcon? = image?.let { ImageIcon(image) }
        internal var rarity = Rarity.COMMON
        internal var charm = Charm.NORMAL
        var itemId: Int = 0

        /**
         * Charm wins over rarity, so a cursed epic item is drawn red, not orange; COMMON and any
         * rarity not listed use the game window's text colour.
         */
        fun getForegroundColor(): Color {
            val textColor = GameWindow.textColor
            return  when {
                charm == Charm.BLESSED -> Color(72, 118, 255)
                charm == Charm.CURSED -> Color.RED
                charm == Charm.DAMNED -> Color(178, 34, 34)
                charm == Charm.SACRED -> Color(0, 150, 255)
                else -> when (rarity) {
                    Rarity.COMMON -> textColor
                    Rarity.EPIC -> Color(217, 108, 0)
                    Rarity.UNCOMMON -> Color(34, 139, 34)
                    Rarity.POWERFUL -> Color(67, 110, 238)
                    Rarity.VERY_POWERFUL -> Color(148, 0, 212)
                    Rarity.ARTIFACT -> Color(255, 128, 0)
                    Rarity.UNIQUE -> Color(0, 197, 205)
                    Rarity.GODLIKE -> Color(204, 102, 0)
                    Rarity.LEGENDARY -> Color(230, 115, 0)
                    else -> textColor}
            }
        }

        override fun toString(): String {
            return "ImageListItem{name='$text,rarity:$rarity,charm: $charm}"
        }
        }

    /**
     * Assigned in init and set as the JList model, so getListModel and model refer to the same
     * list.
     */
    private var listModel: DefaultListModel<ImageListItem>? = null

    /**
     * When true, getImage takes the whole tile image instead of extracting the part at x,y.
     */
    var noClip: Boolean = false

    init {
        listModel = MyListModel()
        model = listModel
        cellRenderer = ImgCellRenderer()
        // Zero or negative keeps JList's default visible row count.
        if (visibleRows > 0)
            visibleRowCount = visibleRows
        // Transparent by default, so paintComponent draws no background unless a caller makes the
        // list opaque.
        this.isOpaque = false
    }

    fun getListModel(): DefaultListModel<ImageListItem> {
        return listModel!!
    }

    override fun paintComponent(g: Graphics) {
        if (this.isOpaque()) {
            // Classic style tiles its fixed image; otherwise the game window's background is
            // tiled, or nothing when it has none.
            if (ClientStyle.isClassic) {
                ImageUtils.tileImage(ClientStyle.classicBgImage, g, getVisibleRect());
            } else {
                val backgroundImage = Client.gameWindow?.backgroundImage
                if (backgroundImage != null) {
                    ImageUtils.tileImage(backgroundImage, g, getVisibleRect());
                }
            }
        }
        // Called after tiling so the cells draw over the background.
        super.paintComponent(g)
    }

    fun initFrom(view: ItemListView) {
        // An id that is null or not numeric becomes 0, e.g. "abc" gives 0, and an item with no
        // tile set gets -1, which leaves its row without an icon.
        for (item in view.items!!) {
            var id = item.itemId?.toIntOrNull() ?: 0
            var tile = if (item.isSetTile) item.tile else -1
            add(item.desc, id, tile)
        }
    }

    /**
     * Prompter entries only give text and tile, so id, position, rarity and charm keep their
     * defaults.
     */
    fun initFrom(tiles: List<Prompter.TileEntry>) {
        for (entry in tiles) {
            add(entry.text, tile = entry.tile)
        }
    }

    fun add(
        name: String,
        itemId: Int = 0,
        tile: Int = -1,
        index: Int = -1,
        x: Int = 0,
        y: Int = 0,
        rarity: Rarity = Rarity.COMMON,
        charm: Charm = Charm.NORMAL
    ): ImageListItem {
        // An index of -1 means append, so with 3 rows ix is 3; ix is the row the tile callback
        // will update later.
        val ix = if (index == -1) listModel!!.size else index
        val img = getImage(tile, x, y, ix)
        val item = ImageListItem(name, img)
        // getImage still runs for tile -1, but the icon it made is dropped here.
        if (tile == -1) //no icon without a tile
            item.icon = null
        item.rarity=rarity
        item.charm=charm
        item.itemId = itemId
        if (index == -1) {
            listModel?.addElement(item)
        } else {
            listModel?.add(index, item)
        }
        return item
    }

    override fun remove(index: Int) {
        val listModel = this.listModel ?: return
        // Indices outside the list are ignored instead of throwing.
        if (listModel.isEmpty || index < 0 || index >= listModel.size) return
        listModel.removeElementAt(index)
    }

    fun replaceItem(
            name: String, itemId: Int, tile: Int,
                    index: Int, x: Int, y: Int, rarity: Rarity, charm: Charm) {
        val item = listModel!!.elementAt(index)
        item.itemId = itemId
        // Unlike add, this always builds an icon from the tile, even for tile -1.
        item.icon = ImageIcon(getImage(tile, x, y, index))
        item.text = name
        item.rarity = rarity
        item.charm = charm
        // Setting the same item back fires a change event, so the list redraws the row.
        listModel!!.setElementAt(item, index)
    }

    fun replaceIcon(index: Int, image: Image) {
        val model = listModel ?: return
        val item = model.elementAt(index) ?: return
        item.icon = ImageIcon(image)
        model.setElementAt(item,index)
    }

    /**
     * Returns an image on every path: the tile from the cache, or the question mark after
     * requesting an unknown tile. If an exception occurs, it tries extracting at 0,0 and falls
     * back to the question mark; subclasses may override this.
     */
    protected open fun getImage(tile: Int, x: Int, y: Int, index: Int): Image {
        try {
            val img = if (noClip) ImageCache.getImage(tile) else ImageCache.extractImage(tile, x, y)
            if (img == null) {
                requestImageWithCallback(tile, index)
                return ImageCache.qmark!!
            }
            return img
        } catch (xc: Exception) {
            var image: Image? = ImageCache.extractImage(tile, 0, 0) //fall back to extracting at the origin
            if (image == null) {
                image = ImageCache.qmark
            }
            return image!!
        }
    }

    private fun requestImageWithCallback(tile: Int, index: Int) {
        ImageCache.requestTileMapping(tile, ImageCallback({ img: Image ->
            SwingUtilities.invokeLater {
                try {
                    if (listModel==null) return@invokeLater
                    val model = listModel!!
                    val elt = model.get(index)
                    elt.icon = ImageIcon(img)
                    // Writing the element back makes the list redraw that row with the new icon.
                    model[index] = elt
                } catch (x: Exception) {
                    //ignored
                }
            }
        }))
    }

    override fun removeAll() {
        if (listModel != null)
            listModel!!.removeAllElements()
    }

    fun getTextValueAt(index: Int): String? {
        // Uses JList's model with a bounds check, so out-of-range indices give null.
        if (index >= 0 && index < model.size)
            return model.getElementAt(index)?.text
        return null
    }

    override fun setFont(font: Font) {
        super.setFont(font)
        // listModel can still be null if this runs from the JList constructor before init.
        if (listModel == null || listModel!!.isEmpty()) return
        val items = listModel!!.toArray()
        // Removing and re-adding every row makes the list lay the rows out again with the new
        // font.
        listModel!!.removeAllElements()
        for (i in items.indices) {
            listModel!!.addElement(items[i] as ImageListItem)
        }
    }

    inner class ImgCellRenderer : SwingListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>, value: Any, index: Int,
            isSelected: Boolean, cellHasFocus: Boolean
        ): Component {
            val item = value as ImageListItem
            if (item.icon != null) {
                setIcon(item.icon)
            }
            var text = item.text
            // Only the text is passed on, so the base renderer shows the plain name.
            val jc = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus) as JComponent
            jc.font = this@ImageList.getFont()
            jc.isOpaque = false
            jc.toolTipText = text
            jc.foreground = item.getForegroundColor()
            jc.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
            // Rows such as "sword (wielded)" or "cloak (worn)" use an italic version of the list
            // font.
            if (text.indexOf("(worn)") != -1 || text.indexOf("(wielded)") != -1)
                jc.font = jc.font.deriveFont(Font.ITALIC)
            return jc
        }
    }

    /**
     * Every override just calls DefaultListModel, so it behaves like the base model.
     */
    class MyListModel : DefaultListModel<ImageListItem>() {
        override fun remove(index: Int): ImageListItem {
            return super.remove(index)
        }

        override fun removeElement(obj: Any?): Boolean {
            return super.removeElement(obj)
        }

        override fun removeElementAt(index: Int) {
            super.removeElementAt(index)
        }
    }
}
