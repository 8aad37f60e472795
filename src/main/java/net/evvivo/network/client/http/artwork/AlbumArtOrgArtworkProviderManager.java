/*
 * Artwork source backed by AlbumArtOrgProvider, whose JSON result becomes the cache as it stands;
 * it holds image URLs keyed by the string form of an index, plus an "imageCount" string.
 * fetchArtwork and loadCache both read that count, which moveToEnd uses. The previous and next
 * methods step index before the lookup and check no bounds, so a missing key comes back as "" from
 * optString.
 */
package net.evvivo.network.client.http.artwork;

import org.json.JSONException;

class AlbumArtOrgArtworkProviderManager extends AbstractArtworkProviderManager
{
	private static final String TAG = AlbumArtOrgArtworkProviderManager.class.getSimpleName();
	private int index;
	private int imageCount;

	AlbumArtOrgArtworkProviderManager(final ArtworkProviderManager manager) {
		super(manager);
	}

	@Override
    protected final void loadCache() {
		super.loadCache();
		if (hasCachedData()) 
		{
			try 
			{
				// If parsing fails, imageCount keeps its previous value, which is 0 on a first
				// load.
				imageCount = Integer.parseInt(cache.getString("imageCount"));
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final int getSourceId()
	{
		return 2;
	}

	@Override
	public final void setIndex(int value)
	{
		index = value;
	}

	@Override
	public final void moveToEnd()
	{
		index = imageCount;
	}

	@Override
	public final int getIndex()
	{
		return index;
	}

	@Override
	public final String getLabel()
	{
		return "albumart.org";
	}

	@Override
	public final void fetchArtwork()
	{
		// A null result also clears any earlier cache, so getCurrentUrl then returns "404".
		cache = new AlbumArtOrgProvider(manager.artistQuery, manager.albumQuery, manager.request.cacheDir).execute();
		if (cache != null)
		{
			saveCache();
			
			try
			{
				imageCount = Integer.parseInt(cache.getString("imageCount"));
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final String getCurrentUrl()
	{
		return !isCacheLoaded() ? "404" : cache.optString(String.valueOf(index));
	}

	@Override
	public final String getPreviousUrl()
	{
		// Without a cache the short-circuit leaves index unchanged. Otherwise index moves first
		// and is then looked up, so from 2 this reads key "1".
		return !isCacheLoaded() ? "" : cache.optString(String.valueOf(--index));
	}

	@Override
	public final String getNextUrl()
	{
		return !isCacheLoaded() ? "" : cache.optString(String.valueOf(++index));
	}
}
