/*
 * Loads a track's bytes once, from the disk cache or after asking the audio manager to copy them
 * from the jar, then serves fresh buffered streams over those bytes so subclasses can replay via
 * getNewInputStream. createTrack picks the subclass by the ".mid" suffix and returns null,
 * requesting a download, when no stream could be made. Subclasses call donePlaying when finished,
 * which notifies the manager and closes the current stream.
 */
package wyvern.client.music

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

import wyvern.client.DebugManager
import wyvern.client.Strings
import wyvern.common.util.FileCache

abstract class Track protected constructor(var type: String, var relPath: String, var id: String?, var repeats: Int, open var gain: Double) {

	var inputStream: InputStream? = null
	var name: String? = null
	/**
	 * Plays left; init copies repeats here and subclasses decrement it at each end of stream,
	 * while LOOP_CONTINUOUSLY never stops.
	 */
	var repeatCount = 1
	private var cachedBytes: ByteArray? = null
	private var attemptedDiskRead = false

	protected var isMuted = false
	private var playing = false

	protected open fun isPlaying(): Boolean = playing

	protected open fun setPlaying(playing: Boolean) {
		this.playing = playing
	}

	protected open fun isSampled(): Boolean = false

	init {
		setSource(relPath)
		repeatCount = this.repeats
	}

	abstract fun start(): Boolean
	abstract fun stop()
	abstract fun setMute(mute: Boolean)

	fun adjustGlobalGain(gain: Double): Double {
		// For example, type "MUSIC_EVENT" with global music gain 0.5 and gain 0.8 gives 0.4; any
		// other type scales by the global sound gain.
		val adjust = if ("MUSIC_EVENT" == type) audioManager.globalMusicGain
		else audioManager.globalSoundGain
		return adjust * gain
	}

	fun donePlaying() {
		audioManager.donePlaying(this)
		try {
			inputStream?.close()
			inputStream = null
		} catch (e: Exception) { }
	}

	private fun setSource(relPath: String) {
		this.relPath = relPath
		getNewInputStream()
	}

	fun getNewInputStream() {
		inputStream = getTrackAsStream()
	}

	/**
	 * Get the InputStream for the current track.
	 * @return : The track's InputStream.
	 */
	private fun getTrackAsStream(): InputStream? {
		readBytesFromDiskIfNecessary()
        val bytes = cachedBytes ?: return null
		return BufferedInputStream(ByteArrayInputStream(bytes))
	}

	private fun readBytesFromDiskIfNecessary() {
		// The flag is set before reading, so a missing file or failed read is never retried and
		// later streams stay null.
		if (attemptedDiskRead) return
		attemptedDiskRead = true
		try {
			val diskPath = toDiskPath(relPath)
			if (!diskPath.exists()) {
				audioManager.tryCopyTrackFromJar(relPath)
			}
			if (diskPath.exists()) {
				cachedBytes = diskPath.readBytes()
			}
		} catch (x: Exception) {
			debug(x)
		}
	}

	companion object {

		val audioManager: AudioManager = AudioManager.instance
		const val LOOP_CONTINUOUSLY = -1

		var DEBUG = false

		fun toDiskPath(path: String): File = File(FileCache.cacheDir, path)

		fun createTrack(type: String, path: String, id: String?, repeats: Int, gain: Double): Track? {
			val track: Track
			try {
				track = if (path.endsWith(".mid")) {
					MIDITrack(type, path, id, repeats, gain)
				}
				else {
					SampledTrack(type, path, id, repeats, gain)
				}
			}
			catch (xc: Exception) {
				debug(xc)
				return null
			}
			// No bytes were found, so this track is dropped and a download of the path is
			// requested instead.
			if (track.inputStream == null) {
				audioManager.downloadTrack(path, track)
				return null
			}
			return track
		}

		fun debug(msg: String) {
			if (DEBUG) {
				println(msg)
				DebugManager.message(msg)
			}
		}

		fun debug(t: Throwable) {
			if (DEBUG) {
				val st = Strings.captureStackTrace(t)
				println(st)
				DebugManager.message(st)
			}
		}
	}
}
