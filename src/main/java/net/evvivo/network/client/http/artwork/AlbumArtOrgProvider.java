package net.evvivo.network.client.http.artwork;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import net.evvivo.network.client.http.HttpUrlBuilder;
import net.evvivo.network.client.http.QueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Searches albumart.org for the artist and album and keeps the links to full size images of the
 * result page: "imageCount" and the URLs under "0", "1" and so on.
 */
final class AlbumArtOrgProvider extends ArtworkRequest
{
	/** The search keeps nothing on disk, so the cache directory is not used. */
	AlbumArtOrgProvider(final String artist, final String album, final File cacheDir)
	{
		super(artist, album);
	}

	@Override
	protected final URI getUri()
	{
		QueryBuilder queryBuilder = new QueryBuilder("", true)
			.addParam("searchk", primary + " " + secondary)
			.addParam("itempage", "1")
			.addParam("newsearch", "1")
			.addParam("searchindex", "Music");
		return new HttpUrlBuilder("www.albumart.org", "index.php", queryBuilder.build()).toUri();
	}

	@Override
	protected final JSONObject parseStream(final InputStream stream)
	{
		JSONObject images = new JSONObject();
		try
		{
			int count = 0;
			// Only links whose href ends in .jpg, .jpeg, .png or .gif, in any case, are kept, in
			// page order. The page URL is the base that absUrl resolves relative links against.
			for (Element link : Jsoup.parse(stream, "UTF-8", getUri().toString()).select("a[href~=(?i)\\.(jpe?g|png|gif)$]"))
			{
				// Keys run "0" to count - 1, so a reader can walk them by index.
				images.put(String.valueOf(count++), link.absUrl("href"));
			}
			// No links gives imageCount "0". A parse failure before this line leaves no imageCount
			// at all.
			images.put("imageCount", String.valueOf(count));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return images;
	}
}
