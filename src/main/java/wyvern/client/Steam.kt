/*
 * Connects the game client to a running Steam client through the steamworks4j bindings, gets a Web
 * API auth ticket, and passes crown purchases and microtransaction results to the game server as
 * "#steam" commands. configureSteam drives setup in a fixed order: restart check, library load and
 * init, creation of the user, friends and utils interfaces, a callback pump thread, then the
 * ticket request. The caller's Runnable runs once setup fails, the ticket arrives, or a five
 * second timeout passes. gameWin, sessionTicket and sessionCallbacks are shared between the UI
 * thread, the pump thread and the timeout thread.
 */
package wyvern.client

import com.codedisaster.steamworks.SteamAPI
import com.codedisaster.steamworks.SteamAPIWarningMessageHook
import com.codedisaster.steamworks.SteamApps
import com.codedisaster.steamworks.SteamAuth
import com.codedisaster.steamworks.SteamAuthTicket
import com.codedisaster.steamworks.SteamFriends
import com.codedisaster.steamworks.SteamFriendsCallback
import com.codedisaster.steamworks.SteamID
import com.codedisaster.steamworks.SteamLibraryLoaderGdx
import com.codedisaster.steamworks.SteamResult
import com.codedisaster.steamworks.SteamUser
import com.codedisaster.steamworks.SteamUserCallback
import com.codedisaster.steamworks.SteamUtils
import com.codedisaster.steamworks.SteamUtilsCallback
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import wyvern.client.dialogs.CrownsDialog
import wyvern.clientlib.Util
import wyvern.rpc.client.TextStyle
import wyvern.rpc.client.TextStyle.TEXT_DAMAGE
import wyvern.rpc.client.TextStyle.TEXT_ECHO
import wyvern.rpc.client.TextStyle.TEXT_PLAIN

object Steam {
    private const val WYVERN_APP_ID = 1541710
    const val STEAM_SANDBOX_TESTING = false

    private lateinit var gameWin: GameWindow

    /**
     * When set, the restart check is skipped and most init failures are shown as red messages
     * instead of failing silently.
     */
    private val isDevBox = Config.isPropertySet("show.dev.connect")
    private val devLogging = Config.isPropertySet("dev.logging")

    /**
     * User property key under which a microtransaction command that could not be sent is kept
     * until processPendingTransactions replays it.
     */
    private const val CONFIG_KEY = "txn.cmd"

    /**
     * Set true only after a ticket request is issued, and cleared by the pump thread when its loop
     * ends.
     */
    var isSteamConfigured: Boolean = false

    // Tick interval for SteamAPI.runCallbacks()
    private const val ticksPerSecond = 60
    /**
     * Integer division gives 1000 / 60 = 16, so the loop sleeps 16 ms, a little over 60 ticks per
     * second.
     */
    private const val tickIntervalMillis = (1000 / ticksPerSecond).toLong()
    /**
     * Set by the pump thread when its loop ends; while it is true the loop stops.
     */
    internal val shuttingDown = AtomicBoolean()

    // Auth ticket stuff
    private var userAuthTicket: SteamAuthTicket? = null
    /**
     * Receives the raw ticket bytes in setSessionTicket and is cleared before each new request; a
     * ticket longer than the remaining 2560 bytes would make put throw.
     */
    private val userAuthTicketData = ByteBuffer.allocateDirect(2560)
    /**
     * Null until onGetTicketForWebApi delivers a ticket, and reset to null by cancelAuthTicket.
     */
    var sessionTicket: String? = null
        private set

    /**
     * Runnables waiting for a ticket; the list is synchronized because the timeout thread and the
     * pump thread both remove from it.
     */
    internal var sessionCallbacks: MutableList<Runnable> = Collections.synchronizedList(ArrayList())

    /**
     * Held so sendPurchaseToServer can read the SKU after startCrownPurchase returns.
     */
    private var purchaseItem: CrownsDialog.CrownListItem? = null

    // Steam API interfaces
    private var user: SteamUser? = null
    private val userCallback = MySteamUserCallback()

    private var friends: SteamFriends? = null
    private val friendsCallback = MySteamFriendsCallback()

    /**
     * Configures the Steam client and retrieves authentication information
     * to communicate with the server.
     */
    fun configureSteam(gameWindow: GameWindow, callback: Runnable) {
        // Stored first because message, showError and devLog all read gameWin, which would throw
        // if it were still unset.
        gameWin = gameWindow

        // With use.steam off, startup goes on at once without any Steam calls.
        if (!Config.getBooleanProperty("use.steam")) {
            callback.run()
            return
        }

        // A true result means Steam will launch the game itself, so this copy exits.
        if (needToRestartFromSteam() && !isDevBox) {
            exitProcess(0)
        }

        if (initSteam()) {
            registerCallbacks()
            startCallbackLoop()

            // A true result means the request was issued; the callback then runs later from
            // onGetTicketForWebApi or the timeout, so it must not run here too.
            if (getNewAuthTicket(callback)) {
                isSteamConfigured = true
                if (isDevBox) {
                    message("Steam connection initialized", TEXT_ECHO)
                }
                return
            }
        }

        // Reached when init or the ticket request fails, so startup continues without Steam.
        callback.run()
    }

    /**
     * @return true if Steam is configured and the game is not running on a Steam Deck.
     */
    fun shouldActiveRender(): Boolean {
        return isSteamConfigured && !isSteamRunningOnSteamDeck()
    }

    /**
     * @return true if Steam reports that it is running on a Steam Deck.
     *         @see com.codedisaster.steamworks.SteamUtils.isSteamRunningOnSteamDeck()
     */
    fun isSteamRunningOnSteamDeck(): Boolean {
        // Returns false before registerCallbacks has created clientUtils.
        return clientUtils?.isSteamRunningOnSteamDeck() ?: false
    }

    /**
     * Initiate a purchase request for the indicated crowns item.
     */
    fun startCrownPurchase(item: CrownsDialog.CrownListItem) {
        // Stored before the check so the item is known even when the purchase is refused.
        purchaseItem = item

        // sanity check
        if (userAuthTicket == null) {
            gameWin.message("Crown purchase failed. Are you logged into Steam?")
            return
        }

        sendPurchaseToServer()
    }

    private fun needToRestartFromSteam(): Boolean {
        // Dev boxes never restart, and an exception from the check is treated as no restart
        // needed.
        return if (isDevBox) {
            false
        } else {
            try {
                SteamAPI.restartAppIfNecessary(WYVERN_APP_ID)
            } catch (x: Exception) {
                false
            }
        }
    }

    /**
     * Loads the libs and initializes the Steam connection.
     * Will fail if the Steam client is not running.
     */
    private fun initSteam(): Boolean {
        // Checking for the process first avoids loading native libraries when no client is there
        // to talk to.
        if (!isSteamProcessRunning()) {
            return if (isDevBox) {
                showError("Steam client is not running")
            } else {
                false
            }
        }

        try {
            SteamAPI.loadLibraries(SteamLibraryLoaderGdx())
        } catch (x: Throwable) {
            return if (isDevBox) {
                showError("Could not load Steam libraries: ${x.message ?: x.javaClass.simpleName}")
            } else {
                false
            }
        }

        // Unlike the other failures, a false result from SteamAPI.init shows an error on every
        // box.
        return try {
            if (!SteamAPI.init()) {
                showError("Unable to initialize Steam API")
            } else {
                true
            }
        } catch (x: Throwable) {
            if (isDevBox) {
                showError("Error initializing Steam: ${x.message ?: x.javaClass.simpleName}")
            } else {
                false
            }
        }
    }

    private fun isSteamProcessRunning(): Boolean {
        return if (STEAM_SANDBOX_TESTING)
            true
        else try {
            // The mac test runs before the win test because "darwin" contains "win" and would
            // otherwise be sent to tasklist.
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            val p = when {
                os.contains("mac") || os.contains("darwin") -> Runtime.getRuntime().exec(arrayOf("pgrep", "-x", "steam_osx"))
                os.contains("win") -> Runtime.getRuntime().exec(arrayOf("tasklist", "/FI", "IMAGENAME eq steam.exe"))
                else -> Runtime.getRuntime().exec(arrayOf("pgrep", "-x", "steam")) // linux
            }
            p.waitFor()
            // An exit code of 0 from the listing command counts as Steam running.
            p.exitValue() == 0
        } catch (x: Exception) {
            devLog("Could not check if Steam is running: ${x.message}")
            // If the check itself fails, Steam is assumed to be running so init is still tried.
            true
        }
    }

    private fun startCallbackLoop() {
        // On JVM exit the hook releases the interfaces and shuts the API down, whether the exit
        // came from the game or from onSteamShutdown.
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    devLog("Running shutdown hook")
                    unregisterCallbacks()
                    SteamAPI.shutdown()
                } catch (x: Exception) {
                    devLog("shutdown hook: $x")
                }
            }
        })

        // runCallbacks dispatches Steam events on this thread, so every callback class below runs
        // here, not on the UI thread.
        thread {
            try {
                while (SteamAPI.isSteamRunning() && !shuttingDown.get()) {
                    SteamAPI.runCallbacks()
                    Thread.sleep(tickIntervalMillis)
                }

                // Once Steam stops, shouldActiveRender and isSignedInToSteam start returning
                // false.
                shuttingDown.set(true)
                isSteamConfigured = false
            } catch (x: Exception) {
                shuttingDown.set(true)
            }
        }
    }

    /**
     * Null until registerCallbacks runs.
     */
    private var clientUtils: SteamUtils? = null

    /**
     * Forwards Steam warnings to devLog; msgLevel is not used.
     */
    private val clMessageHook = SteamAPIWarningMessageHook { msgLevel: Int, msg: String? ->         
        // We will just output the message if it exists.
        if(msg != null) { 
            devLog(msg)
        }
    }

    private val steamUtilsCallback: SteamUtilsCallback = object : SteamUtilsCallback {

        // Exiting here lets the shutdown hook run unregisterCallbacks and SteamAPI.shutdown.
        override fun onSteamShutdown() {
            super.onSteamShutdown()
            // Steam asked the game to quit, so halt the JVM.

            devLog("Steam client requested shutdown.")
            System.exit(0)
            // Should NOT get here - but add a throw here in case System.exit DOES return.
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }

    /**
     * Must follow a successful SteamAPI.init, since building each interface registers its callback
     * object with the API.
     */
    private fun registerCallbacks() {
        devLog("registering callbacks")
        user = SteamUser(userCallback)
        friends = SteamFriends(friendsCallback)

        // Add a Steam API warning hook to output messages to the app Server Output
        // Add user utilities callback handlers for Steam process such as
        // Steam client shutdown event.
        clientUtils = SteamUtils(steamUtilsCallback).also {
            it.setWarningMessageHook(clMessageHook)
        }
    }

    internal fun unregisterCallbacks() {
        // The ticket is cancelled before user is disposed, because cancelAuthTicket needs user.
        clientUtils?.dispose()
        devLog("unregistering callbacks")
        cancelAuthTicket()
        user?.dispose()
        friends?.dispose()
    }

    /**
     * Sends "#steam crowns <sku> <ticket> <language>"; any exception, including a null
     * clientInput, is reported and returns false.
     */
    private fun sendPurchaseToServer(): Boolean {
        try {
            val ticket = sessionTicket

            if (ticket == null) {
                showError("Error: Invalid auth ticket. Try restarting the game.")
                return false
            }

            // purchaseItem is non-null here because startCrownPurchase sets it before calling
            // this.
            val sku = purchaseItem!!.sku

            val lang = SteamApps().currentGameLanguage

            val cmd = "#steam crowns $sku $ticket $lang"
            message("Sending purchase details to server...")
            gameWin.clientInput!!.sendCommand(cmd)

            return true
        } catch (x: Exception) {
            return showError("An error occurred while authenticating with Steam.")
        }

    }

    /**
     * Cancelling first leaves sessionTicket null until the new ticket arrives.
     */
    private fun getNewAuthTicket(callback: Runnable): Boolean {
        cancelAuthTicket()
        val steamUser = user ?: return false

        userAuthTicketData.clear()
        // The callback is listed before the request is made so a fast response can still find it.
        sessionCallbacks.add(callback)

        // After 5 s the callback runs without a ticket only if it is still listed; since remove
        // returns true for just one caller, the timeout and onGetTicketForWebApi cannot both run
        // it.
        thread(name = "Steam-Auth-Timeout") {
            Thread.sleep(5000)
            if (sessionCallbacks.remove(callback)) {
                devLog("Steam auth ticket timeout - calling callback anyway")
                // Continue without the ticket.
                callback.run()
            }
        }

        return try {
            // The ticket bytes are not returned here; they arrive later through
            // onGetTicketForWebApi.
            userAuthTicket = steamUser.getAuthTicketForWebApi(null)
            true
        } catch (x: Exception) {
            sessionCallbacks.remove(callback)
            showError("An error occurred while authenticating with Steam.")
            false
        }
    }

    /**
     * Returns true if the player is signed into Steam
     */
    fun isSignedInToSteam(): Boolean {
        // email is non-null exactly when steamID is, so this needs the user interface, a Steam ID
        // and a received ticket.
        return isSteamConfigured && user != null && email != null && sessionTicket != null
    }

    /**
     * Parses the SteamID's string form as base 16, so a string "1A" gives 26.
     */
    val steamID: Long?
        get() = user?.steamID?.toString()?.toLong(16)

    val email: String?
        get() = steamID?.let { "$it@steam.id" }

    /**
     * Returns the player's Steam name (not to be confused with their
     * Wyvern name).
     */
    val steamName: String?
        get() = friends?.personaName

    /**
     * Stores the hex-encoded auth ticket string for use when communicating with the server
     */
    fun setSessionTicket(ticketData: ByteArray) {
        val ticket = Util.bytesToHex(ticketData)
        // put advances the buffer position, so this relies on the clear in getNewAuthTicket before
        // each new ticket.
        userAuthTicketData.put(ticketData)
        sessionTicket = ticket
    }

    private fun cancelAuthTicket() {
        // Steam is told to cancel only a valid ticket, but both fields are cleared either way.
        if (haveValidAuthTicket()) {
            try {
                devLog("Auth ticket cancelled")
                user?.cancelAuthTicket(userAuthTicket)
            } catch (ignored: Exception) {
            }
        }
        userAuthTicket = null
        sessionTicket = null
    }

    private fun haveValidAuthTicket(): Boolean {
        return userAuthTicket?.isValid == true
    }

    /**
     * Retries any pending transactions that may have failed the last time
     * the client closed.
     */
    fun processPendingTransactions() {
        try {
            // Returns quietly when nothing is stored; the property is removed only after
            // sendCommand succeeds, so a failed send keeps it for the next try.
            val cmd = Config.getProperty(CONFIG_KEY) ?: return
            devLog("processPendingTransactions: sending $cmd")
            gameWin.clientInput!!.sendCommand(cmd)
            Config.removeUserProperty(CONFIG_KEY)
            Config.saveUserSettings()
        } catch (x: Exception) {
            devLog("processPendingTransactions: $x")
        }
    }

    /**
     * @return true if there's a pending Wyvern Crowns transaction that needs to
     * be processed
     */
    fun hasPendingTransaction(): Boolean {
        return Config.hasProperty(CONFIG_KEY)
    }

    /**
     * Returns false so callers can write return showError(...).
     */
    private fun showError(msg: String): Boolean {
        message(msg, TEXT_DAMAGE)
        return false
    }

    private fun message (msg: String) {
        message(msg, TEXT_PLAIN)
    }

    private fun message(msg: String, style: TextStyle) {
        // Messages are dropped while serverOutput is null.
        gameWin.serverOutput?.message(msg, style)
    }

    internal fun devLog(msg: String) {
        if (devLogging) {
            gameWin.serverOutput?.message("STEAM: $msg", TEXT_ECHO)
        }
    }

    /**
     * Logs Steam friend events; only the overlay event changes game state.
     */
    class MySteamFriendsCallback : SteamFriendsCallback {

        override fun onPersonaStateChange(steamID: SteamID?, change: SteamFriends.PersonaChange?) {
            devLog("Persona state change: $change")
        }

        override fun onGameOverlayActivated(active: Boolean, userInitiated: Boolean, appID: Int) {
            devLog("Game overlay activated: $active")
            // When the overlay opens, the builder is hidden and popups are closed.
            gameWin.overlay = active
            if (active) {
                gameWin.builder?.let { it.isVisible = false }
                gameWin.dismissAllPopups()
            }
        }

        override fun onGameLobbyJoinRequested(steamIDLobby: SteamID?, steamIDFriend: SteamID?) {
            devLog("Game lobby join requested for friend: $steamIDFriend")
        }

        override fun onAvatarImageLoaded(steamID: SteamID?, image: Int, width: Int, height: Int) {
            devLog("Avatar image loaded for: $steamID")
        }

        override fun onFriendRichPresenceUpdate(steamIDFriend: SteamID?, appID: Int) {
            devLog("Friend rich presence update for friend: $steamIDFriend")
        }

        override fun onGameRichPresenceJoinRequested(steamIDFriend: SteamID?, connect: String?) {
            devLog("Game rich presence join request for friend: $steamIDFriend")
        }

        override fun onGameServerChangeRequested(server: String?, password: String?) {
            devLog("Game server change requested for server: $server")
        }
    }

    class MySteamUserCallback : SteamUserCallback {

        override fun onValidateAuthTicket(steamID: SteamID, response: SteamAuth.AuthSessionResponse, ownerSteamID: SteamID) {
            devLog("onValidateAuthTicket: $response")
        }

        override fun onMicroTxnAuthorization(appID: Int, orderID: Long, authorized: Boolean) {
            // Authorized orders are finalized and others cancelled, so order 42 when denied sends
            // "#steam cancel-tx 42".
            val cmd = if (authorized)
                "#steam finalize-tx $orderID"
            else
                "#steam cancel-tx $orderID"

            devLog("onMicroTxnAuthorization: Sending command: $cmd")

            try {
                // the clientInput might be null if the player has not logged in yet
                gameWin.clientInput!!.sendCommand(cmd)
            } catch (x: Exception) {
                // store it for the next time the player starts the game
                Config.setUserProperty(CONFIG_KEY, cmd)
                // processPendingTransactions replays the stored command.
                gameWin.message("An error occurred while processing your transaction.\nThe game will retry the next time you connect.")
            }
        }

        override fun onEncryptedAppTicket(result: SteamResult) {
            devLog("onEncryptedAppTicket: $result")
        }

        /**
         * Runs on the pump thread; the ticket is stored whatever the result value is.
         */
        override fun onGetTicketForWebApi(authTicket: SteamAuthTicket, result: SteamResult, ticketData: ByteArray) {
            setSessionTicket(ticketData)
            // The ticket is stored first, so every waiting callback sees sessionTicket set. Each
            // one is taken off the list at once, so the timeout thread cannot run it again.
            val callbacks = synchronized(sessionCallbacks) { sessionCallbacks.toList().also { sessionCallbacks.clear() } }
            // The callbacks run outside the lock, so one that touches sessionCallbacks cannot
            // block on it.
            callbacks.forEach { it.run() }
        }
    }
}
