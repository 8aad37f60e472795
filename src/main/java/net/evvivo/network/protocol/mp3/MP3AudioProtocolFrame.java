/*
 * Picks a frame handler from the first byte of the frame buffer and scans byte ranges for where a
 * frame may start. selectHandler sends a 0x49 lead byte to the ID3 handler and a 0xFF lead byte to
 * the MP3 handler. Any other byte leaves the current handler in place.
 */
package net.evvivo.network.protocol.mp3;

import java.io.Serializable;

import net.evvivo.network.protocol.AbstractProtocolFrame;
import net.evvivo.network.protocol.mp3.id3.ID3ProtocolHandler;

public class MP3AudioProtocolFrame extends AbstractProtocolFrame implements Serializable {

	private static final long serialVersionUID = -5395259974467503551L;
	private static final String		TAG					= MP3AudioProtocolFrame.class.getSimpleName();
	
	public MP3AudioProtocolFrame() {
		super( 10);
	}

	@Override
	protected final void selectHandler() {
		if (frameBuffer[0] == 0x49) {
			frameHandler = ID3ProtocolHandler.getInstance();

		} else if ((frameBuffer[0] & 0xFF ) == 0xFF) {
			frameHandler = MP3ProtocolHandler.getInstance();
		}
	}

	/**
	 * Returns the first index holding 0xFF followed by syncByte, or offset + len if there is none.
	 * A 0xFF in the last position never matches, because its partner must also lie before the
	 * limit.
	 */
	public static int findSyncByte(byte[] buffer, int offset, int len, byte syncByte) {

		int limit = offset + len;		
	
		while (offset < limit) {
			if ((buffer[offset] & 0xFF ) == 0xFF && offset + 1 < limit && buffer[offset+1] == syncByte) {
				break;
			}
			
			offset++;
		}

		return offset;
	}

	/**
	 * Stops at the first 0xFF or 0x49 byte, whichever comes first, and returns offset + len when
	 * neither occurs.
	 */
	public static int findPossibleSync(byte[] buffer, int offset, int len) {

		int limit = offset + len;		

		while (offset < limit) {
			int bval = buffer[offset]  & 0xFF;
			if (bval == 0xFF) {
				String.format("possible mp3 sync byte: %d", offset);
				break;
			}
			else if (bval == 0x49) {
				String.format("possible id3 sync byte: %d", offset);
				break;
			}
			offset++;
		}
		return offset;
	}
}
