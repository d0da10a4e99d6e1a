package wyvern.client

import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import wyvern.client.oauth.SignIn
import wyvern.clientlib.RPCConstants

/**
 * A single thread drains the queue and writes each message as one UTF-8 line to the socket.
 */
class ClientWriter
constructor(private val server: Socket, private val connector: ServerConnector) : Thread("Client Writer Thread"),
    RPCConstants {
    private var out: OutputStreamWriter? = null

    @Volatile
    private var closing = false
    private val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue()

    init {
        out = OutputStreamWriter(
            BufferedOutputStream(server.getOutputStream()),
            "UTF-8"
        )
    }

    private fun clientCommand(command: String) {
        val out = this.out
        if (out != null) {
            out.write(command, 0, command.length)
            // The newline ends a message, which is why appendJson escapes newlines inside values.
            out.write("\n", 0, 1)
            out.flush()
        }
    }

    /**
     * Constructs the packet for the client registration and enqueues it.
     * @return `true` if the packet is enqueued; false otherwise.
     */
    fun registerClient(params: Map<String, String>): Boolean {
        try {
            val sb = StringBuilder(1000)
            sb.append("{")

            // A missing required field throws here. The catch below turns that into a user message
            // and a false result.
            val name = params["name"] ?: throw IllegalArgumentException("'name' required")
            val ver = params["version"] ?: throw IllegalArgumentException("'version' required")
            val w = params["width"] ?: throw IllegalArgumentException("'width' required")
            val h = params["height"] ?: throw IllegalArgumentException("'height' required")

            appendJsonComma(sb, "name", name)
            appendJsonComma(sb, "version", ver)
            appendJsonComma(sb, "width", w)
            appendJsonComma(sb, "height", h)

            // build is optional, default is used if not found in the map
            val build = if (params.containsKey("build")) params["build"] else BUILD_VERSION
            // Map values are non-null Strings, so build can only be the given value or
            // BUILD_VERSION.
            appendJsonComma(sb, "build", build!!)

            // uuid is needed to resume a session while it is running.
            // NB: This will work only if the server side also knows the uuid.
            if (params.containsKey("uuid")){
                // found in map; but if it is null, we got a condition where
                // there is a uuid in the map but we cannot find it.  Throw.
                val uuid = params["uuid"] ?: throw IllegalArgumentException("uuid required")
                appendJsonComma(sb, "uuid", uuid)
            }

            // add the oauth parameters
            appendOAuthParams(sb)

            // remove trailing comma
            if (sb[sb.length - 1] == ',') sb.deleteCharAt(sb.length - 1)

            sb.append("}")

            enqueue(sb.toString())
        }
        catch (x: Exception) {
            // log this to the console and to the user's message window
            x.printStackTrace()
            connector.dispatch.message("Unable to connect to server.")
            return false
        }

        return true
    }

    /**
     * Append OAuth parameters from the sign-in credentials.  Nothing is
     * appended if there is no game window or no credentials.
     */
    private fun appendOAuthParams(sb: StringBuilder) {
        val gameWin = Client.gameWindow ?: return
        val credentials = SignIn(gameWin).getCredentials()
        if (credentials == null) {
            gameWin.messageWarning("Unable to fetch credentials!")
            return
        }

        appendJsonComma(sb, "email", credentials.email)
        appendJsonComma(sb, "oauthProvider", credentials.provider)
        appendJsonComma(sb, "oauthToken", credentials.authToken)
    }

    private fun appendJsonComma(
        sb: StringBuilder,
        key: String,
        value: String?
    ) {
        appendJson(sb, key, value)
        sb.append(",")
    }

    private fun appendJson(
        sb: StringBuilder,
        key: String,
        value: Any?
    ) {
        sb.append("\"").append(key).append("\":")
        // appendJsonComma passes String?, so from there values are always quoted. A null value
        // becomes the quoted text "null".
        if (value is Int) {
            sb.append(value)
        } else {
            // default to string, escaped so it cannot break the JSON or the line protocol
            val str = value.toString()
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
            sb.append("\"").append(str).append("\"")
        }
    }

    fun enqueue(msg: String) {
        queue.put(msg)
    }

    override fun run() {
        try {
            // If shutdown ran before the thread started, nothing is written.
            if (closing) return
            enterWriteLoop()
            shutdown()
        } catch (e: Exception) {
            if (!closing) {
                // only print the stack trace if it is NOT on shutdown
                e.printStackTrace()
            }
            connector.disconnect()
        }
    }

    @Synchronized
    fun enterWriteLoop() {
        while (!closing) {
            // This blocks until a message arrives, and a message taken after shutdown is dropped.
            val line = queue.take()

            // Check immediately after grabbing a line to make sure we have not
            // been shut down while the 'take' statement was parked.
            if (closing) break
            try {
                clientCommand(line)
            } catch (x: Exception) {
                // A write failure ends the loop, after which run() calls shutdown().
                connector.disconnect()
                break
            }
        }
    }

    fun shutdown() {
        // closing is set before the socket is closed, so the exception this causes in the writer
        // is not printed.
        closing = true
        // Wakes a writer parked in take; it sees closing and leaves the loop without writing.
        queue.put("")
        try {
            // the out can go null if the close is being called a bit early.
            if (out != null) {
                out!!.close()
            }
            server.close()
            out = null
        } catch (e: Exception) {
            // ignore
        }
    }

    companion object {
        // todo: this needs to be maintained elsewhere
        const val BUILD_VERSION = "10.0.0"
    }
}
