/*
 * Popup showing one bag's contents, keyed by bagHash. Closing the window or disposing it
 * unregisters the bag from the game window and sends "#close-bag <hash>" to the server.
 */
package wyvern.client

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JList

class BagPopupList(
    parent: GameWindow,
    windowTitle: String,
    list: JList<*>,
    private val bagHash: Int
) : PopupList(parent, windowTitle, list) {

    /**
     * The list passed in must be an InventoryDisplay, or construction fails with
     * ClassCastException.
     */
    val invDisplay = list as InventoryDisplay

    init {
        invDisplay.bagId = bagHash
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                cleanUp()
                super.windowClosing(e)
            }
        })
    }

    override fun dispose() {
        cleanUp()
        super.dispose()
    }

    private fun cleanUp() {
        // Safe calls make cleanup a no-op when there is no game window.
        Client.gameWindow?.bagDisplays?.remove(bagHash)
        Client.gameWindow?.clientInput?.sendCommand("#close-bag $bagHash")
    }
}
