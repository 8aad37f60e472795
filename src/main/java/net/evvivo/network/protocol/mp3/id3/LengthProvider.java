package net.evvivo.network.protocol.mp3.id3;

/**
 * Access to data type length
 */
public interface LengthProvider {

    int getLength();

}
