package wyvern.client.music

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine

import kotlin.concurrent.thread

class SampledTrack(type: String, path: String, id: String?, repeats: Int, gain: Double) : Track(type, path, id, repeats, gain), Runnable {

    enum class TrackStatus {
        PLAYING, STOPPED, READY
    }

    private var status: TrackStatus = TrackStatus.READY
    private var audioInputStream: AudioInputStream? = null
    private var line: SourceDataLine? = null
    private var targetFormat: AudioFormat? = null

    // A new gain also goes to the line of a playing track.
    override var gain: Double = gain
        set(value) {
            field = value
            setControlGain()
        }

    override fun stop() {
        status = TrackStatus.STOPPED
        closeLine()
    }

    override fun setMute(mute: Boolean) {
        isMuted = mute
        if (line == null) return
        val muter = getMuteControl()
        if (muter != null) {
            // The control is written false first, so a mute request always goes in after a false
            // value.
            muter.value = false
            muter.value = mute
        }
    }

    private fun resetMute() {
        if (this.isMuted || AudioManager.instance.isMuted()) setMute(true)
    }

    private fun getMuteControl(): BooleanControl? =
            line?.getControl(BooleanControl.Type.MUTE) as? BooleanControl

    override fun isPlaying(): Boolean = (status == TrackStatus.PLAYING)

    override fun isSampled(): Boolean = true

    /**
     * Set up the audio stream. If it is already set up, we close and reinitialize
     * the underlying streams.
     * @return : True if the streams are ready and we should try to start
     * playing.
     * : False if the line is blank and cannot be played.
     */
    private fun createAudioInputStream(): Boolean {
        try {
            audioInputStream?.close()
        } catch (e: Exception) { }
        try {
            getNewInputStream()
            audioInputStream = AudioSystem.getAudioInputStream(inputStream)
        } catch (xc: Exception) { return false }
        // Converts to 16-bit signed little-endian PCM. The format is built from the first stream
        // and reused for every replay.
        this.audioInputStream = AudioSystem.getAudioInputStream(getStreamFormat(), audioInputStream)
        return true
    }

    private fun getStreamFormat(): AudioFormat =
        this.targetFormat ?: let {
            val sourceFormat = audioInputStream!!.format
            // Frame size is channels × 2 bytes. For example, 44100 Hz stereo gives 4-byte frames
            // at 44100 frames per second.
            val audioFormat = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sourceFormat.sampleRate,
                16,
                sourceFormat.channels,
                sourceFormat.channels * 2,
                sourceFormat.sampleRate,
                false
            )
            this.targetFormat = audioFormat
            audioFormat
        }

    /**
     * Collects information about the line.
     * @return : True if the line is ready for play.
     *         : False if the line is blank and cannot be played.
     */
    private fun createLine(): Boolean {
        // A track that already holds a line cannot start again.
        if (this.line != null) return false
        if (!createAudioInputStream()) return false
        val af = audioInputStream!!.format
        val info = DataLine.Info(SourceDataLine::class.java, af, AudioSystem.NOT_SPECIFIED)
        try {
            val line = AudioSystem.getLine(info) as SourceDataLine

            line.open(af, line.bufferSize)
            this.line = line
        } catch (xc: Exception) { return false }
        return true
    }

    /**
     * Starts a thread that plays the sampled audio from the
     * music stream.
     */
    fun start(sounds: Map<*, *>) {
        thread {
            val success = start()
            if (!success) {
                // A track that failed to start is removed from the map under its id. Entries with
                // id "-1" are left in place.
                if (id != "-1") (sounds as MutableMap<Any?, Any?>).remove(id)
            }
        }
    }

    override fun start(): Boolean {
        // Only READY or STOPPED tracks start. A PLAYING track returns false.
        if (status != TrackStatus.STOPPED && status != TrackStatus.READY) return false
        if (!createLine()) return false

        setControlGain()

        startLine()

        resetMute()
        return true
    }

    private fun startLine() {
        // The reader thread and the line are started together. run() then sets PLAYING.
        Thread(this).apply{
            start()
            this@SampledTrack.line!!.start()
        }
    }

    override fun run() {
        status = TrackStatus.PLAYING
        runLoop()
        closeLine()
        donePlaying()
    }

    /**
     * We need to read the data to the background buffer regularly. Otherwise,
     * the music lags and eventually stops. This loop runs in a separate thread
     * and reads the music recording data into a buffer.
     */
    private fun runLoop() {
        var bytesRead = 1
        val background = ByteArray(EXTERNAL_BUFFER_SIZE)
        while (bytesRead != -1 && status != TrackStatus.STOPPED && line != null) {
            if (status != TrackStatus.PLAYING) continue
            bytesRead = try {
                audioInputStream!!.read(background, 0, background.size)
            } catch (xc: Exception) {
                status = TrackStatus.STOPPED
                return
            }
            if (bytesRead < 0) {
                // At end of stream, a permitted loop reopens the stream and returns 0, which keeps
                // the loop going. Otherwise -1 ends it.
                bytesRead = if (checkLoop()) 0 else -1
            } else {
                // When stop() has nulled the line, the thread exits here.
                line?.write(background, 0, bytesRead) ?: return
            }
        }
    }

    /**
     * Repeats the music if should be looped.
     */
    private fun checkLoop(): Boolean {
        if (repeatCount != LOOP_CONTINUOUSLY) {
            // repeatCount is the number of plays left, as for MIDITrack: with repeatCount 2 the
            // stream replays once, and the next end stops it.
            if (--repeatCount <= 0) return false
        }
        return repeat()
    }

    /**
     * Resets the audio stream so it can replay.
     * @return : True if the music has been reset.
     */
    private fun repeat(): Boolean {
        try {
            createAudioInputStream()
        } catch (xc: Exception) { return false }
        return true
    }

    /**
     * Close the underlying stream.
     */
    private fun closeLine() {
        try {
            line?.also {
                // drain() blocks until the queued audio has played.
                it.drain()
                it.stop()
                it.flush()
                it.close()
            }
        } catch (t: Throwable) {
        } finally {
            // Runs even if closing throws, so runLoop sees STOPPED or a null line and exits.
            status = TrackStatus.STOPPED
            line = null
        }
    }

    /**
     * Sets the sounds gain.
     */
    private fun setControlGain() {
        val globalGain = adjustGlobalGain(gain)

        val gainControl = getGainControl() ?: return

        val min = minimum.toDouble()
        val max = maximum.toDouble()
        val range = max - min
        // For decibels: min + ln(1 + (10^(range/20) − 1)·g)/NEPERS_PER_DECIBEL. g = 0 gives min
        // and g = 1 gives max. For example, with min −80 and max 6, g = 0.5 gives about −0.02 dB,
        // roughly 6 dB below max.
        val newGain: Double =
            if (gainControlType == FloatControl.Type.MASTER_GAIN) {
                (min + 1 / NEPERS_PER_DECIBEL * Math.log(1 + (Math.exp(NEPERS_PER_DECIBEL * range) - 1) * globalGain))
            } else {
                (range * globalGain)
            }

        gainControl.value = newGain.toFloat()

        resetMute()
    }

    /**
     * Returns some kind of float control that sets the global gain
     * for the music.
     */
    private val gainControlType: FloatControl.Type?
        get() = line?.run {
            when {
                // MASTER_GAIN is preferred. If neither type is supported, the result is null and
                // setControlGain() does nothing.
                isControlSupported(FloatControl.Type.MASTER_GAIN) -> FloatControl.Type.MASTER_GAIN
                isControlSupported(FloatControl.Type.VOLUME) -> FloatControl.Type.VOLUME
                else -> null
            }
        }

    /**
     * Returns the gain control of the music.
     */
    private fun getGainControl(): FloatControl? =
        line?.run {
            return getControl(gainControlType ?: return null) as FloatControl
        }

    /**
     * Returns the maximum gain possible for the music.
     */
    private val maximum: Float
        get() = getGainControl()?.maximum ?: 0f

    /**
     * Returns the minimum gain possible for the music.
     */
    private val minimum: Float
        get() = getGainControl()?.minimum ?: 0f

    override fun toString(): String = "SampledTrack{$relPath} status=$status"

    companion object {
        /**
         * Bytes read per pass. At 44.1 kHz stereo 16-bit (4-byte frames) this is 4000 frames,
         * about 91 ms.
         */
        private const val EXTERNAL_BUFFER_SIZE = 16000

        // Factor converting decibels to natural-log amplitude units
        private val NEPERS_PER_DECIBEL = Math.log(10.0) / 20
    }
}
