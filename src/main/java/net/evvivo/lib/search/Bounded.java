package net.evvivo.lib.search;

/**
 * Marker for types that Point2 and GroupInterval compare with each other.
 */
public interface Bounded {}
