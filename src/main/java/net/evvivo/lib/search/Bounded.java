package net.evvivo.lib.search;

/**
 * Marker for types that PositionKey and GroupInterval compare with each other.
 */
public interface Bounded {}
