/*
 * A BufferProcessingException subtype with only the default constructor, so it carries no cause.
 */
package net.evvivo.network.client.http;

public class ID3TagNotFoundException extends BufferProcessingException {
    private static final long serialVersionUID = 370097573660811436L;
}
