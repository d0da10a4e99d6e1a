/*
 * Runs one thread that reads server calls off the socket until the stream ends, an error occurs or
 * shutDown is called. Each process call decodes one message, and the Processor routes it to the
 * Dispatcher. The Dispatcher forwards it to the GameWindow from connector.dispatch, either
 * directly on this thread or queued onto the event thread. Shutting down needs the socket closed
 * first and then shutDown, so the blocked read fails while the closing flag tells run to stay
 * quiet. When the reader stops on its own, it asks the connector to disconnect.
 */
package wyvern.client

import java.io.BufferedInputStream
import java.net.Socket
import java.nio.ByteBuffer
import javax.swing.SwingUtilities
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TIOStreamTransport
import org.apache.thrift.transport.TTransportException
import wyvern.rpc.client.*

/**
 * Reads the server's ClientService calls (Thrift binary protocol, all oneway) from the socket and
 * hands each to the matching GameWindow method. Builder and map calls that touch Swing without
 * hopping to the event thread themselves are run on the event thread, and so are the image-cache
 * calls, as the cache is used there. A viewport resize hops there itself, so it is handed on at
 * once: the map updates queued after it then draw into its buffers.
 */
class ServerReader(server: Socket, private val connector: ServerConnector) : Thread("Server Reader Thread") {
    // The same protocol is given to process as both input and output; with oneway calls nothing is
    // written back to it.
    private val protocol = TBinaryProtocol(TIOStreamTransport(BufferedInputStream(server.getInputStream())))
    // Built once; the processor looks up each incoming method name and calls the matching
    // Dispatcher method with the decoded arguments.
    private val processor = ClientService.Processor(Dispatcher(connector.dispatch))

    // shutDown writes this on another thread while the loop in run reads it, so it is volatile for
    // the change to be seen.
    @Volatile
    private var closing = false

    override fun run() {
        try {
            while (!closing) {
                // Blocks until one whole message has arrived and been dispatched; a closed socket
                // makes it throw, which leaves the loop.
                processor.process(protocol, protocol)
            }
        } catch (e: Exception) {
            // The end of the stream is how the server says goodbye; other errors are printed
            // unless they come from shutting down.
            val endOfStream = e is TTransportException && e.type == TTransportException.END_OF_FILE
            if (!closing && !endOfStream) e.printStackTrace()
        }
        // Only a stop that shutDown did not start reaches the connector, for example the server
        // ending the stream.
        if (!closing) connector.disconnect()
    }

    /** Called after the writer has closed the socket, which ends the blocking read. */
    fun shutDown() {
        // Set before the interrupt so that run, once its read fails, sees closing and neither
        // prints the error nor calls disconnect.
        closing = true
        interrupt()
    }

    private class Dispatcher(private val win: GameWindow) : ClientService.Iface {
        /**
         * Queues the call and returns at once, so the reader goes back to the socket; queued calls
         * run on the event thread in the order they arrived.
         */
        private fun onEdt(call: () -> Unit) = SwingUtilities.invokeLater { call() }

        /**
         * Copies the bytes between position and limit through a duplicate, so the buffer's own
         * position does not move.
         */
        private fun ByteBuffer.bytes(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }

        override fun sendTileMappings(mappings: TileMappings) = onEdt { win.sendTileMappings(mappings) }
        override fun sendTile(tile: Int, image: String, md5: String) = onEdt { win.sendTile(tile, image, md5) }
        /**
         * The bytes are copied here on the reader thread, before the call is queued, so the queued
         * call holds only its own array.
         */
        override fun sendImage(path: String, data: ByteBuffer) = data.bytes().let { onEdt { win.sendImage(path, it) } }
        override fun uncacheImage(path: String) = onEdt { win.uncacheImage(path) }
        /**
         * Not queued: the GameWindow method runs on this reader thread.
         */
        override fun sendMD5List(md5s: StringMap) = win.sendMD5List(md5s)
        override fun fullScreenUpdate(update: FullScreenUpdate) = onEdt { win.fullScreenUpdate(update) }
        override fun partialScreenUpdate(update: PartialScreenUpdate) = onEdt { win.partialScreenUpdate(update) }
        override fun resizeMapView(info: ResizeViewportInfo) = win.resizeMapView(info)
        override fun message(chunks: List<StyleRun>) = win.message(chunks)
        override fun messageText(msg: String) = win.message(msg)
        override fun messageStyled(text: String, style: TextStyle) = win.message(text, style)
        override fun messageWarning(msg: String) = win.messageWarning(msg)
        /**
         * Copies the picture bytes and calls the window directly on the reader thread.
         */
        override fun sendPicture(data: ByteBuffer, text: String, format: ImageFormat, align: ImageAlign, view: OutputView) =
            win.sendPicture(data.bytes(), text, format, align, view)
        override fun sendClientImage(image: ClientImage) = win.sendClientImage(image)
        override fun sendItemList(items: ItemListView) = win.sendItemList(items)
        override fun sendActionList(actions: ActionList) = win.sendActionList(actions)
        override fun sendTextPrompt(prompt: TextPrompt) = win.sendTextPrompt(prompt)
        override fun sendYesNoPrompt(prompt: YesNoPrompt) = win.sendYesNoPrompt(prompt)
        override fun sendOptionsPrompt(prompt: OptionsPrompt) = win.sendOptionsPrompt(prompt)
        override fun sendAlertMessage(alert: AlertMessage) = win.sendAlertMessage(alert)
        override fun dismissAllPopups() = onEdt { win.dismissAllPopups() }
        override fun audioCommand(event: AudioEvent) = win.audioCommand(event)
        override fun add(display: InvDisplay, item: InvAddModify) = win.add(display, item)
        override fun modify(display: InvDisplay, item: InvAddModify) = win.modify(display, item)
        override fun remove(display: InvDisplay, index: Int, bagId: Int) = win.remove(display, index, bagId)
        override fun resend(display: InvDisplay, info: InvResend) = win.resend(display, info)
        override fun sendItemCommands(info: InvInfo) = win.sendItemCommands(info)
        override fun updateStats(update: StatUpdate) = win.updateStats(update)
        override fun setVipStatus(status: VipStatus) = onEdt { win.setVipStatus(status) }
        override fun setName(name: String) = win.setName(name)
        override fun setRange(tile: Int, name: String) = win.setRange(tile, name)
        override fun setLoad(currentLoad: Int, encumberedLoad: Int, burdenedLoad: Int, strainedLoad: Int, immobilizedLoad: Int, name: String) =
            win.setLoad(currentLoad, encumberedLoad, burdenedLoad, strainedLoad, immobilizedLoad, name)
        override fun startPoison() = win.startPoison()
        override fun stopPoison() = win.stopPoison()
        override fun sendSpells(spells: ItemListView) = win.sendSpells(spells)
        override fun sendButtons(buttons: ButtonUpdate) = onEdt { win.sendButtons(buttons) }
        override fun sendMission(update: MissionUpdate) = onEdt { win.sendMission(update) }
        override fun performClientAction(action: ClientAction) = win.performClientAction(action)
        override fun deselectAllTools() = onEdt { win.deselectAllTools() }
        override fun sendBuilderMenu(menu: ActionList) = onEdt { win.sendBuilderMenu(menu) }
        override fun selectArchetype(arch: BuilderArch) = onEdt { win.selectArchetype(arch) }
        override fun editTeleporter(exit: BuilderExit) = onEdt { win.editTeleporter(exit) }
        override fun listTeleporters(exits: ExitList) = onEdt { win.listTeleporters(exits) }
        override fun editExitProps(exit: BuilderObject) = onEdt { win.editExitProps(exit) }
        override fun editObjDesc(obj: BuilderObject) = onEdt { win.editObjDesc(obj) }
        override fun editLever(gates: GateList) = onEdt { win.editLever(gates) }
        override fun resizeMap(info: ResizeMapInfo) = onEdt { win.resizeMap(info) }
        override fun editMapProps(props: MapProperties) = onEdt { win.editMapProps(props) }
        /**
         * Runs on the reader thread; the loop keeps reading afterwards until the stream ends or
         * shutDown is called.
         */
        override fun quit() = win.quit()
    }
}
