/*
 * Turns a typed host and player name into a game connection, reporting each outcome through the
 * parent window's message area. The host "wyvern" asks the valet service over HTTP for a JSON
 * answer, and connectToHost decides from it whether to rejoin, start fresh, show an error or ask
 * the player. Any other host is used directly. Every path ends in connectToHostByName, which
 * splits off an optional port into the shared Client.port before calling Client.instance.connect.
 */
package wyvern.client.oauth

import java.io.InputStream
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.StringTokenizer
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import wyvern.client.Client
import wyvern.client.GameWindow
import wyvern.client.ServerConnector
import wyvern.client.dialogs.EscapeDialog
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.client.util.capitalized
import wyvern.rpc.client.TextStyle

class Connect(val parent: GameWindow) {

    fun tryConnecting(host: String, name: String) {
        var host = host
        if (host.startsWith("local") && !host.contains(".")) {
            host = "127.0.0.1"
        }

        // Only the exact string "wyvern" goes through the valet. Anything else is treated as
        // "host" or "host port".
        if (host == "wyvern") {
            requestGameServer(name)
        } else {
            connectToHostByName(host, name)
        }
    }

    private fun requestGameServer(name: String) {
        // The name is URL-encoded so spaces or ampersands cannot break the query string.
        val url = ServerConnector.VALET_URL + "/connect?name=" + URLEncoder.encode(name, "UTF-8")

        println("[STAGING DEBUG] Requesting game server from valet: $url")

        var conn: URLConnection? = null
        var inStream: InputStream? = null
        try {
            conn = URL(url).openConnection()

            // The safe cast gives null for a non-HTTP connection, which is reported like any other
            // scheduler failure.
            val httpConnection = conn as? HttpURLConnection

            if (httpConnection == null) {
                parent.message("Unable to connect to Scheduler")
                return
            }

            // Reading responseCode sends the request. A 503 gets the maintenance message, and any
            // other non-200 code stops here.
            val responseCode = httpConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                parent.message("The server is currently undergoing maintenance. Please try back later.")
                return
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                parent.message("Invalid response: $conn")
                return
            }

            inStream = conn.getInputStream()

            val wr = StringWriter()
            IOUtils.copy(inStream, wr, "UTF-8")
            // Whitespace and control characters up to a space are trimmed before parsing, and
            // malformed JSON throws into the catch below.
            val response = wr.toString().trim { it <= ' ' }
            println("[STAGING DEBUG] Valet response: $response")
            val responseData = JSONObject(response)

            connectToHost(responseData, name)

        } catch (x: Exception) {
            x.printStackTrace()
            parent.message("Unable to connect to Scheduler")
        } finally {
            IOUtils.closeQuietly(inStream)
            IOUtils.close(conn)
        }
    }

    /**
     * Splits on whitespace: "host 4000" returns "host" and sets port 4000. With "host abc" the
     * port stays at the default. A single token comes back unchanged, and tokens after the second
     * are ignored.
     */
    private fun parsePortOption(host: String): String {
        var host = host
        var portText: String

        // Reset on every call so a port from an earlier attempt does not carry over.
        Client.port = Client.DEFAULT_PORT

        val st = StringTokenizer(host)
        if (st.countTokens() > 1) {
            host = st.nextToken()
            portText = st.nextToken()
            try {
                Client.port = Integer.parseInt(portText)
            } catch (xc: Exception) {
                xc.printStackTrace()
            }

        }

        return host
    }

    private fun connectToHost(json: JSONObject, name: String) {
        // Each key is optional, and a missing one becomes null.
        val currentIP = if (json.has("current-ip")) json.getString("current-ip") else null
        val bestIP = if (json.has("best-ip")) json.getString("best-ip") else null
        val error = if (json.has("error")) json.getString("error") else null

        println("[STAGING DEBUG] Valet returned - currentIP: $currentIP, bestIP: $bestIP, error: $error")

        // The branches are checked in order, so a current IP without a best IP reconnects even if
        // an error is also present.
        if (currentIP != null && bestIP == null) {
            //already in a game!
            println("[STAGING DEBUG] Connecting to current server: $currentIP")
            connectToHostByName(currentIP, name)
            return
        } else if (error != null) {
            //error message
            parent.message(error, TextStyle.TEXT_DAMAGE)
            return
        } else if (currentIP == null && bestIP != null) {
            //starting a new game
            println("[STAGING DEBUG] Connecting to best server: $bestIP")
            connectToHostByName(bestIP, name)
            return
        } else if (currentIP != null && bestIP != null && currentIP != bestIP){
            // Constructing the dialog shows it, and because it is modal the call blocks until a
            // button closes it.
            ServerPrompter(currentIP, bestIP, name)
        }
    }

    /**
     * Declared inner so the buttons can reach parent and connectToHostByName.
     */
    private inner class ServerPrompter(val currentIP: String, val bestIP: String, val playerName : String) : EscapeDialog(parent as JFrame) {

        init {

            isUndecorated = true
            val main = SwingUtils.ImageContentPane()
            contentPane = main
            main.layout = BoxLayout(main, BoxLayout.Y_AXIS)

            // title
            SwingUtils.addTitle(main, "Connect to Game Server")

            val prev = WyvernUIButton("Connect to my previous server")
            // The dialog is closed before connecting so the modal block is released first.
            prev.addActionListener {
                closeDialog()
                connectToHostByName(currentIP, playerName)
            }
            main.add(wrapButton(prev))

            val next = WyvernUIButton("Connect to a different server")
            next.addActionListener {
                closeDialog()
                connectToHostByName(bestIP, playerName)
            }
            main.add(wrapButton(next))

            val cancel = WyvernUIButton("Cancel")
            cancel.addActionListener { closeDialog() }
            main.add(wrapButton(cancel))

            //roundcorners
            SwingUtils.roundCorners(this)

            //center on parent
            pack()
            // Runs after pack so the final size is known when centering.
            setLocationRelativeTo(parent)
            // Modality is set before visibility, because showing a modal dialog blocks the caller.
            isModal = true
            isVisible = true
        }

        private fun wrapButton(button: WyvernUIButton): JPanel {
            val wrapper = JPanel()
            // Transparent so the content pane's image shows through, and JPanel's default
            // FlowLayout centers the button.
            wrapper.isOpaque = false
            wrapper.add(button)
            return wrapper
        }
    }

    private fun connectToHostByName(hostName: String, name: String) {
        var host = hostName
        // The message shows the raw input, including any port token.
        parent.message("Connecting to: " + host + " with player " + name.capitalized())
        // Sets Client.port as a side effect before connect is called.
        host = parsePortOption(host)
        try {
            // Connection failures are only printed, and no message reaches the window.
            Client.instance.connect(host, name)
        } catch (xc: Exception) {
            xc.printStackTrace()
        }
    }


}
