package net.evvivo.network.client.http.proxy;

import java.io.Serializable;

import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;
import net.evvivo.network.protocol.mp3.XingHeaderInfo;

/**
 * Mutable seek and stream state shared by one audio request and its frame processor; all durations
 * are in milliseconds, offsets and lengths in bytes.
 */
public class AudioStates implements Serializable {

    private static final long serialVersionUID = 3652491074329374897L;
    private static final String className = AudioStates.class.getSimpleName();

    /** first frame reached once the requested seek duration is met */
    public MP3AudioProtocolFrame firstFrame;
    /** ID3 tag frame kept for appending to the stream */
    public MP3AudioProtocolFrame tagFrame;
    /** frame carrying the VBR header */
    public MP3AudioProtocolFrame vbrFrame;
    /** duration of a single frame in ms */
    public float frameDuration;
    /** parsed VBR header */
    public XingHeaderInfo vbrInfo;
    /** stop frame processing */
    public boolean frameProcessingDisabled;
    /** duration of seek in ms */
    public float seekDuration;
    /** seek target duration in ms */
    public float requestedSeekDuration;
    /** length of entire song in ms */
    public int songDuration;
    /** the length of the stream */
    public int songLength;
    /** offset in byte array to start playing */
    public int audioOffset;
    /** current seek position in byte array */
    public int seekPosition;
    /** length to play to */
    public int seekSongLength;
    /** offset to start playing at */
    public int seekAudioOffset;
    /** sync byte to match */
    public int secondarySyncByte;
    /** append tag frame to stream */
    public boolean appendTags;

    /** album cover art */
    public byte[] albumCoverArt;

    AudioStates() {
        super();
    }

    /**
     * Shallow copy: frames, vbrInfo and albumCoverArt are shared with the source, not duplicated.
     */
    public AudioStates(final AudioStates other) {
        this.frameDuration = other.frameDuration;
        this.requestedSeekDuration = other.requestedSeekDuration;
        this.vbrInfo = other.vbrInfo;
        this.firstFrame = other.firstFrame;
        this.vbrFrame = other.vbrFrame;
        this.tagFrame = other.tagFrame;
        this.frameProcessingDisabled = other.frameProcessingDisabled;
        this.appendTags = other.appendTags;
        this.songLength = other.songLength;
        this.seekPosition = other.seekPosition;
        this.songDuration = other.songDuration;
        this.seekDuration = other.seekDuration;
        this.audioOffset = other.audioOffset;
        this.secondarySyncByte = other.secondarySyncByte;
        this.seekSongLength = other.seekSongLength;
        this.seekAudioOffset = other.seekAudioOffset;
        this.albumCoverArt = other.albumCoverArt;
    }

    /**
     * Adds to the current offset; a negative value moves it back.
     */
    public final void advanceAudioOffset(int offset) {

        this.audioOffset += offset;
    }

    public final void advanceSeekAudioOffset(int offset) {

        this.seekAudioOffset += offset;
    }
}
