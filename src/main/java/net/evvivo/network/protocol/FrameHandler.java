/*
 * Pairs a header parser with the byte length of the header it parses.
 */
package net.evvivo.network.protocol;

public interface FrameHandler {

	public int getHeaderLength();

	public FrameHeader getFrameHeader();
	
}
