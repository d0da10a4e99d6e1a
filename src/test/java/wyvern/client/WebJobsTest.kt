package wyvern.client

import java.awt.Image
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kong.unirest.HttpRequest
import kong.unirest.Interceptor
import kong.unirest.Unirest
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import wyvern.client.ClientHarness.waitFor
import wyvern.client.WebServices.click
import wyvern.client.WebServices.findShowing
import wyvern.client.WebServices.onEdt
import wyvern.client.WebServices.output
import wyvern.client.builder.ArchBrowser
import wyvern.client.builder.BuilderSearch
import wyvern.client.dialogs.AccountStatusDialog
import wyvern.client.dialogs.CharChooser
import wyvern.client.dialogs.ConnectDialog
import wyvern.client.dialogs.LinkAccountsDialog
import wyvern.client.dialogs.NameCharDialog
import wyvern.client.oauth.Connect
import wyvern.client.oauth.SignIn
import wyvern.client.oauth.SignInWithGoogle
import wyvern.common.util.FileCache

/** The client's jobs that use the content, API and valet stand-ins, in the order a player meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class WebJobsTest {
    private val w = ClientHarness.window
    private val web = WebServices

    /** How often a game stand-in has welcomed this player, and whether the client last went to this port. */
    private fun welcomed(name: String, port: Int) =
        Regex("Welcome to the stand-in yard, $name!").findAll(output()).count().takeIf { Client.port == port } ?: 0

    @Test @Order(1)
    fun valetConnectsPromptsForTwoServersAndReportsMaintenance() {
        // invokeLater, because a later attempt shows a choice of server that the test thread must
        // click.
        SwingUtilities.invokeLater { Connect(w).tryConnecting("wyvern", "Bran") }
        waitFor("Bran on game A") { welcomed("Bran", web.gameA.port) == 1 }
        SwingUtilities.invokeLater { Connect(w).tryConnecting("wyvern", "Bran") }
        // The count for game B is 2 and not 1, because game A's welcome for Bran is still in the
        // output.
        click("Connect to a different server")
        waitFor("Bran on game B") { welcomed("Bran", web.gameB.port) == 2 }
        // Maintenance is switched off in finally, so later tests meet a working valet even if the
        // wait times out.
        web.valet.maintenance = true
        try {
            SwingUtilities.invokeLater { Connect(w).tryConnecting("wyvern", "Bran") }
            waitFor("maintenance notice") { output().contains("currently undergoing maintenance") }
        } finally {
            web.valet.maintenance = false
        }
    }

    @Test @Order(2)
    fun googleSignInShowsInAccountStatus() {
        onEdt { SignInWithGoogle(w).startSignIn() }
        // onEdt returns the value of its block, here the stored credentials.
        val creds = onEdt { SignIn(w).getCredentials() }!!
        assertEquals("GOOGLE" to "test@example.com", creds.provider to creds.email)
        SwingUtilities.invokeLater { AccountStatusDialog(w, SignIn(w)) }
        waitFor("account status") { findShowing<JLabel> { it.text.orEmpty().contains("signed into Google as test@example.com") } != null }
        click("OK")
    }

    @Test @Order(3)
    fun createNamedCharacterThenListAndConnectAsIt() {
        SwingUtilities.invokeLater { w.createNewCharacter() }
        click("Choose this one")
        var field: JTextField? = null
        // Only a text field inside a NameCharDialog is taken, so other showing text fields are not
        // typed into.
        waitFor("name field") { field = findShowing<JTextField> { SwingUtilities.getWindowAncestor(it) is NameCharDialog }; field != null }
        onEdt { field!!.text = "Tamsin" }
        click("Create Character")
        click("Create")
        // Both conditions are needed: welcomed counts only while Client.port is game B's port.
        waitFor("Tamsin connected") { Client.playerName == "Tamsin" && welcomed("Tamsin", web.gameB.port) == 1 }

        SwingUtilities.invokeLater { NameCharDialog(w, 0) }
        // The empty field belongs to the newly opened dialog, not the one already filled in.
        waitFor("second name field") { field = findShowing<JTextField> { SwingUtilities.getWindowAncestor(it) is NameCharDialog && it.text.isEmpty() }; field != null }
        var takenOnEdt: Boolean? = null
        onEdt {
            // A listener on every label records whether the "Try another name" text was set on the
            // event thread; "tamsin" differs from the created name only in case and is expected to
            // be refused.
            ClientHarness.all(SwingUtilities.getWindowAncestor(field)).filterIsInstance<JLabel>().forEach { l ->
                l.addPropertyChangeListener("text") { if (l.text == "Try another name") takenOnEdt = SwingUtilities.isEventDispatchThread() }
            }
            field!!.text = "tamsin"
        }
        waitFor("name taken") { findShowing<JLabel> { it.text == "Try another name" } != null }
        assertEquals(true, takenOnEdt, "the name check updates the dialog on the event thread")
        onEdt { SwingUtilities.getWindowAncestor(field).dispose() }

        web.api.refuseNextListing = true
        SwingUtilities.invokeLater { ConnectDialog(w) }
        waitFor("the listing refused") { !web.api.refuseNextListing }
        click("Cancel")
        SwingUtilities.invokeLater { ConnectDialog(w) }
        // The dialog opened after the refusal must still list the character, under its lowercase
        // name.
        waitFor("character list after a refused one") { CharChooser.cachedChars?.map { it.name } == listOf("tamsin") }
        click("Cancel")
    }

    @Test @Order(4)
    fun leaderboardsShowTopPlayer() {
        val slow = CountDownLatch(1)
        // The interceptor holds each /scoreLists request for up to five seconds until slow is
        // counted down, so the test can see whether the event thread waits on the request.
        Unirest.config().interceptor(object : Interceptor {
            override fun onRequest(request: HttpRequest<*>, config: kong.unirest.Config) {
                if (request.url.endsWith("/scoreLists")) slow.await(5, TimeUnit.SECONDS)
            }
        })
        ScoreLists(w)
        val free = CountDownLatch(1)
        SwingUtilities.invokeLater { free.countDown() }
        // A task queued on the event thread runs within two seconds only if the thread is not held
        // by the delayed request.
        assertTrue(free.await(2, TimeUnit.SECONDS), "the event thread is free while the service is slow")
        slow.countDown()
        fun select(first: String, index: Int) {
            var list: ImageList? = null
            // Lists are told apart by their first entry: the category list starts with "Highest
            // Level" and the ranking list with "1. Tamsin".
            waitFor("list with $first") { list = findShowing<ImageList> { it.model.size > 0 && it.model.getElementAt(0).text == first }; list != null }
            onEdt { list!!.selectedIndex = index }
        }
        select("Highest Level", 0)
        select("1. Tamsin", 0)
        waitFor("player card") { findShowing<JLabel> { it.text == "Tamsin the Adventurer" } != null }
        onEdt { SwingUtilities.getWindowAncestor(findShowing<JLabel> { it.text == "Tamsin the Adventurer" }).dispose() }
    }

    @Test @Order(5)
    fun tileImagesAreFetchedAndCachedByMd5() {
        onEdt { ImageCache.requestTileMapping(42) }
        val file = File(FileCache.cacheDir, "art/game/stand-in/tile42.png")
        waitFor("tile 42 on disk") { file.exists() && onEdt { ImageCache.getImage(42) } != null }
        // A known past modification time shows whether the file is written again.
        file.setLastModified(1_000_000_000_000L)
        // Tile 43 reuses tile 42's path with a matching MD5, so the cached file must be used as it
        // is and its time left unchanged.
        onEdt { ImageCache.setMappingForTile(43, "stand-in/tile42", DigestUtils.md5Hex(file.readBytes())) }
        assertTrue(onEdt { ImageCache.getImage(43) } != null)
        assertEquals(1_000_000_000_000L, file.lastModified(), "a matching md5 keeps the cached copy")

        val late = File(FileCache.cacheDir, "art/game/stand-in/late.png")
        // The request and a two-second sleep run in one event-thread block, and the file must
        // still be missing at its end, since its write to the cache is expected on the event
        // thread.
        assertFalse(onEdt { ImageCache.requestImage("stand-in/late") {}; Thread.sleep(2000); late.exists() },
            "a download reaches the cache on the event thread, not while it runs")
        waitFor("late image on disk") { late.exists() }

        web.content.missing += "stand-in/gone.png"
        var answered: Image? = null
        onEdt { ImageCache.requestImage("stand-in/gone") { answered = it } }
        waitFor("the missing image answered") { answered != null }
        assertFalse(File(FileCache.cacheDir, "art/game/stand-in/gone.png").exists(), "an error answer is not kept as the image")
    }

    @Test @Order(7)
    fun builderBrowsesWithBreadcrumbsHistoryAndSearch() {
        onEdt { w.showBuilderDialog() }
        val builder = w.builder!!
        // Texts of every label in the showing ArchBrowser, in component order.
        fun labels() = onEdt { ClientHarness.all(findShowing<ArchBrowser>()!!).filterIsInstance<JLabel>().map { it.text }.toList() }
        fun open(name: String) = onEdt { (findShowing<JLabel> { it.text == name && it.parent is ArchBrowser.Item }!!.parent as ArchBrowser.Item).handleMouse() }
        fun crumb(name: String) = onEdt {
            // Breadcrumbs are underlined HTML labels; the click is delivered by calling each mouse
            // listener with a synthetic MOUSE_CLICKED event.
            findShowing<JLabel> { it.text == "<html><u>$name</u></html>" }!!.let { c -> c.mouseListeners.forEach { it.mouseClicked(MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) } }
        }
        waitFor("root listing") { findShowing<ArchBrowser>() != null && labels() == listOf("floor", "walls", "items", "monsters") }
        open("floor")
        waitFor("floor") { labels() == listOf("wood", "Grass", "Cobblestones") }
        open("wood")
        waitFor("wood") { labels() == listOf("Oak planks", "Pine planks") }
        // Going to floor by breadcrumb adds a history entry, so the first back returns to wood,
        // the folder left.
        crumb("floor")
        waitFor("crumb to floor") { labels().contains("Grass") }
        // History is root, floor, wood, floor: three backs lead to wood, floor and the root, and
        // one forward to floor again.
        onEdt { builder.browser.back() }
        waitFor("back to the folder left") { labels().contains("Pine planks") }
        onEdt { builder.browser.back() }
        waitFor("back to floor") { labels().contains("Grass") }
        onEdt { builder.browser.back() }
        waitFor("back to the root") { labels().contains("monsters") }
        onEdt { builder.browser.forward() }
        waitFor("forward to floor") { labels().contains("Grass") }
        // The "builder" breadcrumb stands for the root listing.
        crumb("builder")
        waitFor("crumb to the root") { labels().contains("monsters") }
        open("floor")
        waitFor("floor again") { labels().contains("Grass") }
        // Opening the entry Grass is expected to select the pencil tool.
        open("Grass")
        assertEquals("pencil", onEdt { builder.tools.selectedTool() })

        // Choosing the search tool opens a BuilderSearch window; invokeLater keeps the test thread
        // free to find its field.
        SwingUtilities.invokeLater { builder.tools.selectTool("search") }
        var field: JTextField? = null
        waitFor("search field") { field = findShowing<JTextField> { SwingUtilities.getWindowAncestor(it) is BuilderSearch }; field != null }
        onEdt { field!!.text = "axe" }
        var results: JList<*>? = null
        waitFor("search hit") { results = findShowing<JList<*>> { SwingUtilities.getWindowAncestor(it) is BuilderSearch && it.model.size == 1 }; results != null }
        onEdt { results!!.selectedIndex = 0 }
        waitFor("preview of the hit") { findShowing<JComponent> { it is JLabel && it.text == "Battle axe" } != null }
        onEdt { field!!.text = "short sword" }
        // A query of two words must give one hit, Short sword, read on the event thread.
        waitFor("a hit for two words") { onEdt { results!!.model.let { it.size == 1 && (it.getElementAt(0) as BuilderSearch.ResultListItem).result.short == "Short sword" } } }
        // The search window is disposed and the builder hidden, so later tests do not find their
        // controls.
        onEdt { SwingUtilities.getWindowAncestor(field).dispose(); builder.isVisible = false }
    }

    @Test @Order(8)
    fun linkSteamToGmailStopsWithoutTheSteamClient() {
        // Signing out first makes the dialog offer Google sign-in again.
        onEdt { SignInWithGoogle(w).signOutOfGoogle() }
        SwingUtilities.invokeLater { LinkAccountsDialog(w) }
        click("Sign in with Google")
        waitFor("signed in") { findShowing<JLabel> { it.text == "You are signed in as: test@example.com" } != null }
        click("Link Accounts")
        // Without the Steam client, linking must report failure and leave Steam sign-in off.
        waitFor("no Steam name") { output().contains("Unable to link accounts. Try again later.") }
        assertFalse(onEdt { SignIn(w).isSignedInToSteam() })
        onEdt { SwingUtilities.getWindowAncestor(findShowing<JLabel> { it.text.orEmpty().startsWith("You are signed in as") }).dispose() }
    }

    @Test @Order(9)
    fun signInFromTheSignInDialogLeadsOnToTheCharacters() {
        // The game connection is dropped before sign-in.
        onEdt { Client.connector?.disconnect() }
        SwingUtilities.invokeLater { w.showGoogleSignInUI() }
        click("Sign in with Google")
        waitFor("characters in the connect dialog") {
            findShowing<JLabel> { it.text == "Signed in as test@example.com" } != null &&
                findShowing<JList<*>> { SwingUtilities.getWindowAncestor(it) is ConnectDialog && it.model.size == 1 } != null
        }
        // The list holds the character created in the third test.
        assertEquals(listOf("tamsin"), CharChooser.cachedChars?.map { it.name })
        click("Cancel")
    }

    /**
     * Runs once after all tests; invokeAndWait makes the disconnect finish before the next test
     * class begins.
     */
    companion object {
        /** Leaves the game stand-in, so tests that connect to their own one start afresh. */
        @JvmStatic @AfterAll
        fun leaveTheGame() = SwingUtilities.invokeAndWait { Client.connector?.disconnect() }
    }
}
