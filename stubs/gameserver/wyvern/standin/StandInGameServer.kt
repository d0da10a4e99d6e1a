/*
 * A plain stand-in for the game server, not the real game server: no game, just a small fixed
 * map, one player position and a few items, on loopback. It reads the client's JSON registration
 * line and its text commands, and answers with the oneway calls of ClientService (Thrift binary
 * protocol).
 *
 * Start: wyvern.standin.StandInGameServer [port]  (or -Dgameserver.port=N; 2222 by default)
 *
 * Besides the client's own requests it knows these stand-in triggers, for messages nothing in
 * the client asks for:
 *   stand-in prompt text|yesno|options|items|actions|alert   one prompt of that kind
 *   stand-in audio music|sound|alert [play|stop|gain|stopall] [G]
 *                                                            an audioCommand with gain G (0.5 if not
 *                                                            given); music and sounds loop until stopped
 *   stand-in picture inline|save                             sendPicture (INLINE or CAMERA_ROLL)
 *   stand-in action N [data]                                 performClientAction(N, data)
 *   stand-in load                                            setLoad
 *   stand-in range                                           setRange
 *   stand-in poison on|off                                   startPoison / stopPoison
 *   stand-in dismiss                                         dismissAllPopups
 *   stand-in bag                                             a bag with two items
 * The builder menu (#builder menu) offers: #builder props, #builder resizeinfo,
 * #builder teleporter, #builder exitprops and #builder lever.
 */
package wyvern.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TIOStreamTransport
import org.json.JSONObject
import wyvern.rpc.client.*
import wyvern.stubs.web.ContentStandIn

class StandInGameServer(port: Int = DEFAULT_PORT) : Closeable {
    private val server = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Every line the clients sent, in order. */
    val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): StandInGameServer {
        thread(name = "Stand-in Game Server", isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (x: Exception) { break }
                thread(name = "Stand-in Session", isDaemon = true) { Session(socket).run() }
            }
        }
        return this
    }

    override fun close() = server.close()

    class Item(val id: Int, var name: String, val tile: Int, var desc: String = "")

    private inner class Session(private val socket: Socket) {
        private val out = ClientService.Client(TBinaryProtocol(TIOStreamTransport(BufferedOutputStream(socket.getOutputStream()))))
        private var name = "player"
        private var viewW = 15
        private var viewH = 13
        private var mapName = "Stand-in Yard"
        private var mapPath = "stand-in/yard"
        private var mapW = 15
        private var mapH = 13
        private var outdoors = true
        private var ambient = AmbientLight.SHADED
        private var lights = true
        private var px = 3
        private var py = 3
        private val inv = mutableListOf(Item(101, "a short sword", 11), Item(102, "a wooden shield", 12), Item(103, "a red potion", 13))
        private val gnd = mutableListOf(Item(104, "some gold coins", 14), Item(105, "a dusty scroll", 15))
        private val bag = mutableListOf(Item(401, "a silver ring", 16), Item(402, "a bone key", 17))  // bag 7
        private val buttons = mutableMapOf(1 to "look", 2 to "inventory", 3 to "missions")
        // Map objects by position: the teleporter, its destination, a lever, a gate and a chest.
        private val things = mutableMapOf(
            (10 to 3) to Item(201, "a teleporter", 20), (12 to 9) to Item(202, "a landing pad", 23),
            (6 to 8) to Item(203, "a lever", 21), (8 to 8) to Item(204, "a gate", 22), (4 to 10) to Item(205, "a chest", 24)
        )
        private var exitDest = 3 to 3
        private var exitMsg = "Whoosh!"
        private var exitFlags = mutableListOf(true, false, false) // automatic, invisible, askMap
        private var wired = false

        fun run() {
            try {
                val input = socket.getInputStream().bufferedReader(Charsets.UTF_8)
                register(JSONObject(input.readLine() ?: return))
                while (true) {
                    val line = input.readLine() ?: break
                    heard.add(line)
                    try {
                        command(line.trim())
                    } catch (x: RuntimeException) {
                        text("The stand-in could not read \"$line\": $x", TextStyle.TEXT_WARNING)
                    }
                    if (line.trim() == "quit") break
                }
            } catch (x: Exception) {
                if (!socket.isClosed) x.printStackTrace()
            } finally {
                socket.close()
            }
        }

        private fun register(json: JSONObject) {
            name = json.optString("name", name)
            viewW = json.optString("width", "15").toInt()
            viewH = json.optString("height", "13").toInt()
            out.setName(name)
            out.setVipStatus(VipStatus().apply { level = 0 })
            // Optional numbers need their setters, which mark them as set (assigning the field does not).
            out.updateStats(StatUpdate().setHp(40).setMaxHp(50).setSp(20).setMaxSp(30).setLevel(3).setXp(1200).setXpForLevel(2000)
                .setXpForCurrentLevel(800).setShout(5).setMaxShout(10).setFood(70).setMaxFood(100).setGold(250L))
            fullUpdate()
            out.resend(InvDisplay.INVENTORY, resend(inv))
            out.resend(InvDisplay.GROUND, resend(gnd))
            sendButtons()
            out.sendMission(MissionUpdate().apply { angle = 90; state = MissionState.VISIBLE })
            out.message(listOf(run("Welcome to the stand-in yard, ${name}! ", TextStyle.TEXT_SYSTEM),
                run("This is a plain stand-in, not the real game server.", TextStyle.TEXT_INFO)))
        }

        private fun command(line: String) {
            val args = line.split(" ").filter { it.isNotEmpty() }
            val verb = args.firstOrNull() ?: return
            val rest = line.substringAfter(verb).trim()
            when (verb) {
                "#refresh" -> fullUpdate()
                "#view" -> {
                    viewW = args[1].toInt(); viewH = args[2].toInt()
                    out.resizeMapView(ResizeViewportInfo().apply { width = viewW; height = viewH })
                    fullUpdate()
                }
                in STEPS -> STEPS.getValue(verb).let { (dx, dy) -> move(dx, dy) }
                "mouse" -> move(Integer.signum(args[1].toInt() - px), Integer.signum(args[2].toInt() - py))
                "#tile" -> args[1].toInt().let { out.sendTile(it, tilePath(it), tileMd5(it)) }
                "#md5" -> out.sendMD5List(StringMap().apply { mappings = args.drop(1).associateWith { tileMd5(it) } })
                "#spells" -> out.sendSpells(ItemListView().apply {
                    title = "Spells"
                    items = listOf(listItem("fireball", "Fireball", 30), listItem("heal", "Heal", 31))
                })
                "#spell-actions" -> out.sendActionList(ActionList().apply {
                    title = rest; actions = listOf("Cast", "Describe"); commands = listOf("cast $rest", "describe $rest")
                })
                "#commands" -> out.sendItemCommands(InvInfo().apply {
                    display = when (args[1]) { "inv" -> InvDisplay.INVENTORY; "gnd" -> InvDisplay.GROUND; else -> InvDisplay.BAG }
                    bagId = if (display == InvDisplay.BAG) args[2].toInt() else 0
                    itemId = args[if (display == InvDisplay.BAG) 3 else 2].toInt()
                    commands = if (display == InvDisplay.GROUND) listOf("get", "examine") else listOf("drop", "examine", "move up", "move down")
                })
                "sel" -> select(args)
                "get" -> transfer(gnd, InvDisplay.GROUND, inv, InvDisplay.INVENTORY, args[1].removePrefix("#").toInt() - 1)
                "drop" -> transfer(inv, InvDisplay.INVENTORY, gnd, InvDisplay.GROUND, args[1].removePrefix("#").toInt() - 1)
                "inv-drag" -> {
                    // "inv-drag inv|gnd FROM TO insert", or "inv-drag bag 7 FROM TO insert"
                    val (list, display) = when (args[1]) { "inv" -> inv to InvDisplay.INVENTORY; "bag" -> bag to InvDisplay.BAG; else -> gnd to InvDisplay.GROUND }
                    val from = if (display == InvDisplay.BAG) 3 else 2
                    val item = list.removeAt(args[from].toInt())
                    list.add(args[from + 1].toInt().coerceIn(0, list.size), item)
                    out.resend(display, resend(list).apply { if (display == InvDisplay.BAG) bagId = 7 })
                }
                "adjust" -> inv.indexOfFirst { it.id == args[2].toInt() }.let { i ->
                    val j = if (args[3] == "up") i - 1 else i + 1
                    if (i >= 0 && j in inv.indices) { inv.add(j, inv.removeAt(i)); out.resend(InvDisplay.INVENTORY, resend(inv)) }
                }
                "missions" -> {
                    out.sendMission(MissionUpdate().apply { angle = 45; state = MissionState.VICINITY })
                    text("Your mission: find the chest in the yard.", TextStyle.TEXT_INFO)
                }
                "button-bar" -> if (args.getOrNull(1) == "config") out.sendTextPrompt(TextPrompt().apply {
                    title = "Button ${args[2]}"; message = "Command for button ${args[2]}:"; command = "button-bar set ${args[2]} %1"
                }) else if (args.getOrNull(1) == "set") {
                    buttons[args[2].toInt()] = args.drop(3).joinToString(" ")
                    sendButtons()
                }
                "say" -> out.message(listOf(run("$name says: ", TextStyle.TEXT_TALK), run(rest, TextStyle.TEXT_PLAIN)))
                "tell" -> out.message(listOf(run("You tell ${args.getOrNull(1)}: ", TextStyle.TEXT_TELL),
                    run(rest.substringAfter(" ", ""), TextStyle.TEXT_PLAIN)))
                "shout" -> out.message(listOf(run("$name shouts: ", TextStyle.TEXT_SHOUT), run(rest, TextStyle.TEXT_PLAIN)))
                "bug" -> text("Bug noted, thank you: $rest", TextStyle.TEXT_INFO)
                "look" -> text("You are in $mapName at $px,$py.", TextStyle.TEXT_PLAIN)
                "quit" -> text("Goodbye.", TextStyle.TEXT_SYSTEM)
                "#noaudio", "#endmusic", "#endsound", "#close-bag" -> {} // noted in heard; no reply
                "#builder" -> builder(args, line)
                "#map" -> map(args, line)
                "stand-in" -> standIn(args)
                else -> if (verb.startsWith("button-bar-")) {
                    text("Button ${verb.removePrefix("button-bar-")}: ${buttons[verb.removePrefix("button-bar-").toIntOrNull()]}", TextStyle.TEXT_ECHO)
                } else {
                    text("The stand-in does not know \"$line\".", TextStyle.TEXT_WARNING)
                }
            }
        }

        private fun select(args: List<String>) {
            val list = if (args[1] == "gnd") gnd else inv
            val id = args.firstOrNull { it.startsWith("id=") }?.removePrefix("id=")?.toIntOrNull() ?: return
            val index = list.indexOfFirst { it.id == id }
            when {
                index < 0 -> return
                args.last() == "drop" -> transfer(inv, InvDisplay.INVENTORY, gnd, InvDisplay.GROUND, index)
                args.last() == "get" -> transfer(gnd, InvDisplay.GROUND, inv, InvDisplay.INVENTORY, index)
                else -> text("You ${args.last()} ${list[index].name}.", TextStyle.TEXT_PLAIN)
            }
        }

        private fun transfer(from: MutableList<Item>, fromDisplay: InvDisplay, to: MutableList<Item>, toDisplay: InvDisplay, index: Int) {
            if (index !in from.indices) return
            val item = from.removeAt(index)
            out.remove(fromDisplay, index, 0)
            to.add(item)
            out.add(toDisplay, addModify(item, to.size - 1))
        }

        private fun move(dx: Int, dy: Int) {
            val nx = (px + dx).coerceIn(1, mapW - 2)
            val ny = (py + dy).coerceIn(1, mapH - 2)
            val old = TilePosition().apply { x = px; y = py }
            px = nx; py = ny
            out.partialScreenUpdate(PartialScreenUpdate().apply {
                objects = objectsAt(setOf(old.x to old.y, px to py))
                extraInvalRegions = mutableSetOf(old)
            })
        }

        // ------------------------------------------------------------ builder

        private fun builder(args: List<String>, line: String) {
            val x = args.getOrNull(2)?.toIntOrNull() ?: 0
            val y = args.getOrNull(3)?.toIntOrNull() ?: 0
            when (args.getOrNull(1)) {
                "on", "off" -> text("Builder mode ${args[1]}.", TextStyle.TEXT_INFO)
                "menu" -> out.sendBuilderMenu(ActionList().apply {
                    title = "Builder"
                    actions = listOf("Map properties...", "Resize map...", "Teleporter destination...", "Teleporter properties...", "Lever wiring...")
                    commands = listOf("#builder props", "#builder resizeinfo", "#builder teleporter", "#builder exitprops", "#builder lever")
                })
                "lookxy" -> when (things[x to y]?.tile) {
                    20 -> builder(listOf("#builder", "teleporter"), line)
                    21 -> builder(listOf("#builder", "lever"), line)
                    null -> text("Terrain at $x,$y: ${if (isWall(x, y)) "wall" else "grass"}.", TextStyle.TEXT_INFO)
                    else -> out.editObjDesc(builderObject(x, y))
                }
                "dropper" -> out.selectArchetype(BuilderArch().apply {
                    val thing = things[x to y]
                    path = "arch/stand-in/${thing?.name?.substringAfterLast(' ') ?: if (isWall(x, y)) "wall" else "grass"}"
                    name = thing?.name ?: path.substringAfterLast('/'); setCost(10)
                    image = ArchImage().apply { this.path = tilePath(thing?.tile ?: terrainTile(x, y)); tile = thing?.tile ?: terrainTile(x, y) }
                })
                "pencil" -> {
                    things[x to y] = Item(300 + x * 40 + y, args.drop(4).joinToString(" ").substringAfterLast('/'), 25)
                    out.partialScreenUpdate(PartialScreenUpdate().apply { objects = objectsAt(setOf(x to y)) })
                }
                "eraser" -> {
                    things.remove(x to y)
                    out.partialScreenUpdate(PartialScreenUpdate().apply {
                        objects = objectsAt(setOf(x to y)); extraInvalRegions = mutableSetOf(TilePosition().apply { this.x = x; this.y = y })
                    })
                }
                "undo", "redo" -> text("Nothing to ${args[1]} in the stand-in.", TextStyle.TEXT_INFO)
                "lights" -> { lights = !lights; fullUpdate() }
                "seeInvis" -> text("See invisible toggled.", TextStyle.TEXT_INFO)
                "destinationMaps" -> out.listTeleporters(ExitList().apply {
                    title = "Teleporters"
                    exits = listOf(exit(10, 3, exitDest), exit(12, 9, 10 to 3))
                })
                "setExit" -> { exitDest = args[6].toInt() to args[7].toInt(); text("Exit at ${args[3]},${args[4]} now leads to ${exitDest.first},${exitDest.second}.", TextStyle.TEXT_INFO) }
                "setExitPropsXY" -> {
                    exitFlags = mutableListOf(args[5].toBoolean(), args[6].toBoolean(), args[7].toBoolean())
                    exitMsg = args.drop(8).joinToString(" ")
                    text("Exit properties set.", TextStyle.TEXT_INFO)
                }
                "setShortXY" -> things[x to y]?.let { it.name = args.drop(5).joinToString(" "); text("Short description set.", TextStyle.TEXT_INFO) }
                "setDescXY" -> things[x to y]?.let { it.desc = args.drop(5).joinToString(" "); text("Description set.", TextStyle.TEXT_INFO) }
                "setLeverTargets" -> { wired = args.size > 5; text("Lever wired to ${(args.size - 5) / 3} gate(s).", TextStyle.TEXT_INFO) }
                "props" -> out.editMapProps(MapProperties().apply {
                    name = mapName; path = mapPath; outdoors = this@Session.outdoors; mapWidth = mapW; mapHeight = mapH; startX = 3; startY = 3
                })
                "resizeinfo" -> out.resizeMap(ResizeMapInfo().apply {
                    name = mapPath; width = mapW; height = mapH; terrainCost = 5; mapJpg = ByteBuffer.wrap(mapJpeg())
                })
                "teleporter" -> out.editTeleporter(exit(10, 3, exitDest))
                "exitprops" -> out.editExitProps(builderObject(10, 3).apply {
                    exitProps = ExitProps().setAutomatic(exitFlags[0]).setInvisible(exitFlags[1]).setAskMap(exitFlags[2]).apply { teleportMsg = exitMsg }
                })
                "lever" -> out.editLever(GateList().apply {
                    lever = builderObject(6, 8); allGates = listOf(builderObject(8, 8))
                    terrain = listOf(TerrainRecord().apply { tile = 1 }); wiredUp = listOf(wired)
                })
                else -> text("The stand-in builder does not know \"$line\".", TextStyle.TEXT_WARNING)
            }
        }

        private fun map(args: List<String>, line: String) {
            when (args.getOrNull(1)) {
                "setProps" -> {
                    mapPath = args[2]; outdoors = args[5] == "outdoor"
                    ambient = AmbientLight.findByValue(args[6].toInt().coerceIn(0, 5)) ?: AmbientLight.SHADED
                    mapName = args.drop(7).joinToString(" ")
                    text("Map properties set: $mapName.", TextStyle.TEXT_INFO)
                    fullUpdate()
                }
                "resize", "create" -> {
                    if (args[1] == "create") { mapPath = args[2]; mapName = args.drop(6).joinToString(" ") }
                    mapW = args[3].toInt(); mapH = args[4].toInt()
                    px = px.coerceIn(1, mapW - 2); py = py.coerceIn(1, mapH - 2)
                    text("Map ${args[1]}: $mapPath is now ${mapW}x$mapH.", TextStyle.TEXT_INFO)
                    out.deselectAllTools()
                    fullUpdate()
                }
                else -> text("The stand-in does not know \"$line\".", TextStyle.TEXT_WARNING)
            }
        }

        // ------------------------------------------------------------ stand-in triggers

        private fun standIn(args: List<String>) {
            val what = args.getOrNull(2) ?: ""
            when (args.getOrNull(1)) {
                "prompt" -> when (what) {
                    "text" -> out.sendTextPrompt(TextPrompt().apply { title = "Name"; message = "Name your pet:"; command = "say My pet is %1" })
                    "yesno" -> out.sendYesNoPrompt(YesNoPrompt().apply {
                        title = "Rest"; message = "Rest here?"; yesCommand = "say yes"; noCommand = "say no"; yesTitle = "Rest"; noTitle = "Go on"
                    })
                    "options" -> out.sendOptionsPrompt(OptionsPrompt().apply {
                        title = "Options"; command = "say options"
                        options = listOf(PromptOption().apply { desc = "Brief" }, PromptOption().apply { desc = "Verbose" })
                        settings = listOf(true, false); internalNames = listOf("brief", "verbose")
                    })
                    "items" -> out.sendItemList(ItemListView().apply {
                        title = "Pick one"; items = inv.map { listItem(it.id.toString(), it.name, it.tile) }; sharedCommand = "say I pick %1"
                    })
                    "actions" -> out.sendActionList(ActionList().apply { title = "Do"; actions = listOf("Wave", "Bow"); commands = listOf("say *waves*", "say *bows*") })
                    "alert" -> out.sendAlertMessage(AlertMessage().apply { title = "Alert"; message = "The stand-in alerts you." })
                }
                "audio" -> out.audioCommand(AudioEvent().apply {
                    type = when (what) { "music" -> AudioType.MUSIC; "alert" -> AudioType.ALERT; else -> AudioType.SOUND }
                    op = when (args.getOrNull(3)) { "gain" -> AudioOp.SET_GAIN; "stop" -> AudioOp.STOP; "stopall" -> AudioOp.STOP_ALL; else -> AudioOp.PLAY }
                    path = if (type == AudioType.MUSIC) "music/stand-in.mid" else "sounds/stand-in.mp3"
                    id = "stand-in-$what"; setGain(args.getOrNull(4)?.toDouble() ?: 0.5)
                })
                "picture" -> out.sendPicture(ByteBuffer.wrap(png(Color.ORANGE)), "stand-in picture", ImageFormat.PNG, ImageAlign.CENTER,
                    if (what == "save") OutputView.CAMERA_ROLL else OutputView.INLINE)
                "action" -> out.performClientAction(ClientAction().apply { opcode = what.toInt(); data = args.drop(3).joinToString(" ") })
                "load" -> out.setLoad(30, 50, 70, 90, 110, "Light")
                "range" -> out.setRange(11, "a short sword")
                "poison" -> if (what == "off") out.stopPoison() else out.startPoison()
                "dismiss" -> out.dismissAllPopups()
                "bag" -> out.resend(InvDisplay.BAG, resend(bag).apply { bagId = 7 })
                else -> text("Stand-in triggers: prompt, audio, picture, action, load, range, poison, dismiss, bag.", TextStyle.TEXT_WARNING)
            }
        }

        // ------------------------------------------------------------ map and messages

        private fun isWall(x: Int, y: Int) = x <= 0 || y <= 0 || x >= mapW - 1 || y >= mapH - 1

        private fun terrainTile(x: Int, y: Int) = if (isWall(x, y)) 2 else if (x in 6..8 && y in 5..6) 3 else 1

        private fun fullUpdate() = out.fullScreenUpdate(FullScreenUpdate().apply {
            terrain = (0 until viewW).map { x -> (0 until viewH).map { y -> terrainRecord(x, y) } }
            objects = objectsAt((0 until viewW).flatMap { x -> (0 until viewH).map { y -> x to y } }.toSet())
            this.lights = if (this@Session.lights) listOf(Light().apply { xOffset = px; yOffset = py; radius = 4 }) else listOf()
            ambient = this@Session.ambient
        })

        // Water cells get borders from the grass around them.
        private fun terrainRecord(x: Int, y: Int) = TerrainRecord().apply {
            tile = terrainTile(x, y)
            if (tile == 3) borders = BorderRecord().apply {
                setWestNeighbor(terrainTile(x - 1, y)); setNorthNeighbor(terrainTile(x, y - 1))
                setEastNeighbor(terrainTile(x + 1, y)); setSouthNeighbor(terrainTile(x, y + 1))
                if (westNeighbor != 3) { setWestTopBorder(1); setWestBottomBorder(1) }
                if (northNeighbor != 3) { setNorthLeftBorder(1); setNorthRightBorder(1) }
                if (eastNeighbor != 3) { setEastTopBorder(1); setEastBottomBorder(1) }
                if (southNeighbor != 3) { setSouthLeftBorder(1); setSouthRightBorder(1) }
            }
        }

        private fun objectsAt(cells: Set<Pair<Int, Int>>): List<ObjectRecord> =
            things.filterKeys { it in cells }.map { (at, item) -> objectRecord(at.first, at.second, item.tile) } +
                if ((px to py) in cells) listOf(objectRecord(px, py, 10)) else listOf()

        private fun objectRecord(x: Int, y: Int, t: Int) = ObjectRecord().apply { tile = t; viewXOffset = x; viewYOffset = y }

        private fun mapJpeg(): ByteArray {
            val img = BufferedImage(mapW * 16, mapH * 16, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            for (x in 0 until mapW) for (y in 0 until mapH) {
                g.color = when (terrainTile(x, y)) { 2 -> Color.GRAY; 3 -> Color.BLUE; else -> Color.GREEN.darker() }
                g.fillRect(x * 16, y * 16, 16, 16)
            }
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }

        private fun sendButtons() = out.sendButtons(ButtonUpdate().apply {
            buttons = this@Session.buttons.map { (n, c) -> ButtonInfo().setNumber(n).apply { title = c.take(1).uppercase(); cmd = c } }
        })

        private fun builderObject(x: Int, y: Int) = BuilderObject().apply {
            mapX = x; mapY = y
            val thing = things[x to y]
            if (thing != null) { shortDesc = thing.name; item = listItem(thing.id.toString(), thing.desc, thing.tile) }
        }

        private fun exit(x: Int, y: Int, dest: Pair<Int, Int>) = BuilderExit().apply {
            src = location(x, y); this.dest = location(dest.first, dest.second)
            arch = BuilderArch().apply { path = "arch/stand-in/teleporter"; name = "teleporter at $x,$y"; image = ArchImage().apply { path = tilePath(20); tile = 20 } }
        }

        private fun location(x: Int, y: Int) = BuilderLocation().apply { mapPath = this@Session.mapPath; mapX = x; mapY = y }

        private fun text(s: String, style: TextStyle) = out.messageStyled(s, style)
    }

    companion object {
        const val DEFAULT_PORT = 2222

        private val STEPS = mapOf(
            "n" to (0 to -1), "s" to (0 to 1), "e" to (1 to 0), "w" to (-1 to 0), "ne" to (1 to -1), "nw" to (-1 to -1),
            "se" to (1 to 1), "sw" to (-1 to 1), "north" to (0 to -1), "south" to (0 to 1), "east" to (1 to 0), "west" to (-1 to 0)
        )

        /** The tile path the content stand-in serves a PNG for. */
        fun tilePath(tile: Int) = "stand-in/tile$tile"

        fun tileMd5(tile: Int) = tileMd5(tilePath(tile))

        /** The MD5 of the PNG the content stand-in serves for an image path: the client compares this. */
        fun tileMd5(path: String): String = md5(ContentStandIn.placeholderPng(path)).joinToString("") { "%02x".format(it) }

        private fun md5(bytes: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(bytes)

        fun png(color: Color): ByteArray {
            val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { this.color = color; fillRect(0, 0, 32, 32); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        private fun run(s: String, style: TextStyle) = StyleRun().apply { text = s; this.style = style }

        private fun listItem(id: String, d: String, t: Int) = ListItem().setTile(t).apply { itemId = id; desc = d }

        private fun resend(items: List<Item>) = InvResend().apply {
            names = items.map { it.name }; tiles = items.map { it.tile }; itemIds = items.map { it.id }; bagId = 0
        }

        private fun addModify(item: Item, at: Int) = InvAddModify().apply {
            name = item.name; itemId = item.id; tile = item.tile; index = at.toShort(); replace = false; bagId = 0
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("gameserver.port", DEFAULT_PORT)
            StandInGameServer(port).start()
            println("Stand-in game server on 127.0.0.1:$port (not the real game server)")
            Thread.currentThread().join()
        }
    }
}
