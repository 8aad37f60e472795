/*
 * Builds a last.fm album.getinfo request from the artist and album handed to the superclass as
 * primary and secondary, and turns the JSON reply into a flat object from size name to picture
 * URL.
 */
package net.evvivo.network.client.http.artwork;

import java.io.InputStream;
import java.net.URI;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.HttpUrlBuilder;
import net.evvivo.network.client.http.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks last.fm for the album's pictures; the result maps each size ("small" to "mega") to its URL,
 * and is empty when the album is unknown.
 */
final class LastFmArtworkProvider extends ArtworkRequest
{
	private static final String API_KEY = "YOUR_LASTFM_API_KEY";

	LastFmArtworkProvider(final String artist, final String album)
	{
		super(artist, album);
	}

	@Override
	protected final URI getUri()
	{
		// The format parameter asks for a JSON reply, which parseStream reads.
		QueryBuilder queryBuilder = new QueryBuilder("", true)
			.addParam("method", "album.getinfo")
			.addParam("api_key", API_KEY)
			.addParam("artist", primary)
			.addParam("album", secondary)
			.addParam("format", "json");
		return new HttpUrlBuilder("ws.audioscrobbler.com", "2.0/", queryBuilder.build()).toUri();
	}

	@Override
	protected final JSONObject parseStream(final InputStream stream)
	{
		JSONObject sizes = new JSONObject();
		try
		{
			JSONObject album = new JSONObject(Strings.readAll(stream)).optJSONObject("album");
			JSONArray images = album != null ? album.optJSONArray("image") : null;
			// A missing album or image key leaves images null, so the loop never runs and an empty
			// object comes back.
			for (int i = 0; images != null && i < images.length(); i++)
			{
				JSONObject image = images.getJSONObject(i);
				// Entries with an empty #text are dropped, so only sizes with a URL appear; a
				// repeated size keeps its last URL.
				if (image.optString("#text").length() != 0)
				{
					sizes.put(image.optString("size"), image.optString("#text"));
				}
			}
		}
		catch (JSONException e)
		{
			// On a malformed reply, the sizes collected before the error are still returned.
			e.printStackTrace();
		}
		return sizes;
	}
}
