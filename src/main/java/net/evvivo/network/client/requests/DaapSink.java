/*
 * ItemSink subtype, used by ItemStream's sink, adding no methods.
 */
package net.evvivo.network.client.requests;

public interface DaapSink extends ItemSink {}
