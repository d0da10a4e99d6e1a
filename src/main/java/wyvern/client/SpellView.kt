/*
 * Shows the player's spells as an icon list, which is hidden when the server sends none, and turns
 * a mouse press on a row into a spell-actions command. sendSpells rebuilds the list from scratch
 * on every call. Tiles not yet cached get a placeholder icon, and the real image is swapped in
 * when the tile mapping arrives.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Image
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel

import wyvern.rpc.client.ItemListView

class SpellView(private var gameWin: GameWindow) : ImageList(5) {
  init {
    isOpaque = false
    putClientProperty("name", "SpellView")
    isFocusable = false
    layout = BorderLayout()
    border = null
    isFocusable = false

    // Key presses on the list go to the game window's input router.
    addKeyListener(gameWin.inputRouter as KeyListener)
    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        val index = locationToIndex(e.point)
        itemSelected(index, e)
      }
    })
  }

  fun sendSpells(spells: ItemListView) {
    // If the model isn't a DefaultListModel, nothing is cleared, shown or hidden.
    val model =
      getModel() as? DefaultListModel<ImageListItem?> ?: return
    model.clear()
    if (spells.itemsSize == 0) {
      gameWin.hideSpellView()
      return
    }
    else {
      gameWin.showSpellView()
    }
    spells.items.forEach { spell ->
      val img = ImageCache.getImage(spell.tile) ?: ImageCache.qmark
      val item = ImageListItem(spell.desc, img)
      model.addElement(item)
      if (img == ImageCache.qmark) {
        // the tile isn't cached yet; swap in the real icon once it arrives
        ImageCache.requestTileMapping(
          spell.tile,
          ImageCallback(
            { image: Image? ->
              // The entry is looked up again, since a resent list may have replaced it.
              val at = model.indexOf(item)
              if (image != null && at >= 0) {
                replaceIcon(at, image)
              }
            },
            true
          )
        )
      }
    }
  }

  fun clear() {
    val model = getModel() as DefaultListModel<ImageListItem?>
    model.clear()
  }

  fun itemSelected(index: Int, e: MouseEvent) {
    if (index >= 0 && index < getModel().size) {
      val name = getModel().getElementAt(index).text
      // Throws if the window has no client input yet; the spell's display text is sent as the
      // argument.
      val clientInput = gameWin.clientInput!!
      clientInput.sendCommand("#spell-actions $name")
    }
  }

  override fun getPreferredSize(): Dimension {
    val supersize = super.getPreferredSize()
    // a "reasonable" default
    val height = if (supersize.height == 0) {
      170
    }
    else {
      supersize.height
    }
    return Dimension(supersize.width, height)
  }
}
