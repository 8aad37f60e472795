/*
 * Marker interface with no members, implemented by registries and data stores.
 */
package net.evvivo.util;

public interface Storable {
}
