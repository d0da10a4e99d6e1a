package wyvern.client.music

import java.io.InputStream

import javax.sound.midi.MetaEventListener
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiChannel
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequencer
import javax.sound.midi.Synthesizer

class MIDITrack(type: String, path: String, id: String?, repeats: Int, gain: Double) : Track(type, path, id, repeats, gain) {

    /**
     * Tries to initialize the sequencer and synthesizer.
     */
    private fun initSynthesizer() {
        try {
            // Passing false keeps the sequencer off the default synthesizer, so it only sounds
            // through the synthesizer wired to it below.
            val seq = MidiSystem.getSequencer(false).apply {
                open()
                sequencer = this
            }
            val synth = MidiSystem.getSynthesizer().apply {
                open()
                synthesizer = this
            }
            seq.transmitter.receiver = synth.receiver
        } catch (x: Exception) {
            // After any failure both are null, so canUseSynth() is false and start() returns
            // false.
            sequencer = null
            synthesizer = null
        }
    }

    override fun stop() {
        // Does nothing if the sequencer was never opened or is already closed, so donePlaying()
        // runs at most once per open.
        if (sequencer == null || !sequencer!!.isOpen) {
            return
        }

        sequencer!!.stop()
        sequencer!!.close()
        try {
            if (synthesizer!!.isOpen) {
                synthesizer!!.close()
            }
        } catch (t: Throwable) { t.printStackTrace() }
        setPlaying(false)
        donePlaying()
    }

    override fun setMute(mute: Boolean) {
        isMuted = mute
        val channels = getChannels() ?: return
        for (channel in channels) {
            channel.mute = mute
        }
    }

    override fun isSampled(): Boolean = false

    /**
     * Checks whether the sequencer is available and not already running.
     * @return : True if the sequencer can be used to start playing.
     *         : False otherwise.
     */
    private fun canUseSynth(): Boolean {
        if (sequencer == null) return false
        if (sequencer!!.isRunning) return false
        return true
    }

    /**
     * Initializes the synthesizer and plays the track's stream.
     */
    override fun start(): Boolean {
        initSynthesizer()
        return playStream(inputStream)
    }

    /**
     * Plays a stream using midi.
     */
    private fun playStream(stream: InputStream?): Boolean {
        if (stream == null) return false
        try {
            if (!canUseSynth()) return false

            sequencer!!.sequence = MidiSystem.getSequence(stream)
            sequencer!!.addMetaEventListener(MIDIEventListener())
            sequencer!!.start()
            // The mute is applied after start(), to the channels of the synthesizer that is now
            // playing.
            if (this.isMuted || AudioManager.instance.isMuted()) setMute(true)
            setPlaying(true)
            return true
        } catch (xc: Exception) {
            debug(xc)
            return false
        }
    }

    /**
     * Listens for the end of track meta messages and starts the music again.
     */
    private inner class MIDIEventListener() : MetaEventListener {
        override fun meta(event: MetaMessage) {
            // Meta type 47 is the standard MIDI end-of-track event.
            if (event.type == 47) {
                // end of track, start again
                if (repeatCount == LOOP_CONTINUOUSLY) {
                    startAgain()
                } else {
                    // repeatCount is the number of plays left. With 3 repeats: the first end
                    // leaves 2 and the track replays, the second leaves 1 and it replays, and the
                    // third leaves 0 and it stops, so it plays 3 times.
                    repeatCount--
                    if (repeatCount > 0) {
                        startAgain()
                    } else stop()
                }
            }
        }

        private fun startAgain() {
            // The sequencer has stopped at the last tick, so rewind before starting again.
            sequencer!!.tickPosition = 0
            sequencer!!.start()
        }
    }

    override fun toString(): String = "MIDITrack: $relPath, id=$id"

    /**
     * Null until a synthesizer has been opened, or after opening failed.
     */
    fun getChannels(): Array<MidiChannel>? {
        val synth = synthesizer ?: return null
        return synth.channels
    }

    /**
     * Each track's own pair, opened by its start(), so stopping one track leaves another playing.
     */
    private var sequencer: Sequencer? = null

    private var synthesizer: Synthesizer? = null
}
