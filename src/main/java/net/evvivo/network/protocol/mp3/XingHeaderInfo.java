/*
 * Holds a decoded Xing or VBRI header. The flag bits decide which of frames, bytes, TOC and
 * quality were read. duration and the two seek arrays are filled afterwards by MP3ProtocolHandler.
 */
package net.evvivo.network.protocol.mp3;

import java.io.Serializable;

import net.evvivo.lib.Strings;
import net.evvivo.lib.search.GroupInterval;

public class XingHeaderInfo implements Serializable {

	private static final long	serialVersionUID	= -4588053329372357062L;
	int flags;
	public int frames;
	int bytes;
	int quality;
	byte toc[];
	public int	duration;
	public String		type	= "";
	public GroupInterval[]	tocRangeArray;
	public int[]		positionArray;
	
	public final boolean hasFrames() {
		return Strings.hasFlag(flags,0);
	}
	
	public final boolean hasBytes() {
		return Strings.hasFlag(flags,1);
	}
	
	public final boolean hasToc() {
		return Strings.hasFlag(flags,2);
	}
	
	public final boolean hasQuality() {
		return Strings.hasFlag(flags,3);
	}
}
