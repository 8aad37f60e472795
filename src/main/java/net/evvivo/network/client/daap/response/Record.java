package net.evvivo.network.client.daap.response;

/**
 * Base for parsed elements that carry a status and a status string; status stays -1 until an mstt
 * frame sets it.
 */
public abstract class Record extends Node {
	String statusString;
	public int status = -1;
	
	public Record(final int length) { super(length); }
}
