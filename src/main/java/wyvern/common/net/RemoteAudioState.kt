package wyvern.common.net

/** Marks the holder of the audio state that the server drives. */
interface RemoteAudioState
