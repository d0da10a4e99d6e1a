/*
 * Plays the client against the server StandInPlay runs, one feature per test. The features are
 * connecting, map drawing and zoom, output styling and chat routing, inventory moves, stats,
 * spells and toolbar, prompts, audio, pictures, the compass, and client actions. send() passes a
 * line as if the player typed it, and the server's answers drive the client. Results are read from
 * the client's models, its drawn map image and its output document, or through field() from
 * private members. heard() waits for the lines the client sends back.
 */
package wyvern.client

import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JSlider
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.text.StyleConstants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import wyvern.client.ClientHarness.waitFor
import wyvern.client.StandInPlay.click
import wyvern.client.StandInPlay.components
import wyvern.client.StandInPlay.connected
import wyvern.client.StandInPlay.field
import wyvern.client.StandInPlay.heard
import wyvern.client.StandInPlay.outputText
import wyvern.client.StandInPlay.send
import wyvern.client.StandInPlay.shown
import wyvern.client.StandInPlay.waitForOutput
import wyvern.client.music.AudioManager
import wyvern.common.util.FileCache
import wyvern.rpc.client.AudioEvent
import wyvern.rpc.client.AudioOp
import wyvern.rpc.client.AudioType
import wyvern.rpc.client.MissionState
import wyvern.rpc.client.TextStyle
import wyvern.standin.StandInGameServer
import wyvern.stubs.web.ContentStandIn

class PlayTest {
    /**
     * Each access calls connected(), so every test starts with a live connection.
     */
    private val win: GameWindow get() = connected()

    @Test
    fun connectRegisterAndDisconnect() {
        val w = win
        // Right after connecting, the account has VIP level 0 and 40 hit points.
        assertEquals(0, w.getEffectiveVipLevel())
        assertEquals(40, w.statModel.hp)
        waitForOutput("plain stand-in")
        // Fetches the window's sign-in menu item by its field name.
        val signIn = field<JMenuItem>(w, "signInMenuItem")
        click(ClientHarness.openDialog { signIn.doClick() }, "OK")
        SwingUtilities.invokeAndWait { w.playerDisconnect() }
        // After the disconnect, both the connected flag and the player name must have cleared
        // before the output and menu state are checked.
        waitFor("the socket to close") { !Client.connected && w.statModel.playerName == null }
        waitForOutput("Connection closed by server.")
        waitFor("Sign In enabled again") { signIn.isEnabled }
        connected()
    }

    @Test
    fun mapUpdatesViewportChangeAndZoomBound() {
        val w = win
        val map = w.mapDisplay!!
        // Samples the centre pixel of tile (x, y) in the map's drawing buffer at 32 px per tile;
        // tile (2, 3) is read at (80, 112).
        fun pixel(x: Int, y: Int) = field<BufferedImage>(map, "tmpImage").getRGB(x * 32 + 16, y * 32 + 16)
        // The reference colour is the centre pixel of the placeholder image for tile path 10,
        // which the player tile is drawn with.
        val player = ContentStandIn.placeholderPng(StandInGameServer.tilePath(10)).let {
            javax.imageio.ImageIO.read(it.inputStream()).getRGB(16, 16)
        }
        send("#refresh")
        // Only inner tiles are searched, skipping the border row and column on each side. x is the
        // first column that holds the player, and y is the row within it.
        waitFor("the player drawn") { (1 until map.tileWidth - 1).any { x -> (1 until map.tileHeight - 1).any { pixel(x, it) == player } } }
        val x = (1 until map.tileWidth - 1).first { x -> (1 until map.tileHeight - 1).any { pixel(x, it) == player } }
        val y = (1 until map.tileHeight - 1).first { pixel(x, it) == player }
        send("s")
        // Moving south must put the player one tile lower and leave the old tile without it.
        // Moving north must bring the player back.
        waitFor("the player one cell south") { pixel(x, y + 1) == player && pixel(x, y) != player }
        send("n")
        waitFor("the player back") { pixel(x, y) == player }
        // The full update that follows a resize is drawn into the resized buffers, even while the
        // event thread is busy as the answer comes in.
        val size = "${map.tileWidth} ${map.tileHeight}"
        // Sleeping inside invokeAndWait holds the event thread for 500 ms right after the resize
        // command goes out.
        SwingUtilities.invokeAndWait { w.clientInput!!.sendCommand("#view 11 9"); Thread.sleep(500) }
        waitFor("the player drawn after the resize") { map.tileWidth == 11 && pixel(x, y) == player }
        // Restores the viewport size that was saved before the resize.
        send("#view $size")
        fun wheel(rotation: Int) = SwingUtilities.invokeAndWait {
            map.dispatchEvent(MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_BLOCK_SCROLL, 1, rotation))
        }
        // Twenty block-scroll notches in each direction stop at the bounds rather than stepping
        // past them: zoom is 400 after rolling one way and 100 after rolling the other.
        wheel(-20)
        assertEquals(400, field<Int>(map, "zoom"))
        wheel(20)
        assertEquals(100, field<Int>(map, "zoom"))
    }

    @Test
    fun typedCommandStyledOutputAndChatRouting() {
        val w = win
        // With chat option 0, says go to the chat pane and not to the main output. With option 1
        // (below), a shout is expected in the main output.
        SwingUtilities.invokeAndWait { w.setChatOption(0) }
        SwingUtilities.invokeAndWait { w.clientInput!!.text = "bug the well is dry"; w.inputRouter!!.sendCommand() }
        waitForOutput("Bug noted, thank you: the well is dry")
        send("say hello there")
        val chat = field<ServerOutput>(w, "chatOutput")
        waitFor("chat in the chat pane") { outputText(chat).contains("tester says: hello there") }
        assertTrue(!outputText().contains("says: hello there"))
        val doc = chat.styledDocument
        val at = outputText(chat).indexOf("tester says")
        // The character at the start of the say line carries every attribute of the TEXT_TALK
        // style of the chat pane.
        assertTrue(doc.getCharacterElement(at).attributes.containsAttributes(chat.getStyle(TextStyle.TEXT_TALK)))
        SwingUtilities.invokeAndWait { w.setChatOption(1) }
        send("shout anyone?")
        waitForOutput("tester shouts: anyone?")
    }

    @Test
    fun inventoryAddRemoveResendMenuAndDrag() {
        val w = win
        send("#refresh")
        val inv = w.inventoryDisplay as InventoryDisplay
        val gnd = w.groundDisplay as InventoryDisplay
        waitFor("lists") { inv.model.size >= 1 && gnd.model.size >= 1 }
        val (invSize, gndSize) = inv.model.size to gnd.model.size
        val handler = gnd.transferHandler
        // Dropping inventory row 0 onto the ground list sends "drop #1", so the command counts
        // rows from 1.
        SwingUtilities.invokeAndWait { handler.importData(gnd, InvTransferHandler.InvTransferable(0, "x", InventoryDisplay.INV)) }
        assertEquals("drop #1", heard("drop #"))
        waitFor("item dropped") { inv.model.size == invSize - 1 && gnd.model.size == gndSize + 1 }
        // The icon of the row arrives after the list update, so the wait repeats until the
        // renderer has one.
        waitFor("the row's icon") {
            (inv.cellRenderer.getListCellRendererComponent(inv, inv.model.getElementAt(0), 0, false, false) as javax.swing.JLabel).icon != null
        }
        SwingUtilities.invokeAndWait {
            // A right-button press on row 0 asks the server for "#commands inv" and shows the
            // popup built from its answer.
            inv.itemSelected(0, MouseEvent(inv, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3))
        }
        heard("#commands inv")
        val menu = StandInPlay.shownPopup()
        SwingUtilities.invokeAndWait { components(menu, javax.swing.JMenuItem::class.java).first { it.text == "drop" }.doClick() }
        heard("sel inv id=")
        waitFor("second drop") { gnd.model.size == gndSize + 2 }
        // An inventory-sourced transferable dropped on the inventory list still counts as taking
        // from the ground, because its source is GROUND.
        SwingUtilities.invokeAndWait { inv.transferHandler.importData(inv, InvTransferHandler.InvTransferable(0, "x", InventoryDisplay.GROUND)) }
        waitFor("item taken") { inv.model.size == invSize - 1 }
        val first = gnd.getTextValueAt(0)
        send("inv-drag gnd 0 2 true")
        // After the server moves ground item 0 to 2 and resends the list, the old first item is
        // accepted at index 1 or 2.
        waitFor("ground resent") { gnd.getTextValueAt(1) == first || gnd.getTextValueAt(2) == first }
        send("stand-in bag")
        waitFor("the bag") { w.bagDisplays[7] != null }
        val bag = w.bagDisplays[7]!!
        SwingUtilities.invokeAndWait { bag.invDisplay.transferHandler.importData(bag.invDisplay, InvTransferHandler.InvTransferable(0, "x", InventoryDisplay.BAG)) }
        // Dropping into bag 7 sends an inv-drag line that names the bag and the source row.
        heard("inv-drag bag 7 0 ")
        SwingUtilities.invokeAndWait { bag.dispose() }
    }

    @Test
    fun statsVipLoadRangeAndPoison() {
        val m = win.statModel
        // These are the values the server sends on connect.
        assertEquals(50, m.maxHp)
        assertEquals(250L, m.gold)
        assertEquals(0, m.vipLevel)
        send("stand-in load")
        send("stand-in range")
        send("stand-in poison on")
        waitFor("load, range, poison") { m.loadName == "Light" && m.rangeName == "a short sword" && m.poisoned }
        send("stand-in poison off")
        waitFor("poison off") { !m.poisoned }
        SwingUtilities.invokeAndWait { m.setLevel(m.level, m.xpForNextLevel) }
        // After setLevel, both xp meters show the xp still needed, xpForNextLevel - xp.
        assertEquals(m.xpForNextLevel - m.xp, field<CapsuleGauge>(field<StatView>(win, "statsView"), "xpMeter").value)
        assertEquals(m.xpForNextLevel - m.xp, field<CapsuleGauge>(field<BottomStatView>(win, "bottomStatView"), "xpMeter").value)
    }

    @Test
    fun toolbarAndSpells() {
        val w = win
        val spells = field<SpellView>(w, "spellView")
        send("#spells")
        // Selecting the first of the two spells asks the server for its actions, and picking entry
        // 0 sends the cast.
        waitFor("spells") { spells.model.size == 2 }
        SwingUtilities.invokeAndWait { spells.itemSelected(0, MouseEvent(spells, 0, 0, 0, 1, 1, 1, false)) }
        heard("#spell-actions Fireball")
        StandInPlay.pick(shown(PopupList::class.java, "Fireball"), 0)
        assertEquals("cast Fireball", heard("cast "))
        val toolbar = field<ToolBar>(w, "toolbar")
        // Toolbar button 1 is labelled "L"; clicking it sends "button-bar-1". The later
        // "button-bar set 4 wave" from the server must add a button 4 labelled "W".
        waitFor("buttons") { components(toolbar, ToolBar.ToolButton::class.java).any { it.number == 1 && it.text == "L" } }
        SwingUtilities.invokeAndWait { components(toolbar, ToolBar.ToolButton::class.java).first { it.number == 1 }.doClick() }
        heard("button-bar-1")
        send("button-bar set 4 wave")
        waitFor("new button") { components(toolbar, ToolBar.ToolButton::class.java).any { it.number == 4 && it.text == "W" } }
    }

    @Test
    fun eachPromptKind() {
        win
        send("stand-in prompt text")
        val text = shown(javax.swing.JDialog::class.java, "Name your pet")
        SwingUtilities.invokeAndWait { components(text, javax.swing.JTextField::class.java).first().text = "Rex" }
        click(text, "OK")
        // The text typed into the prompt is sent inside a say line.
        assertEquals("say My pet is Rex", heard("say My pet"))
        send("stand-in prompt yesno")
        click(shown(javax.swing.JDialog::class.java, "Rest here?"), "Rest")
        heard("say yes")
        send("stand-in prompt options")
        click(shown(OptionsPrompter::class.java), "Change")
        heard("say options")
        send("stand-in prompt items")
        StandInPlay.pick(shown(PopupList::class.java, "Pick one"), 0)
        heard("say I pick")
        // The number of picks so far is counted before a raw press and release on the list.
        val picks = StandInPlay.server.heard.count { it.startsWith("say I pick") }
        send("stand-in prompt items")
        val list = components(shown(PopupList::class.java, "Pick one"), javax.swing.JList::class.java).first()
        SwingUtilities.invokeAndWait {
            for ((id, mask) in listOf(MouseEvent.MOUSE_PRESSED to MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0))
                list.dispatchEvent(MouseEvent(list, id, 0L, mask, 5, 5, 1, false, MouseEvent.BUTTON1))
        }
        send("look")
        // "look" goes out after the clicks. The count must then be exactly one higher: a single
        // press-release pair picks once, not once per event.
        assertEquals(picks + 1, StandInPlay.server.heard.count { it.startsWith("say I pick") }, "one click picks once")
        send("stand-in prompt actions")
        StandInPlay.pick(shown(PopupList::class.java, "Do"), 1)
        heard("say *bows*")
        send("stand-in prompt alert")
        val alert = shown(javax.swing.JDialog::class.java, "The stand-in alerts you.")
        click(alert, "OK")
        // The alert is acknowledged with OK and must then be hidden.
        waitFor("alert closed") { !alert.isVisible }
    }

    @Test
    fun musicSoundAndAlertPlayOnTheStandInDevice() {
        val w = win
        heard("#endmusic 0")
        val device = AudioSystem.getMixer(AudioSystem.getMixerInfo().first { it.name == "Stand-in sound device" })
        // Snapshots the lines already open on the device and starts the playback. It then waits
        // for a new SourceDataLine with the given sample rate whose frame position has moved past
        // 0, which means it is really playing.
        fun play(what: String, rate: Float, start: () -> Unit = { send("stand-in audio $what play") }): SourceDataLine {
            val before = device.sourceLines.toSet()
            start()
            var line: SourceDataLine? = null
            waitFor("$what playing on the device") {
                line = device.sourceLines.filterIsInstance<SourceDataLine>()
                    .firstOrNull { it !in before && it.format.sampleRate == rate && it.longFramePosition > 0 }
                line != null
            }
            return line!!
        }
        // Plays a sound by handing an AudioEvent straight to the window; repeats defaults to -1.
        fun sound(path: String, id: String, repeats: Int = -1) = w.audioCommand(AudioEvent().apply {
            type = AudioType.SOUND; op = AudioOp.PLAY; this.path = path; this.id = id; setRepeats(repeats)
        })
        // Music and sound are told apart by their sample rates, 44100 Hz and 32000 Hz.
        val music = play("music", 44100f)
        val sound = play("sound", 32000f)
        val gain = sound.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
        val first = gain.value
        send("stand-in audio sound gain 0.1")
        waitFor("a lower gain") { gain.value < first }
        val settings = WebServices.onEdt { VolumeControls(w) }
        val volume = ClientHarness.all(settings).filterIsInstance<JSlider>().last()
        SwingUtilities.invokeAndWait { volume.value = 100 }
        // Raising the last slider of the volume settings to 100 takes the sound line's gain to its
        // maximum. It is then set back to 30.
        assertEquals(gain.maximum, gain.value, 0.01f)
        SwingUtilities.invokeAndWait { volume.value = 30 }
        play("alert", 32000f)
        // A stream that is no audio is dropped; a failed download can be requested again; a
        // repeat count of 1 plays once.
        File(FileCache.cacheDir, "sounds/broken.mp3").writeText("no sound")
        sound("sounds/broken.mp3", "broken")
        // A cached file that holds no audio is not kept in the sounds map of AudioManager.
        assertTrue("broken" !in field<Map<String, *>>(AudioManager.instance, "sounds"))
        // An empty file named "blocked" sits where a directory is needed, so the download into
        // sounds/blocked/ fails. The request is then removed from fileRequests, which lets the
        // same path be asked for again once the file is gone.
        val blocker = File(FileCache.cacheDir, "sounds/blocked").apply { writeText("") }
        sound("sounds/blocked/once.mp3", "once", 1)
        waitFor("the download failed") { "sounds/blocked/once.mp3" !in field<Map<String, *>>(AudioManager.instance, "fileRequests") }
        val once = play("a sound once", 32000f) { blocker.delete(); sound("sounds/blocked/once.mp3", "once", 1) }
        waitFor("the sound ended") { !once.isOpen }
        // With a repeat count of 1, the line closes before 48,000 frames, which is 1.5 s at 32000
        // Hz.
        assertTrue(once.longFramePosition < 48_000)
        // A MIDI sound plays beside MIDI music; single sounds stop also while music that began
        // before connecting (state 3) plays.
        val midi = play("a MIDI sound", 44100f) { sound("sounds/stand-in.mid", "midi") }
        // AudioManager's private state is forced to 3 by reflection.
        AudioManager::class.java.getDeclaredField("state").apply { isAccessible = true }.setInt(AudioManager.instance, 3)
        send("stand-in audio sound stop")
        send("stand-in audio music stop")
        waitFor("sound and music stopped") { !sound.isOpen && !music.isOpen }
        // Stopping the sound and the music closes their two lines, while the MIDI sound keeps
        // playing.
        assertTrue(midi.isOpen)
        val again = play("sound", 32000f) to play("music", 44100f)
        send("stand-in audio sound stopall")
        // stopall also closes the MIDI sound, not only the sampled one.
        waitFor("all sounds stopped") { !again.first.isOpen && !midi.isOpen }
        val mute = ClientHarness.find<JToggleButton>(settings)
        SwingUtilities.invokeAndWait { mute.doClick() }
        // Muting closes the music line; the second click unmutes again.
        waitFor("muted") { !again.second.isOpen }
        SwingUtilities.invokeAndWait { mute.doClick() }
    }

    @Test
    fun pictureShownAndSaved() {
        val w = win
        send("stand-in picture inline")
        val doc = w.serverOutput!!.styledDocument
        fun alignment(at: Int) = StyleConstants.getAlignment(doc.getParagraphElement(at).attributes)
        waitFor("a picture in the output") {
            (0 until doc.length).any { StyleConstants.getIcon(doc.getCharacterElement(it).attributes) != null }
        }
        val picture = (0 until doc.length).last { StyleConstants.getIcon(doc.getCharacterElement(it).attributes) != null }
        // An inline picture sits in a centred paragraph.
        assertEquals(StyleConstants.ALIGN_CENTER, alignment(picture))
        fun pictures() = (0 until doc.length).filter { StyleConstants.getIcon(doc.getCharacterElement(it).attributes) != null }
        val before = pictures().size
        // Both commands go out back to back while the event thread is held, so the picture answer
        // can arrive before the say line has been shown.
        SwingUtilities.invokeAndWait { w.clientInput!!.sendCommand("say picture next"); w.clientInput!!.sendCommand("stand-in picture inline"); Thread.sleep(500) }
        waitFor("the text and the picture") { pictures().size == before + 1 && outputText().contains("says: picture next") }
        assertTrue(outputText().indexOf("says: picture next") < pictures().last(), "the picture follows the text sent before it")
        send("stand-in picture save")
        val chooser = components(shown(javax.swing.JDialog::class.java, "Save"), JFileChooser::class.java).first()
        // The file is deleted first, so a non-zero length can only come from this save.
        val file = File(FileCache.cacheDir.parentFile, "stand-in-picture.png").apply { delete() }
        // The approval is queued rather than run in place, because the save dialog is modal.
        SwingUtilities.invokeLater { chooser.selectedFile = file; chooser.approveSelection() }
        waitFor("the picture saved") { file.length() > 0 }
        waitForOutput("Picture saved to")
        // The line after the picture is left-aligned, so the centring stays with the picture's
        // paragraph.
        assertEquals(StyleConstants.ALIGN_LEFT, alignment(outputText().lastIndexOf("Picture saved to")))
    }

    @Test
    fun compassShowsMission() {
        val w = win
        send("missions")
        waitForOutput("find the chest")
        // The mission list from the server makes the compass visible, in the VICINITY state.
        waitFor("compass") { w.compass!!.isVisible && field<MissionState>(w.compass!!, "compassMission") == MissionState.VICINITY }
    }

    @Test
    fun clientActions() {
        val m = win.statModel
        send("stand-in action 3")
        waitFor("petrified") { m.petrified }
        send("stand-in action 4")
        send("stand-in action 11 rage")
        // One action sets petrified; the next two must leave it cleared and berserk set.
        waitFor("berserk") { !m.petrified && m.berserk }
        send("stand-in action 12")
        send("stand-in action 8 Something broke")
        waitForOutput("Something broke")
        send("stand-in action 7 #builder-mode")
        // Action 7 opens builder mode, and the client sends "#builder on"; hiding the builder
        // sends "#builder off".
        waitFor("builder open") { win.isBuilderMode }
        heard("#builder on")
        SwingUtilities.invokeAndWait { win.builder!!.isVisible = false }
        heard("#builder off")
    }
}
