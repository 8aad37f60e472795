package net.evvivo.network.client.daap.response;

/**
 * Base for parsed elements that carry an index and a name; index stays -1 until an mstt frame sets
 * it.
 */
public abstract class Record extends Node {
	String name;
	public int index = -1;
	
	public Record(final int length) { super(length); }
}
