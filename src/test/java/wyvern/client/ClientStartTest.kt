/*
 * Starts the client through ClientHarness.window and waits until its window shows. It then checks
 * the five top-level menu titles in order, and that the map, inventory, ground and output panes
 * were built.
 */
package wyvern.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientStartTest {
    @Test
    fun clientBuildsItsWindowFromTheShippedResources() {
        val window = ClientHarness.window
        ClientHarness.waitFor("the window") { window.isShowing }
        val menus = (0 until window.jMenuBar.menuCount).map { window.jMenuBar.getMenu(it).text }
        assertEquals(listOf("Game", "Edit", "View", "Commands", "Help"), menus)
        assertNotNull(window.mapDisplay)
        assertNotNull(window.inventoryDisplay)
        assertNotNull(window.groundDisplay)
        assertTrue(window.serverOutput!!.isShowing)
    }
}
