/*
 * Base for lyrics HTTP requests that yield a JSONObject. Song and artist are both required, and
 * the final createRequest sends a GET to the subclass's getUri, so subclasses choose only the URI
 * and the parser.
 */
package net.evvivo.network.client.http.lyrics;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import net.evvivo.network.client.http.HttpRequest;

abstract class AbstractLyricsRequest extends HttpRequest<JSONObject>
{
	protected String song;
	protected String artist;

	AbstractLyricsRequest(final String song, final String artist)
	{
		this.song = song;
		this.artist = artist;
		
		// The parameters are checked after assignment, and a null in either one throws
		// IllegalStateException.
		if (artist == null || song == null)
		{
			throw new IllegalStateException("required parameters not set");
		}
	}

	@Override
	protected final HttpUriRequest createRequest()
	{
		return new HttpGet(getUri());
	}
}
