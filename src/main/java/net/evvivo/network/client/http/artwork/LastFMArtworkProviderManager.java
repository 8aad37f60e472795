/*
 * Artwork source that asks LastFmArtworkProvider for a JSON object keyed by size name, then picks
 * the largest usable size. index is a position in SIZES, and -1 means no size has been chosen yet.
 * getCurrentUrl chooses and stores the size, and markFailed rules one out and clears the choice.
 * Previous and next return a URL only while nothing is chosen, so this source offers a single
 * image.
 */
package net.evvivo.network.client.http.artwork;

import org.json.JSONException;

class LastFMArtworkProviderManager extends AbstractArtworkProviderManager
{
	private static final String[] SIZES = new String[] { "mega", "extralarge", "large", "medium", "small" };

	private int index = -1;

	LastFMArtworkProviderManager(final ArtworkProviderManager manager)
	{
		super(manager);
	}

	@Override
	public final int getSourceId()
	{
		return 3;
	}

	@Override
	public final void setIndex(int value)
	{
		index = value;
	}

	@Override
	public final void moveToEnd()
	{

	}

	@Override
	public final int getIndex()
	{
		return index;
	}

	@Override
	public final String getLabel()
	{
		return "lastfm";
	}

	@Override
	public final void fetchArtwork()
	{
		cache = new LastFmArtworkProvider(manager.artistQuery, manager.albumQuery).execute();
		if (cache != null)
		{
			saveCache();
		}
	}

	@Override
	public final String getNextUrl()
	{
		return index < 0 ? getCurrentUrl() : "";
	}

	@Override
	public final String getCurrentUrl()
	{
		String url = "";
		if (isCacheLoaded())
		{
			int len = 0;

			// try the size at the current index first
			if (index >= 0)
			{
				// A size already chosen is returned again if it is still usable.
				url = cache.optString(SIZES[index]);
				if (url.length() != 0 && !"404".equals(url))
				{
					return url;
				}
			}

			// The scan runs from "mega" down and skips empty and "404" values. If "mega" is empty
			// and "extralarge" is set, index becomes 1. If no size is usable, url keeps whatever
			// "small" held and index ends at 5.
			for (String size : SIZES)
			{
				url = cache.optString(size);
				if (url.length() != 0 && !"404".equals(url))
				{
					break;
				}
				len++;
			}
			index = len;
		}
		return url;
	}

	@Override
	public final String getPreviousUrl()
	{
		return index < 0 ? getCurrentUrl() : "";
	}

	@Override
	public final void markFailed()
	{
		try
		{
			// Only a valid index marks its size as "404". Resetting the index to -1 makes the next
			// getCurrentUrl search from the largest size again.
			if (index >= 0 && index < SIZES.length)
			{
				cache.put(SIZES[index], "404");
			}
			index = -1;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
