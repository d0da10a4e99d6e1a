/*
 * A plain stand-in for a sound device, not a real one: a Java Sound MixerProvider with one mixer.
 * Its SourceDataLines take 16-bit signed little-endian PCM at any rate and channel count (what the
 * client's SampledTrack and Java's software MIDI synthesizer ask for), consume what is written at
 * the format's frame rate without sounding it, and offer a MASTER_GAIN and a MUTE control.
 * It is compiled with the client like the other stand-ins, but Java Sound finds it only through
 * its registration, stubs/sound/META-INF/services, which only the tests (surefire) and
 * stubs/start-client.sh put on the classpath: a real user's client never uses it.
 */
package wyvern.stubs.sound

import java.util.Collections
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

class StandInMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StandInMixer.info)

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == StandInMixer.info) StandInMixer else throw IllegalArgumentException("not this provider's mixer: $info")
}

private fun unused(): Nothing = throw UnsupportedOperationException("not used by the client")

object StandInMixer : Mixer {
    val info = object : Mixer.Info("Stand-in sound device", "wyvern stand-ins", "consumes PCM at its rate, silently", "1") {}
    private val lineInfo = DataLine.Info(SourceDataLine::class.java,
        AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED.toFloat(), false))
    internal val lines: MutableList<Line> = Collections.synchronizedList(mutableListOf())

    override fun getMixerInfo() = info
    override fun isLineSupported(info: Line.Info) = info.matches(lineInfo)
    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) StandInLine() else throw IllegalArgumentException("not supported: $info")
    override fun getMaxLines(info: Line.Info) = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines(): Array<Line> = synchronized(lines) { lines.toTypedArray() }

    override fun getSourceLineInfo(): Array<Line.Info> = unused()
    override fun getTargetLineInfo(): Array<Line.Info> = unused()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = unused()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = unused()
    override fun getTargetLines(): Array<Line> = unused()
    override fun synchronize(lines: Array<Line>, maintainSync: Boolean) = unused()
    override fun unsynchronize(lines: Array<Line>) = unused()
    override fun isSynchronizationSupported(lines: Array<Line>, maintainSync: Boolean) = unused()
    override fun getLineInfo(): Line.Info = unused()
    override fun open() = unused()
    override fun close() = unused()
    override fun isOpen() = unused()
    override fun getControls(): Array<Control> = unused()
    override fun isControlSupported(control: Control.Type) = unused()
    override fun getControl(control: Control.Type): Control = unused()
    override fun addLineListener(listener: LineListener) = unused()
    override fun removeLineListener(listener: LineListener) = unused()
}

/**
 * A line whose queue empties at the format's frame rate while it runs. write() waits while the
 * queue is full, and gives up (returning what it queued) when the line is stopped, flushed or
 * closed meanwhile, as a device's line does.
 */
private class StandInLine : SourceDataLine {
    private var format: AudioFormat? = null
    private var bufferSize = AudioSystem.NOT_SPECIFIED
    private var open = false
    private var running = false
    private var queued = 0L          // frames
    private var played = 0L          // frames
    private var since = 0L           // System.nanoTime() up to which playing is counted
    @Volatile private var interruptions = 0    // stop, flush and close each end a waiting write
    private val controls = listOf(
        object : FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {},
        object : BooleanControl(BooleanControl.Type.MUTE, false) {})

    /** Counts the frames played since the last call. */
    @Synchronized private fun advance() {
        val now = System.nanoTime()
        val nanosPerFrame = 1e9 / (format?.frameRate ?: 1f)
        if (running && queued > 0) {
            val frames = minOf(queued, ((now - since) / nanosPerFrame).toLong())
            queued -= frames
            played += frames
            since = if (queued == 0L) now else since + (frames * nanosPerFrame).toLong()
        } else {
            since = now
        }
    }

    @Synchronized override fun open(format: AudioFormat, bufferSize: Int) {
        this.format = format
        // A size the caller leaves open is half a second.
        val size = if (bufferSize > 0) bufferSize else (format.frameRate / 2).toInt() * format.frameSize
        this.bufferSize = size - size % format.frameSize
        open = true
        StandInMixer.lines.add(this)
    }

    /** Queues what fits, up to [frames]; returns how many frames it queued. */
    @Synchronized private fun queue(frames: Int): Int {
        advance()
        val room = if (open) minOf(frames.toLong(), bufferSize / format!!.frameSize - queued).toInt() else 0
        queued += room
        return room
    }

    override fun write(b: ByteArray, off: Int, len: Int): Int {
        val frameSize = format!!.frameSize
        val seen = interruptions
        var left = len / frameSize
        while (left > 0) {
            left -= queue(left)
            if (left == 0 || !isOpen() || interruptions != seen) break
            Thread.sleep(5)
        }
        return len - left * frameSize
    }

    /** Frames still to play on an open, running line. */
    @Synchronized private fun pending(): Long {
        advance()
        return if (open && running) queued else 0
    }

    override fun drain() {
        while (pending() > 0) Thread.sleep(5)
    }

    @Synchronized override fun flush() {
        queued = 0
        interruptions++
    }

    @Synchronized override fun start() {
        advance()
        running = true
    }

    @Synchronized override fun stop() {
        advance()
        running = false
        interruptions++
    }

    @Synchronized override fun close() {
        open = false
        running = false
        queued = 0
        interruptions++
        StandInMixer.lines.remove(this)
    }

    @Synchronized override fun isOpen() = open
    @Synchronized override fun isRunning() = running
    @Synchronized override fun isActive() = running
    override fun getFormat() = format
    override fun getBufferSize() = bufferSize
    @Synchronized override fun getLongFramePosition(): Long {
        advance()
        return played
    }
    override fun isControlSupported(control: Control.Type) = controls.any { it.type == control }
    override fun getControl(control: Control.Type): Control =
        controls.firstOrNull { it.type == control } ?: throw IllegalArgumentException("no $control control")

    override fun open(format: AudioFormat) = unused()
    override fun open() = unused()
    override fun available(): Int = unused()
    override fun getFramePosition(): Int = unused()
    override fun getMicrosecondPosition(): Long = unused()
    override fun getLevel(): Float = unused()
    override fun getLineInfo(): Line.Info = unused()
    override fun getControls(): Array<Control> = unused()
    override fun addLineListener(listener: LineListener) = unused()
    override fun removeLineListener(listener: LineListener) = unused()
}
