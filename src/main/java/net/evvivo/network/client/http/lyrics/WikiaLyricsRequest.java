/*
 * Request to the lyrics.wikia.com api.php lyrics action with fmt=realjson, carrying the artist and
 * song as parameters. The whole response body is parsed into one JSONObject, and LyricsCache.fetch
 * then reads its "lyrics" and "url" keys.
 */
package net.evvivo.network.client.http.lyrics;

import java.io.InputStream;
import java.net.URI;
import java.util.Scanner;

import net.evvivo.network.client.http.HttpUrlBuilder;
import net.evvivo.network.client.http.QueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class WikiaLyricsRequest extends AbstractLyricsRequest
{
	@Override
	protected final JSONObject parseStream(final InputStream stream)
	{
		return parseJson(stream);
	}

	public WikiaLyricsRequest(final String song, final String artist)
	{
		super(song, artist);
	}

	@Override
	protected final URI getUri()
	{
		QueryBuilder queryBuilder = new QueryBuilder("", true)
			.addParam("action", "lyrics")
			.addParam("artist", artist)
			.addParam("song", song)
			.addParam("fmt", "realjson");
		return new HttpUrlBuilder("lyrics.wikia.com", "api.php", queryBuilder.build()).toUri();
	}

	private static JSONObject parseJson(final InputStream stream)
	{
		// The "\\A" delimiter makes next() return the whole stream as one token. An empty stream
		// gives "", which fails to parse and yields an empty object; LyricsCache.fetch skips that
		// as no result.
		Scanner scanner = new Scanner(stream).useDelimiter("\\A");
		JSONObject jsonData;
		try
		{
			jsonData = new JSONObject(scanner.hasNext() ? scanner.next() : "");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonData = new JSONObject();
		}
		return jsonData;
	}
}
