/*
 * Plays background music, sound effects and alerts on the client, driven by pub/sub messages from
 * the server and from client lifecycle and settings events. The single instance subscribes in its
 * init block, and message() routes each subject to a handler. Background music follows an integer
 * state machine (0–5): connect, disconnect, switchBackgroundMusic, donePlayingMusic and
 * notifyServerReady move it, and entering state 4 sends "#endmusic <id>" so the server can pick
 * the next track. Sounds are kept in a map by id so later commands can stop them or change their
 * gain, and a finished sound reports "#endsound". downloadTrack fetches a file into the cache on a
 * background thread, then hands it to removeAndMaybePlayTrack.
 */
package wyvern.client.music

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

import kong.unirest.Unirest

import org.apache.commons.lang3.StringUtils

import wyvern.client.Client
import wyvern.client.ClientInput
import wyvern.client.Config
import wyvern.client.DebugManager
import wyvern.client.ImageCache
import wyvern.client.Strings
import wyvern.client.util.PubSubMessage
import wyvern.client.util.SimplePubSub
import wyvern.client.util.Subscriber
import wyvern.common.net.RemoteAudioState
import wyvern.common.util.FileCache
import wyvern.rpc.client.AudioEvent
import wyvern.rpc.client.AudioOp
import wyvern.rpc.client.AudioType

/**
 * Only the companion's instance is ever built, and its init block registers the subscriptions, so
 * the constructor is private.
 */
class AudioManager private constructor() : RemoteAudioState, Subscriber {
    /**
     * Music gain in 0.0–1.0, applied to every music track that starts successfully and to the
     * current one when changed.
     */
    var globalMusicGain: Double
        private set
    /**
     * Sound gain in 0.0–1.0, which setGlobalSoundGain pushes to each tracked sound.
     */
    var globalSoundGain: Double

    /**
     * The one current background music track, or null when none is playing.
     */
    internal var soundtrack: Track? = null

    /**
     * Maps sound id to its playing track. ConcurrentHashMap lets stopAllSounds iterate the keys
     * while stopSound removes entries.
     */
    private var sounds: MutableMap<String, Track> = ConcurrentHashMap<String, Track>()

    private var input: ClientInput? = null

    // background music state
    private var state = 0
    /**
     * A path stays a key from the request until the download thread finishes, so repeat requests
     * in that window are ignored. A null value means removeAndMaybePlayTrack plays nothing for
     * that path.
     */
    private val fileRequests: MutableMap<String, Track?> =
        LinkedHashMap<String, Track?>()

    /**
     * Persists the flag, then publishes it on "settings.audio", the subject that
     * handleAudioSetting acts on.
     */
    fun setSoundOption(soundIsOn: Boolean) {
        Config.setBooleanUserProperty("audio", soundIsOn)
        Config.saveUserSettings()
        val value = if (soundIsOn) "true" else "false"
        SimplePubSub.publishBody("settings.audio", value)
    }

    /**
     * The body is cast according to the subject, so a body of another type throws
     * ClassCastException. Other subjects are ignored.
     */
    override fun message(message: PubSubMessage) {
        when (message.subject) {
            "server.audio.command" -> handleAudioEvent(message.body as AudioEvent)
            "sound.mute" -> handleMute(message.body as String)
            "client.connected" -> connect()
            "client.disconnected" -> disconnect()
            "client.created" -> initialize()
            "settings.audio" -> handleAudioSetting(message.subject, message.body as String)
        }
    }

    /**
     * The value is a percentage: 30 gives 0.3, and 150 gives 1.5, which is clamped to 1.0. The raw
     * percentage, not the clamped gain, is saved.
     */
    fun setGlobalSoundGain(value: Int) {
        var gain: Double = (value / 100.0f).toDouble()
        gain = checkGainInRange(gain)
        globalSoundGain = gain
        for (sound in sounds.values) {
            sound.gain = globalSoundGain
        }
        Config.setUserProperty("sound.gain", "" + value)
    }

    private fun initialize() {
        setInitialGain()
        playTitleTrack()
    }

    /**
     * A missing or non-numeric setting falls back to 50 and 30 percent, that is 0.5 music and 0.3
     * sound gain.
     */
    private fun setInitialGain() {
        val g = Config.getProperty("music.gain")
        var v = g?.toIntOrNull() ?: DEFAULT_MUSIC_GAIN

        setGlobalMusicGain(v)

        val s = Config.getProperty("sound.gain")
        v = s?.toIntOrNull() ?: DEFAULT_SOUND_GAIN

        setGlobalSoundGain(v)
    }

    /**
     * Requires Config.gameWindow to be set. With audio off, only "#noaudio" is sent and the state
     * is left alone. State 1 reports ready for the title track at once. State 2, where music
     * started before connecting, moves to 3 so that the track's end is reported to the server.
     */
    fun connect() {
        input = Config.gameWindow!!.clientInput

        if (!audioEnabled()) {
            input!!.sendCommand("#noaudio")
            return
        }

        when (state) {
            1 -> notifyServerReady(TITLE_TRACK_ID)
            2 -> setState(3)
            else -> showBadState("connect")
        }
    }

    /**
     * Sounds always stop, but music keeps playing unless it was server music (state 5). States map
     * back to 1 (idle) or 2 (local music still playing, e.g. 3 goes to 2).
     */
    fun disconnect() {
        if (!audioEnabled()) return

        stopAllSounds()

        when (state) {
            0 -> setState(1)
            1 -> setState(1)
            2 -> setState(2)
            3 -> setState(2)
            4 -> setState(1)
            5 -> {
                setState(1)
                stopMusic()
            }
        }
    }

    /**
     * Ops not listed for a type do nothing, and a sound STOP without an id is ignored.
     */
    private fun handleAudioEvent(e: AudioEvent) {
        when (e.type) {
            AudioType.MUSIC -> when (e.op) {
                AudioOp.PLAY -> playMusic(e)
                AudioOp.STOP -> stopMusic()
                AudioOp.SET_GAIN -> setMusicGain(e.gain)
                else -> { }
            }

            AudioType.ALERT -> when (e.op) {
                AudioOp.PLAY -> playAlert(e)
                else -> { }
            }

            AudioType.SOUND -> when (e.op) {
                AudioOp.PLAY -> playSound(e)
                AudioOp.STOP -> if (e.id != null) stopSound(e.id)
                AudioOp.STOP_ALL -> stopAllSounds()
                AudioOp.SET_GAIN -> setSoundGain(e.id, e.gain)
                else -> { }
            }

            else -> println("Unknown enum: " + e.type)
        }
    }

    /**
     * Finished music advances the state machine. A finished sound sends "#endsound <relPath>" and
     * is removed only if the map still holds this same track, so a newer sound under the same id
     * is kept.
     */
    fun donePlaying(track: Track) {
        val type = track.type

        if (MUSIC_EVENT == type) {
            donePlayingMusic(track.id!!)
        } else if (ALERT_EVENT == type) {
            // do nothing
        } else if (SOUND_EVENT == type) {
            val cmd = "$CLIENT_END_SOUND_COMMAND ${track.relPath}"
            input?.sendCommand(cmd)
            if (track.id != null) {
                sounds.remove(track.id, track)
            }
        }
    }

    /**
     * States 1 and 2 settle at 1. States 3 and 5 ask the server for more music with the finished
     * id. Any other state warns, and if offline falls back to ready.
     */
    private fun donePlayingMusic(id: String) {
        when (state) {
            1 -> setState(1)
            2 -> setState(1)
            3 -> notifyServerReady(id)
            5 -> notifyServerReady(id)
            else -> {
                showBadState("donePlayingMusic")
                if (!Client.instance.connected()) {
                    revertToReadyState(id)
                }
            }
        }
    }

    /**
     * Alerts use id "-1" and are never added to sounds, so they cannot be stopped or re-gained
     * later. A null track from createTrack silently plays nothing.
     */
    private fun playAlert(e: AudioEvent) {
        if (!audioEnabled()) return

        if (!alertsEnabled()) return

        if (isMuted()) return

        val path = e.path
        val id: String = "-1"
        val repeats = if (e.isSetRepeats) e.repeats else DEFAULT_ALERT_REPEATS
        val gain = if (e.isSetGain) e.gain else DEFAULT_ALERT_GAIN

        try {
            val track: Track = Track.createTrack(ALERT_EVENT, path, id, repeats, gain) ?: return

            track.start()
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    /**
     * Without repeats or gain in the event, music uses -1 repeats and full gain.
     */
    private fun playMusic(e: AudioEvent) {
        if (!audioEnabled()) return

        if (!musicEnabled()) return

        val path = e.path
        val id = e.id
        val repeats = if (e.isSetRepeats) e.repeats else DEFAULT_REPEATS
        val gain = if (e.isSetGain) e.gain else DEFAULT_GAIN

        stopMusic()
        switchBackgroundMusic(path, id, repeats, gain)
    }

    /**
     * An exception from stop() is swallowed before the assignment, so soundtrack then keeps the
     * old track.
     */
    private fun stopMusic() {
        if (soundtrack == null) {
            return
        }

        try {
            soundtrack?.apply {
                stop()
            }
            soundtrack = null
        } catch (x: Exception) { }
    }

    /**
     * Only the current track changes; the next music start resets it to globalMusicGain.
     */
    fun setMusicGain(gain: Double) {
        soundtrack?.gain = checkGainInRange(gain)
    }

    fun setGlobalMusicGain(value: Int) {
        var gain: Double = (value / 100.0f).toDouble()

        gain = checkGainInRange(gain)

        globalMusicGain = gain
        soundtrack?.gain = globalMusicGain
        Config.setUserProperty("music.gain", value.toString())
    }

    /**
     * Any Throwable is caught, and it is logged only when DEBUG is on.
     */
    private fun playSound(e: AudioEvent) {
        if (!audioEnabled()) return

        if (!soundEnabled()) return

        val path = e.path
        val repeats = if (e.isSetRepeats) e.repeats else DEFAULT_REPEATS
        val gain = if (e.isSetGain) e.gain else DEFAULT_GAIN

        try {
            val track: Track = Track.createTrack(SOUND_EVENT, path, e.id, repeats, gain) ?: return
            startSound(track)
        } catch (xc: Throwable) {
            debug("AudioManager.playSound: " + Strings.captureStackTrace(xc))
        }
    }

    /**
     * The track is registered before starting so that a stop command arriving meanwhile can find
     * it.
     */
    private fun startSound(track: Track) {
        val id: String? = track.id

        // alerts use the id -1
        val alert = "-1" == id

        // associate sound with id wherever possible
        // this allows us to stop sounds later
        if (!alert && id != null) {
            sounds[id] = track
        }

        // attempt to start, remove from sounds mapping if failure
        if (!track.start() && !alert) {
            sounds.remove(id)
        }
    }

    /**
     * The track is removed at once but stopped on a new thread, so the caller does not wait on
     * stop().
     */
    private fun stopSound(id: String) {
        val t: Track = sounds.remove(id) ?: return

        thread { t.stop() }
    }

    /**
     * stopSound already removes each key, and clear() drops anything left.
     */
    private fun stopAllSounds() {
        for (id in sounds.keys) stopSound(id)
        sounds.clear()
    }

    private fun setSoundGain(id: String, gain: Double) {
        val gainRangeChecked = checkGainInRange(gain)

        val t = sounds[id] ?: return
        t.gain = gainRangeChecked
    }

    private fun setState(newState: Int) {
        state = newState
    }

    /**
     * Needs the "music.title" setting and plays it with 0 repeats under TITLE_TRACK_ID. Returns
     * false when audio or music is off.
     */
    private fun playTitleTrack(): Boolean {
        if (!audioEnabled()) return false

        if (!musicEnabled()) return false

        val titleTrack: String = Config.getProperty("music.title") ?: return false

        return switchBackgroundMusic(titleTrack, TITLE_TRACK_ID, 0, DEFAULT_GAIN)
    }

    /**
     * A null track from createTrack counts as success with nothing played. A track that fails to
     * start sends the state back to ready and returns false before the state update below.
     */
    private fun switchBackgroundMusic(path: String, id: String, repeats: Int, gain: Double): Boolean {
        val t: Track? = Track.createTrack(MUSIC_EVENT, path, id, repeats, gain)

        var success = false

        if (t == null) {
            success = true
        } else {
            soundtrack?.apply {
                stop()
            }

            soundtrack = t
            success = t.start()
            if (!success) { // we failed to start the track entirely, no reason to continue
                revertToReadyState(id)
                return false
            }

            // The gain passed to createTrack is replaced here by globalMusicGain.
            soundtrack?.apply {
                this.gain = globalMusicGain
            }
        }

        // Starting from state 0, this moves to 2 whenever it gets here: a null track also counts
        // as success, and a failed start returned earlier. From any other state it moves to 5,
        // except for the title track once downloaded, which keeps the state its request set.
        if (state == 0) {
            if (success) {
                setState(2)
            } else {
                setState(1)
            }
        } else if (id != TITLE_TRACK_ID) {
            setState(5)
        }
        return success
    }

    /**
     * Stops music, then either waits on the server for new music (state 4, "#endmusic" sent) or,
     * when offline, goes idle (state 1).
     */
    private fun revertToReadyState(id: String) {
        stopMusic()
        if (Client.instance.connected()) notifyServerReady(id) else setState(1)
    }

    /**
     * State 4 is set even when audio is off; only the server command is skipped then.
     */
    internal fun notifyServerReady(id: String) {
        setState(4)

        if (!audioEnabled()) return

        val cmd = "#endmusic $id"
        input?.sendCommand(cmd)
    }

    private fun showBadState(method: String) {
        val msg = "$method: Warning:  invalid background music state: $state"
        System.err.println(msg)
        debug(msg)
    }

    /**
     * Clamps into 0.0–1.0, so -0.2 becomes 0.0 and 1.3 becomes 1.0.
     */
    private fun checkGainInRange(gain: Double): Double {
        return gain.coerceIn(0.0, 1.0)
    }

    /**
     * Only "on" mutes; any other op unmutes. The flag is stored as "muted", which isMuted reads
     * back.
     */
    private fun handleMute(op: String) {
        val mute = "on" == op
        val value = if (mute) "true" else "false"
        Config.setUserProperty("muted", value)
        muteTracks(mute)
    }

    private fun muteTracks(mute: Boolean) {
        soundtrack?.apply {
            setMute(mute)
        }
        for (track in sounds.values) {
            track.setMute(mute)
        }
    }

    fun isMuted(): Boolean {
        return Config.isPropertySet("muted")
    }

    /**
     * Rejects paths whose canonical form leaves the cache directory, e.g. "../x.ogg", and any
     * extension other than ogg, mp3 or mid. The Accept header is chosen from the extension.
     */
    fun downloadTrack(path: String, track: Track?) {
        if (fileRequests.containsKey(path)) return

        if (!isInCacheDir(File(FileCache.cacheDir, path))) {
            println("Invalid music track path: $path")
            return
        }

        fileRequests[path] = track
        val fileUrl = ImageCache.FILE_SERVICE_URL + "/" + path
        val f = File(path)
        val contentType =
            when (f.extension) {
                "ogg" -> "application/ogg"
                "mp3" -> "audio/mpeg"
                "mid" -> "audio/midi"
                else -> {
                    println("Unknown music extension for $path")
                    fileRequests.remove(path)
                    return
                }
            }
        println("Downloading music track: $path")

        val destPath = File(FileCache.cacheDir, path)

        destPath.parentFile.mkdirs()

        // download in a background thread
        thread {
            try {
                val res: kong.unirest.HttpResponse<File?> =
                    Unirest
                        .get(fileUrl)
                        .header("Content-Type", "text/plain")
                        .header("Accept", contentType)
                        .asFile(destPath.absolutePath)

                val result: File? = res.body

                // A file that matches the bundled missing-sound marker byte for byte counts as a
                // miss. If nothing is playing, the server is told the title track ended so the
                // music flow continues.
                if (result != null && result.exists() && !isMissingTrackMarker(result)) {
                    removeAndMaybePlayTrack(path)
                } else if (soundtrack == null) {
                    notifyServerReady(TITLE_TRACK_ID)
                }
            } catch (x: Exception) {
                println("Unable to download $path: ${x.localizedMessage}")
            } finally {
                // A failed download can be requested again; a successful one was removed above.
                fileRequests.remove(path)
            }
        }
    }

    /**
     * Reads the whole downloaded file into memory for the comparison.
     */
    internal fun isMissingTrackMarker(result: File): Boolean {
        return result.readBytes().contentEquals(missingTrackMarker)
    }

    /**
     * Music replaces the soundtrack only when nothing is playing or the current track has this
     * same path. With track A playing and B downloaded, B is not played.
     */
    internal fun removeAndMaybePlayTrack(path: String) {
        val newTrack = fileRequests.remove(path) ?: return

        // A downloaded sound or alert plays as itself, not as background music.
        if (newTrack.type != MUSIC_EVENT) {
            Track.createTrack(newTrack.type, path, newTrack.id, newTrack.repeats, newTrack.gain)?.let { startSound(it) }
            return
        }

        val curTrack = soundtrack
        if (curTrack == null || curTrack.relPath == path) {
            switchBackgroundMusic(path, newTrack.id!!, newTrack.repeats, newTrack.gain)
        }
    }

    /**
     * An already cached file counts as success without copying. "music/a.ogg" is looked up as the
     * classpath resource "/music/a.ogg".
     */
    internal fun tryCopyTrackFromJar(path: String): Boolean {
        try {
            val destPath = File(FileCache.cacheDir, path)
            if (!isInCacheDir(destPath)) return false
            if (destPath.exists()) return true

            val resourcePath = StringUtils.prependIfMissing(path, "/")
            val resource = AudioManager::class.java.getResourceAsStream(resourcePath) ?: return false

            destPath.parentFile.mkdirs()
            resource.use {
                Files.copy(
                    it,
                    Paths.get(destPath.toURI()),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } catch (x: Exception) {
            debug(x)
            return false
        }
        return true
    }

    /**
     * Canonical paths resolve ".." and symlinks before the check. Path.startsWith compares whole
     * name elements, so a sibling "cache2" does not match "cache".
     */
    private fun isInCacheDir(file: File): Boolean {
        val base = File(FileCache.cacheDir, "").canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(base)
    }

    /**
     * "audio" is the master switch; each play path checks it before its own music, sound or alert
     * flag.
     */
    private fun audioEnabled(): Boolean {
        return Config.isPropertySet("audio")
    }

    private fun alertsEnabled(): Boolean {
        return Config.isPropertySet("alerts")
    }

    private fun musicEnabled(): Boolean {
        return Config.isPropertySet("music")
    }

    private fun soundEnabled(): Boolean {
        return Config.isPropertySet("sound")
    }

    /**
     * Turning audio on stops the music and re-reports ready for its id, or for the title id when
     * none plays. Turning it off sends "#noaudio" and stops everything.
     */
    private fun handleAudioSetting(subject: String, body: String) {
        val on = "true" == body

        if (subject == "settings.audio") {
            if (on) {
                val id = soundtrack?.id ?: TITLE_TRACK_ID
                revertToReadyState(id)
            } else {
                input?.sendCommand("#noaudio")
                stopMusic()
                stopAllSounds()
            }
        }
    }

    /**
     * Writes to stdout and the debug manager only while the companion flag DEBUG is set.
     */
    fun debug(msg: String) {
        if (DEBUG) {
            println(msg)
            DebugManager.message(msg)
        }
    }

    fun debug(xc: Exception) {
        if (DEBUG) {
            val msg = Strings.captureStackTrace(xc)
            println(msg)
            DebugManager.message(msg)
        }
    }

    /**
     * Music and sounds default to -1 repeats at full gain; alerts default to 0 repeats. The title
     * track always uses id "0".
     */
    companion object {
        const val MUSIC_EVENT = "MUSIC_EVENT"
        private const val ALERT_EVENT = "ALERT_EVENT"
        private const val SOUND_EVENT = "SOUND_EVENT"
        private const val CLIENT_END_SOUND_COMMAND = "#endsound"
        private const val TITLE_TRACK_ID = "0"
        private const val DEFAULT_REPEATS = -1
        private const val DEFAULT_GAIN = 1.0
        private const val DEFAULT_ALERT_REPEATS = 0
        private const val DEFAULT_ALERT_GAIN = 1.0

        const val DEFAULT_MUSIC_GAIN = 50
        const val DEFAULT_SOUND_GAIN = 30

        var DEBUG = false
        val instance = AudioManager()

        private const val MISSING_TRACK = "/special/missing-sound.mp3"

        val missingTrackMarker: ByteArray

        /**
         * Loads the marker bytes once when the class initialises; if the resource is absent, the
         * !! throws during that initialisation.
         */
        init {
            val istr = AudioManager::class.java.getResourceAsStream(MISSING_TRACK)!!
            missingTrackMarker = istr.readBytes()
        }
    }

    /**
     * Both gains start at 1.0 until "client.created" runs initialize, which applies the configured
     * percentages.
     */
    init {
        SimplePubSub.subscribe(this, "server.audio.command")
        SimplePubSub.subscribe(this, "client.created")
        SimplePubSub.subscribe(this, "client.connected")
        SimplePubSub.subscribe(this, "client.disconnected")
        SimplePubSub.subscribe(this, "sound.mute")
        SimplePubSub.subscribe(this, "settings.")
        globalMusicGain = 1.0
        globalSoundGain = 1.0
    }
}
