/*
 * Reads each parsed MP3 stream frame passed to onResult and records what it finds in the shared
 * AudioStates, which must be assigned to the states field before the first call. Type 0 frames are
 * handled as ID3 tags: audioOffset moves past them, an embedded picture is copied to albumCoverArt
 * and cut out of the tag, and the tag size is rewritten. Type 1 frames are audio. While
 * seekDuration is zero, they yield duration data from a Xing, Info or VBRI header, or from a CBR
 * estimate. Otherwise they add to seekDuration and seekAudioOffset until the requested seek time
 * is met, and the next frame of type 1 or -1 is then kept as firstFrame.
 */
package net.evvivo.network.client.http.proxy;

import java.util.Arrays;

import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;
import net.evvivo.network.protocol.mp3.MP3FrameHeader;
import net.evvivo.network.protocol.mp3.MP3ProtocolHandler;
import net.evvivo.network.protocol.mp3.XingHeaderInfo;
import net.evvivo.network.protocol.mp3.id3.ID3FrameHeader;
import net.evvivo.network.protocol.mp3.id3.ID3ProtocolHandler;
import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;
import net.evvivo.network.protocol.mp3.id3.v22.ID3v22Frame;
import net.evvivo.network.protocol.mp3.id3.v23.ID3v23Frame;
import net.evvivo.network.protocol.mp3.id3.v24.ID3v24Frame;

public class AudioFrameProcessor implements ResultListener {

    private static final String className = AudioFrameProcessor.class.getSimpleName();

    /**
     * This object is shared with the request and is never assigned in this class, so it must be
     * set before onResult runs.
     */
    public AudioStates states;

    @Override
    public final void onResult(final FrameBuffer buffer) {

        // The cast requires an MP3AudioProtocolFrame, which is what AudioProxyRequest.getResult
        // creates; any other FrameBuffer throws ClassCastException.
        final MP3AudioProtocolFrame frame = (MP3AudioProtocolFrame) buffer;

        String
            .format("processing mp3 frame %d frameSize %d",
                frame.frameType, frame.getTotalLength());

        final int frameType = frame.frameType;

        // With requestedSeekDuration and seekDuration both 0, the first frame of type 1 or -1
        // already meets the target. That frame becomes firstFrame and, if it is type 1, still has
        // its VBR header read below.
        if ((frameType == 1 || frameType == -1)
            && states.seekDuration >= states.requestedSeekDuration) {

            String
                .format("requestedSeekDuration %f seekDuration %f",
                    states.requestedSeekDuration, states.seekDuration);

            // finished processing and grab first
            // audio frame
            states.frameProcessingDisabled = true;
            states.firstFrame = frame;
        }

        if (frameType != 1) {

            new StringBuilder("skipped frameType: ").append(frame.frameType);

            // Type 0 is handled as an ID3 tag; types other than 0 and 1 only take part in the
            // firstFrame check above.
            if (frameType == 0) {

                // The tag's length is taken as received, before any picture is cut out, so
                // audioOffset counts tag bytes as they sit in the source stream; for example, a
                // 4096-byte tag moves it from 0 to 4096.
                states.advanceAudioOffset(frame
                    .getTotalLength());
                String
                    .format("audioOffset %d",
                        states.audioOffset);

                // check if a picture frame exists
                final ID3ProtocolHandler handler = (ID3ProtocolHandler) frame
                    .getFrameHandler();

                ID3ProtocolHandler.getHeaderInstance();
                ID3FrameHeader.getMajorVersion(frame.getFrameBuffer());

                ID3ProtocolHandler.getHeaderInstance();
                final int flags = ID3FrameHeader
                    .getFlags(frame.frameBuffer);

                // Bit 0x80 of the ID3v2 header flags byte marks the tag as unsynchronized, so its
                // bytes must be decoded before frame offsets can be used.
                final boolean unsynchronized = (flags & 0x80) != 0;

                int pictureOffset;
                byte[] frameData = null;

                if (unsynchronized) {

                    // The pictureOffset found below indexes unsyncBuffer.data, not
                    // frame.frameBuffer, so the later cut must work on that decoded copy.
                    final ID3ProtocolHandler.UnsyncBuffer unsyncBuffer = ID3ProtocolHandler
                        .unsynchronize(frame.getFrameBuffer(),
                            0,
                            handler.getFrameHeader().length,
                            frame.getTotalLength());

                    pictureOffset = handler
                        .getPictureFrame(unsyncBuffer.data);

                    frameData = ID3ProtocolHandler
                        .decodeFrameData(unsyncBuffer.data,
                            pictureOffset);

                    if (frameData != null) {

                        // The picture is cut from the copy it was found in, which is no longer
                        // unsynchronized.
                        frame.frameBuffer = Arrays.copyOf(unsyncBuffer.data,
                            unsyncBuffer.length);
                        // Byte 5 is the ID3v2 flags byte; masking it with 0x7F clears only the
                        // unsynchronization bit and keeps the other flags.
                        frame.frameBuffer[5] &= 0x7F;
                    }

                } else {

                    pictureOffset = handler
                        .getPictureFrame(frame.frameBuffer);

                    frameData = ID3ProtocolHandler
                        .decodeFrameData(frame
                            .getFrameBuffer(), pictureOffset);
                }

                // When no picture is found, the tag buffer is left exactly as received.
                if (frameData != null) {

                    // For an unsynchronized tag, frame.frameBuffer is now the copy the picture
                    // offset was found in.
                    states.albumCoverArt = frameData;
                    byte[] newBuffer;

                    final byte[] singleFrameBuffer = frame.frameBuffer;

                    ID3Frame frameBody;
                    final int version = ID3ProtocolHandler
                        .getMajorVersion(singleFrameBuffer);

                    // Any major version other than 2 or 3 is parsed with the ID3v2.4 frame layout.
                    if (version == 2) {

                        frameBody = new ID3v22Frame(
                            singleFrameBuffer,
                            pictureOffset);

                    } else if (version == 3) {

                        frameBody = new ID3v23Frame(
                            singleFrameBuffer,
                            pictureOffset);

                    } else {

                        frameBody = new ID3v24Frame(
                            singleFrameBuffer,
                            pictureOffset);

                    }

                    // cut the picture frame out of the tag
                    final int frameDataOffset = frameBody.getHeaderLength()
                        + frameBody.getBodyLength();

                    final byte[] frameBuffer = frame.frameBuffer;

                    // The picture frame must lie inside the buffer; otherwise the
                    // IllegalArgumentException propagates out of onResult and the tag stays uncut.
                    if ((pictureOffset + frameDataOffset) > frameBuffer.length) {

                        throw new IllegalArgumentException(
                            "arguments exceed array length");
                    }

                    // For example, a 1000-byte buffer with a 510-byte picture frame (10 header
                    // plus 500 body) at offset 40 gives a 490-byte buffer: bytes 0-39 are kept,
                    // then bytes 550-999 move to position 40.
                    newBuffer = new byte[frameBuffer.length
                        - frameDataOffset];

                    // At offset 0 there is no prefix to copy.
                    if (pictureOffset > 0) {
                        System.arraycopy(frameBuffer,
                            0,
                            newBuffer,
                            0,
                            pictureOffset);
                    }

                    System
                        .arraycopy(frameBuffer,
                            pictureOffset + frameDataOffset,
                            newBuffer,
                            pictureOffset,
                            frameBuffer.length
                                - pictureOffset
                                - frameDataOffset);

                    frame.frameBuffer = newBuffer;
                    // update the content length to match

                    newBuffer = frame.frameBuffer;
                    // contentLength counts the bytes after the tag header; in the example above,
                    // with a 10-byte header, it becomes 480. writeSyncSafeInt then stores it in
                    // the 7-bits-per-byte form that ID3v2 sizes use.
                    frame.contentLength = newBuffer.length - handler
                        .getFrameHeader().length;

                    ByteUtils
                        .writeSyncSafeInt(newBuffer,
                            frame.contentLength);
                }

                // The tag is kept after the picture cut, so an appended tag no longer holds the
                // removed picture frame.
                if (states.appendTags) {

                    states.tagFrame = frame;
                }
            }

        } else if (states.seekDuration == 0) {

            // first audio frame: read the VBR header
            final MP3ProtocolHandler handler = (MP3ProtocolHandler) frame
                .getFrameHandler();

            XingHeaderInfo vbrInfo = null;

            MP3ProtocolHandler.getHeaderInstance();
            // The bitrate is looked up from the header's bitrate index, audio version and layer;
            // only the CBR estimate below uses it.
            final int bitRate = MP3FrameHeader.getBitRate(
                MP3ProtocolHandler.getBitRateIndex(frame),
                MP3ProtocolHandler.getAudioVersion(frame),
                MP3ProtocolHandler.getLayer(frame));

            final int channelMode = MP3ProtocolHandler
                .getChannelMode(frame);

            int offset;

            // side info length depends on audio version and channel mode
            switch (MP3ProtocolHandler.getAudioVersion(frame)) {

            // The Xing or Info id follows the side info. Its size is 32 bytes for MPEG-1 stereo,
            // 17 for MPEG-1 mono or MPEG-2/2.5 stereo, and 9 for MPEG-2/2.5 mono. Here version 3
            // is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5, and channel mode 3 is mono.
            case 0:

                /*$FALL-THROUGH$*/
            case 2:

                if (channelMode == 3) {
                    offset = 9;
                } else {
                    offset = 17;
                }
                break;

            case 3:

                if (channelMode == 3) {
                    offset = 17;
                } else {
                    offset = 32;
                }
                break;

            default:

                // Any other version value, such as the reserved 1, adds no side info, so the id is
                // read right after the frame header.
                offset = 0;
                break;
            }

            offset += handler
                .getFrameHeader().length;

            // For example, an MPEG-1 stereo frame with a 4-byte header gives offset 36, so the id
            // is bytes 36-39 and header parsing starts at 40.
            String id = new String(frame
                .getFrameBuffer(), offset, 4);

            offset += 4;

            // Only this branch builds a seek table; a VBRI header gets a duration only.
            if ("Xing".equals(id) || "Info".equals(id)) {

                vbrInfo = MP3ProtocolHandler
                    .parseXingHeader(frame, offset);
                MP3ProtocolHandler.computeDuration(frame,
                    vbrInfo);
                MP3ProtocolHandler.buildSeekTable(vbrInfo);
                vbrInfo.type = id;

            } else {

                // check for VBRI
                offset = 32 + handler
                    .getFrameHeader().length;

                // The VBRI id is read at a fixed 32 bytes past the frame header, whatever the
                // version and channel mode.
                id = new String(frame
                    .getFrameBuffer(), offset, 4);

                offset += 4;

                if ("VBRI".equals(id)) {

                    vbrInfo = MP3ProtocolHandler
                        .parseVbriHeader(frame, offset);

                    MP3ProtocolHandler.computeDuration(frame, vbrInfo);
                    vbrInfo.type = id;
                } else {

                    // With no VBR header, a new XingHeaderInfo is used, and the frames test below
                    // decides between the VBR and CBR paths.
                    vbrInfo = new XingHeaderInfo();
                }
            }

            // A positive frame count takes the VBR path. Otherwise the else branch estimates the
            // duration: with bitRate in kbit/s, bytes × 8 / bitRate is milliseconds, so 4,000,000
            // audio bytes at 128 give 250,000 ms. A zero bitRate with a nonzero length makes the
            // factor infinite, and the int cast yields Integer.MAX_VALUE.
            if (vbrInfo.frames > 0) {

                // This is milliseconds per frame; for example, 1152 samples at 44100 Hz give about
                // 26.12 ms.
                final float frameDuration = MP3ProtocolHandler
                    .getSamplesPerFrame(frame) * 1000f / MP3ProtocolHandler
                    .getSampleRate(frame);

                states.songDuration = vbrInfo.duration;

                states.vbrInfo = vbrInfo;
                states.frameDuration = frameDuration;

                // The frame carrying the VBR header is kept only when tags are appended.
                if (states.appendTags) {
                    states.vbrFrame = frame;
                }
            } else {

                // CBR: estimate duration from the audio's length, after the tag, and bitrate
                states.songDuration = (int) ((states.songLength - states.audioOffset) * (8f / bitRate));

                String.format(
                    "length %d bitrate %d calculated CBR duration %d",
                    (states.songLength - states.audioOffset),
                    bitRate, states.songDuration);
            }

        } else if (!states.frameProcessingDisabled) {

            // we are tracking up to requestedSeekDuration
            states.seekDuration += states.frameDuration;
            // Each counted frame adds its byte length, so seekAudioOffset becomes the bytes
            // skipped to reach the target. The frame that meets the target is not counted, because
            // the check at the top disables processing before this branch is reached.
            states.advanceSeekAudioOffset(frame
                .getTotalLength());
        }
    }
}
