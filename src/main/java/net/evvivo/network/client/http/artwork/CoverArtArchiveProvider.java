/*
 * Fetches the Cover Art Archive listing for one MusicBrainz release id with a GET, and parseStream
 * maps the JSON reply onto CoverArtBean.
 */
package net.evvivo.network.client.http.artwork;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import net.evvivo.network.client.http.HttpRequest;
import net.evvivo.network.client.http.HttpUrlBuilder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Reads the Cover Art Archive listing of a MusicBrainz release; null when the release has none.
 */
final class CoverArtArchiveProvider extends HttpRequest<CoverArtBean>
{
	private final String mbid;

	CoverArtArchiveProvider(final String mbid)
	{
		this.mbid = mbid;
	}

	@Override
	protected final URI getUri()
	{
		// The release id goes straight into the path as release/<mbid>, with no query string.
		return new HttpUrlBuilder("coverartarchive.org", "release/" + mbid, null).toUri();
	}

	@Override
	protected final HttpUriRequest createRequest()
	{
		return new HttpGet(getUri());
	}

	@Override
	protected final CoverArtBean parseStream(final InputStream stream)
	{
		try
		{
			return new ObjectMapper().readValue(stream, CoverArtBean.class);
		}
		catch (IOException e)
		{
			// A read or parse failure is printed and turned into null, so callers must check for
			// null.
			e.printStackTrace();
			return null;
		}
	}
}
