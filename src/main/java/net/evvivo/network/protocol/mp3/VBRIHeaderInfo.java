/*
 * Adds the VBRI version, delay and TOC layout to the inherited Xing fields.
 */
package net.evvivo.network.protocol.mp3;

public final class VBRIHeaderInfo extends XingHeaderInfo {
	
	int version;
	int delay;
	int tocEntries;
	int tocScaleFactor;
	int sizePerEntry;
	int framesPerEntry;

	VBRIHeaderInfo() {
	}
}
