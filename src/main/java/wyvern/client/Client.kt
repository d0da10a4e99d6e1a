/*
 * Desktop client entry point and holder of session state in companion fields. main() calls start()
 * on the shared instance, which sets the default JSON Accept header and a request interceptor,
 * installs the Darcula look and feel, and builds the GameWindow with its ServerConnector. Steam
 * setup then runs on a background thread; its callback starts sign-in on the Swing thread and may
 * start a render loop on another thread. connect() hands host and player data to the connector
 * and, in its callback, either records the session and switches the UI or falls back to
 * disconnect().
 */
package wyvern.client

import com.formdev.flatlaf.FlatDarculaLaf

import java.awt.Color

import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.UIManager

import kong.unirest.Body
import kong.unirest.HttpMethod
import kong.unirest.HttpRequest
import kong.unirest.Interceptor
import kong.unirest.Unirest

import kotlin.concurrent.thread

import wyvern.client.oauth.SignIn
import wyvern.client.util.SimplePubSub

class Client {

  fun start() {
    // Set before any window is built so AWT can open windows.
    System.setProperty("java.awt.headless", "false")

    Unirest
        .config()
        .setDefaultHeader("Accept", "application/json")
        .interceptor(Client.LogInterceptor())

    configureLookAndFeel()

    val gameWin = createGameWindow()

    // Queued before the Steam thread starts, so it reaches the Swing thread ahead of the sign-in
    // work the Steam callback posts.
    SwingUtilities.invokeLater {
      gameWin.onSteamLoaded()
    }

    thread(name = "Steam-Init") {
      Steam.configureSteam(gameWin) {
        SwingUtilities.invokeLater {
          if (Steam.isSteamConfigured) {
            SignIn(gameWin).checkForLinkedGmailAccount()
            if (Config.getBooleanProperty("auto.connect")) {
              gameWin.startSignIn()
            }
          } else {
            System.err.println("Steam not configured, but window is displayed")
          }
        }

        // The render loop runs on its own unnamed thread, outside the Swing thread.
        if (Steam.shouldActiveRender()) {
          thread {
            gameWin.renderLoop()
          }
        }
      }
    }
  }

  private fun createGameWindow(): GameWindow {
    try {
      val window = GameWindow()
      // Both fields are set before "client.created" is published, so subscribers can reach them.
      connector = ServerConnector(window)
      gameWindow = window
      SimplePubSub.publish("client.created")
      return window
    } catch (t: Throwable) {
      t.printStackTrace()
      System.out.flush()
      System.err.flush()
      System.exit(1)
      // System.exit does not return normally; the throw gives the function a result type without a
      // return value.
      throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
  }


  fun connect(host: String, name: String) {
    connector?.let {  connector ->
      connector.setLocalHost(host)
      connector.setUseSSL(Config.isPropertySet("use.ssl"))
      }
    // Marked connected before the result is known; a failed attempt resets it through
    // disconnect().
    connected = true

    val version = getVersionString()
    val gWin = gameWindow!!

    // The current view size is sent so the server knows the display area.
    val width = gWin.getViewSize().width
    val height = gWin.getViewSize().height
    connector!!.let { connector ->
      connector.connect(host, name, version, width, height) {
        if (connector.isConnected) {
          hostname = host
          Config.setHost(host)
          gWin.setMacroMode()
          gWin.connectUI()
          playerName = name
          saveLastLoggedInAlt(name)

          SimplePubSub.publish("client.connected", name)
        } else {
          disconnect()
        }
      }
    }
  }

  fun finishedAuth() {
    gameWindow?.finishedSignIn()
  }

  private fun saveLastLoggedInAlt(name: String) {
    // The name is remembered only when the "save.password" option is set.
    if (Config.isPropertySet("save.password")) {
      Config.setUserProperty("user", name)
      Config.saveUserSettings()
    }
  }

  fun disconnect() {
    val gWin = gameWindow
    if (gWin != null) {
      // The same message is shown whatever caused the disconnect, and the event is published even
      // when no window exists.
      gWin.message("Connection closed by server.")
      connected = false
      gWin.disconnectUI()
    }

    SimplePubSub.publish("client.disconnected")
  }

  fun connected(): Boolean {
    return connected
  }

  private fun configureLookAndFeel() {
    // Tooltips appear after one second.
    ToolTipManager.sharedInstance().initialDelay = 1000
    installDarculaLaf()
  }

  private fun installDarculaLaf() {
    System.setProperty("flatlaf.menuBarEmbedded", "false")
    try {
      UIManager.setLookAndFeel(FlatDarculaLaf())
    } catch (x: Exception) {
      x.printStackTrace()
    }

    // The theme loads even if installing the look and feel failed.
    Theme.load()
  }

  class LogInterceptor : Interceptor {
    override fun onRequest(request: HttpRequest<*>, config: kong.unirest.Config?) {
      if (request.httpMethod == HttpMethod.POST) {
        // A POST without a body, or with a form of several fields (no single part), is skipped.
        // The part is read even when debug logging is off.
        val body = request.body.orElse(null) as Body? ?: return
        val uniPart = body.uniPart() ?: return
        val value = uniPart.value
        if (DEBUG_HTTP_REQUESTS) {
          println("Post " + request.url + ":" + uniPart.name + " ->" + value)
        }
      }
    }
  }

  companion object {
    /**
     * Read once when the class loads; if unset, the version string starts with "null".
     */
    val VERSION: String? = Config.getProperty("client.version")

    var instance: Client = Client()
      internal set
    var playerName: String? = null
    var hostname: String? = null
    private const val DEBUG_HTTP_REQUESTS = false
    private const val DEFAULT_HOST = "127.0.0.1"
    const val DEFAULT_PORT = 2222

    @Volatile
    var connected = false

    var gameWindow: GameWindow? = null
    var connector: ServerConnector? = null
    var port = DEFAULT_PORT
    val DARK_RED = Color(15, 0, 0)

    @JvmStatic
    fun main(argv: Array<String>) {
      // Only a single "-version" or "-v" argument prints the version; with other arguments it
      // would be taken as a host.
      if (argv.size == 1 && (argv[0] == "-version" || argv[0] == "-v")) {
        println(getVersionString())
        System.exit(0)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
      }
      val host = argv.lastOrNull() ?: DEFAULT_HOST

      try {
        instance.start()
      } catch (x: Exception) {
        x.printStackTrace()
        // A failed start still exits with status 0.
        System.exit(0)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
      }

      // The hostname is set only after start() returns, and a blank argument leaves it unchanged.
      if (!host.isBlank()) {
        hostname = host
      }
    }

    fun print(msg: String) {
      val gWin = gameWindow
      if (gWin != null) {
        // With no game window yet, the message is dropped.
        gWin.message(msg)
      }
    }

    fun getVersionString(): String {
      val jvm = System.getProperty("java.version")
      val name = System.getProperty("os.name")
      // For example version "1.2" on Java 17 under Linux gives "1.2/large/Desktop Java 17/Linux".
      return "${VERSION}/large/Desktop Java ${jvm}/${name}"
    }
  }
}
