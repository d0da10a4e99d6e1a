/*
 * Opens a plain or SSL socket to the game server on a background thread, then continues on the
 * Swing event thread. There it starts a reader and writer on the socket, registers the client with
 * the supplied parameters, and reports progress to the GameWindow. The SSL choice must be set
 * before connect, since openHost reads it when the thread runs. Every failure after the socket
 * exists goes through disconnect, which stops the writer and reader, clears isConnected and tells
 * the window. clientCommand queues text on the writer and does nothing while no writer exists.
 */
package wyvern.client

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import javax.net.ssl.SSLException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

class ServerConnector(val dispatch: GameWindow) {
    /**
     * Set true only after the reader and writer are built; shutDown sets it back to false.
     */
    var isConnected = false
    private var useSSL = false
    private var socket: Socket? = null
    private var reader: ServerReader? = null
    private var writer: ClientWriter? = null
    private var localHost: String? = null

    fun setLocalHost(localHost: String) {
        this.localHost = localHost
    }

    fun setUseSSL(ssl: Boolean) {
        useSSL = ssl
    }

    /**
     * params must contain "host"; the whole map is later passed to registerClient. The callback
     * runs once the attempt finishes, whatever the outcome; with no host it runs immediately on
     * the caller's thread.
     */
    fun connect(params: Map<String, String>, callback: Runnable?) {
        dispatch.message("Connecting to server...")
        val host = params["host"]
        if (host == null) {
            System.err.println("No host passed to connect()")
            callback?.run()
            return
        }
        // openHost calls this listener on the event thread, with a null socket when the attempt
        // failed.
        openHost(host, Client.port, object : ConnectionAttemptListener {
            override fun onConnectionAttempted(socket: Socket?) {
                onConnected(socket, params)
                callback?.run()
            }
        })
    }

    private fun onConnected(socket: Socket?, params: Map<String, String>) {
        // A null socket needs no handling here, because openHost has already shown the error and
        // disconnected.
        if (socket != null) {
            this@ServerConnector.socket = socket
            try {
                // If ServerReader succeeds but ClientWriter throws, reader is left set, and
                // disconnect shuts it down.
                reader = ServerReader(socket, this)
                writer = ClientWriter(socket, this)
            } catch (x: Exception) {
                dispatch.message("Failed to start socket readers")
                // No reader and writer exist yet to close the connected socket.
                runCatching { socket.close() }
                disconnect()
                return
            }
            // The flag is set before registration, so register's failure paths rely on disconnect
            // to clear it again.
            isConnected = true
            reader!!.start()
            writer!!.start()
            if (!register(params)) {
                dispatch.message("registration failed")
                disconnect()
                return
            }
            // The window hears it is connected only after registration succeeds.
            dispatch.connected()
        }
    }

    // convenience method
    fun connect(host: String, name: String, version: String, width: Int, height: Int, callback: Runnable?) {
        // All values are strings, e.g. width 800 becomes "800". setUUID adds a "uuid" key.
        val params = mutableMapOf<String, String>()
        params["name"] = name
        params["version"] = version
        params["width"] = width.toString()
        params["height"] = height.toString()
        params["host"] = host
        setUUID(params)
        connect(params, callback)
    }

    private fun setUUID(params: MutableMap<String, String>) {
        // The id is generated once, uppercased, and saved to user settings, so later connections
        // send the same uuid.
        var uuid = Config.getProperty("uuid")
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().uppercase()
            Config.setUserProperty("uuid", uuid)
            Config.saveUserSettings()
        }
        params["uuid"] = uuid
    }

    private interface ConnectionAttemptListener {
        // Receives the connected socket, or null if the attempt failed.
        fun onConnectionAttempted(socket: Socket?)
    }

    private fun openHost(host: String, port: Int, listener: ConnectionAttemptListener) {
        // The blocking connect runs off the event thread so the UI stays responsive. Both outcomes
        // are delivered back through invokeLater.
        thread {
            try {
                val s = if (useSSL) {
                    createSSLSocket()
                } else {
                    Socket()
                }
                // Disabling Nagle's algorithm lets short commands go out without delay.
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
                SwingUtilities.invokeLater { listener.onConnectionAttempted(s) }
            } catch (x: Throwable) {
                // The SSL hint appears only when SSL is enabled and the exception, or its direct
                // cause, is an SSLException; deeper causes do not match.
                val sslHint = if (useSSL && (x is SSLException || x.cause is SSLException)) {
                    "\n\nSSL connection failed. If the server doesn't use SSL, " +
                            "set use.ssl=false in ~/.client.ini"
                } else {
                    ""
                }
                val msg = "Unable to connect to game server." + sslHint +
                        "\nPlease visit: https://www.game-host.example/troubleshooting for instructions on how to connect."
                SwingUtilities.invokeLater {
                    // showError disconnects and reports before the listener gets null, so
                    // connect's callback runs after the error is shown.
                    showError(msg, x)
                    listener.onConnectionAttempted(null)
                }
            }
        }
    }

    private fun createSSLSocket(): SSLSocket {
        // The socket is created unconnected so openHost can connect it with its own timeout, just
        // like a plain Socket.
        val sslSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket() as SSLSocket
        // HTTPS endpoint identification, so the host name is verified against the certificate.
        val params = SSLParameters()
        try {
            params.endpointIdentificationAlgorithm = "HTTPS"
        } catch (e: Throwable) {
        }
        sslSocket.sslParameters = params
        return sslSocket
    }

    // Registers the client and returns false if registration failed.
    private fun register(params: Map<String, String>): Boolean {
        dispatch.message("Registering with server - please wait...")
        try {
            // Both a false result and an exception disconnect and return false. Only the exception
            // path prints a message and a stack trace.
            if (writer!!.registerClient(params)) {
                dispatch.message("Connected to server.")
                return true
            }
            disconnect()
        } catch (x: Exception) {
            dispatch.message("Unable to connect to server.")
            x.printStackTrace()
            disconnect()
        }
        return false
    }

    /**
     * Returns whatever enqueue returns, or null when there is no writer, in which case the command
     * is dropped.
     */
    fun clientCommand(command: String) = writer?.enqueue(command)

    internal fun disconnect() {
        // Exceptions are swallowed. If shutDown throws, the window is not told it was
        // disconnected.
        try {
            shutDown()
            dispatch.disconnected()
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Close and disconnect network connections
     */
    private fun shutDown() {
        // The writer is stopped before the reader, and both references are cleared, so repeated
        // calls skip work already done.
        isConnected = false
        writer?.shutdown()
        writer = null
        reader?.shutDown()
        reader = null
    }

    /**
     * Shutdown and display error to user.
     */
    private fun showError(msg: String, x: Throwable) {
        disconnect()
        dispatch.errorConnecting(msg, x)
    }

    companion object {
        private const val LOCAL_VALET = false
        private const val PROD_VALET_URL = "https://valet.game-host.example"
        private const val STAGING_VALET_URL = "http://203.0.113.10"
        private const val LOCAL_VALET_URL = "http://localhost:8080"
        // The system property "valet.service.url" (e.g. a stand-in on this machine) wins; otherwise use
        // the staging URL only if the system property "staging.valet.service" is explicitly set to "true"
        val VALET_URL = (System.getProperty("valet.service.url") ?: if (System.getProperty("staging.valet.service") == "true") STAGING_VALET_URL else PROD_VALET_URL).also {
            // Runs once, when the companion object is first initialized, and prints the chosen URL
            // and the raw staging property to standard output.
            println("[STAGING DEBUG] Using valet URL: $it")
            println("[STAGING DEBUG] staging.valet.service property: ${System.getProperty("staging.valet.service")}")
        }
        /**
         * Timeout in milliseconds passed to Socket.connect, so an attempt gives up after 10
         * seconds.
         */
        const val CONNECT_TIMEOUT = 10_000
    }
}
