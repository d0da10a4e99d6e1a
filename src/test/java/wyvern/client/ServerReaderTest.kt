/*
 * Checks that a ServerReader on the client end of a loopback socket pair turns Thrift binary calls
 * into changes in the shared game window, and marks its connector disconnected when the stream
 * ends. withReader builds the socket pair, starts the reader and hands the server end to each test
 * body.
 */
package wyvern.client

import java.net.ServerSocket
import java.net.Socket
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TIOStreamTransport
import org.junit.jupiter.api.Test
import wyvern.rpc.client.ClientService

class ServerReaderTest {
    private val window = ClientHarness.window

    /** Opens a loopback socket pair and starts a ServerReader on the client's end. */
    private fun <T> withReader(body: (server: Socket, connector: ServerConnector) -> T): T =
        ServerSocket(0).use { listener ->
            val clientEnd = Socket("127.0.0.1", listener.localPort)
            val serverEnd = listener.accept()
            val connector = ServerConnector(window)
            // Set to true first so that endOfStreamDisconnects sees a real change to false, and
            // not a state that was already there.
            connector.isConnected = true
            ServerReader(clientEnd, connector).start()
            // The server end closes when the body returns, and the listener closes after it.
            serverEnd.use { body(it, connector) }
        }

    @Test
    fun serverCallReachesGameWindow() = withReader { server, _ ->
        val service = ClientService.Client(TBinaryProtocol(TIOStreamTransport(server.getOutputStream())))
        // The call is written to the server end's output stream, and the reader on the other end
        // carries it to the window, so the test polls for it rather than checking once.
        service.messageText("hello from the server")
        ClientHarness.waitFor("the message in the output") {
            window.serverOutput!!.text.contains("hello from the server")
        }
    }

    @Test
    fun endOfStreamDisconnects() = withReader { server, connector ->
        server.shutdownOutput()
        ClientHarness.waitFor("the disconnect") { !connector.isConnected }
    }
}
