/*
 * Signals a position at or beyond an item count; AbstractItemCursorDelegate.getCursor throws it.
 */
package net.evvivo.daaper.model;

public class ExceedingArgumentException extends IllegalArgumentException {
	public ExceedingArgumentException() {
		super("illegal position");
	}
}
