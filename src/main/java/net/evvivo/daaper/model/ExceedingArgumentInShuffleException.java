/*
 * A subtype of ExceedingArgumentException, so catching the parent also catches this.
 */
package net.evvivo.daaper.model;

public class ExceedingArgumentInShuffleException extends ExceedingArgumentException {
	
}
