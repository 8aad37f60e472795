/*
 * Base for artwork sources that keeps one JSON cache per source in manager.settings, stored under
 * the source's label. The constructor loads that cache, saveCache writes it back, and reset
 * refills it through the subclass's fetchArtwork. Subclasses provide the label, index and URL
 * methods the base relies on. buildUrl turns manager.request into an artwork URL on the server,
 * and getName takes the last path segment of the current URL.
 */
package net.evvivo.network.client.http.artwork;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvivo.network.client.http.HttpUrlBuilder;
import net.evvivo.network.client.requests.ArtworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractArtworkProviderManager implements ArtworkProviderManager.ProviderCallbacks
{
	private static final Pattern PATH_TAIL_PATTERN = Pattern.compile(".*/(.+)");
	JSONObject cache;
	protected final String TAG = getClass().getSimpleName();
	final ArtworkProviderManager manager;

	AbstractArtworkProviderManager(final ArtworkProviderManager manager)
	{
		this.manager = manager;
		// loadCache is overridable and runs inside this constructor, so a subclass override runs
		// before that subclass's field initializers. An initializer on a field it sets would
		// overwrite the loaded value.
		loadCache();	
	}

	@Override
	public int getTileSize() 
	{
		return 100;
	}

	@Override
	public final void reset()
	{
		fetchArtwork();
	}

	protected final String buildUrl() 
	{
		ArtworkLookup req = manager.request;
		URI uri = null;
		// With no host the URL is "".
		if (req.host != null && req.host.length() != 0)
		{
			ArtworkRequest queryBuilder = new ArtworkRequest(req.sessionId, req.databaseId, req.itemId);
			uri = new HttpUrlBuilder(req.host, req.port, queryBuilder.build(), null).toUri();
		}
		return uri != null ? uri.toString() : "";
	}

	protected final boolean hasCachedData() 
	{
		return cache != null;
	}

	protected void loadCache() 
	{
		// optJSONObject gives null when the label key is absent, which leaves hasCachedData false.
		cache = manager.settings.optJSONObject(getLabel());
	}

	protected final void saveCache() 
	{
		try 
		{
			manager.settings.put(getLabel(), cache);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void markFailed() 
	{
		try 
		{
			if (isCacheLoaded()) 
			{
				// The current index key is set to "404". Nothing is marked when no cache is
				// loaded.
				cache.put(String.valueOf(getIndex()), "404");
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	public final boolean isCacheLoaded()
	{
		return cache != null;
	}

	@Override
	public String getName() 
	{
		String url = getCurrentUrl();
		Matcher matcher = PATH_TAIL_PATTERN.matcher(url);
		return !matcher.matches() ? null : matcher.group(1);
	}

	protected abstract void fetchArtwork();
}
