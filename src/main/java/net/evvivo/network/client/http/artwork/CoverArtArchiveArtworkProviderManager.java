/*
 * Artwork source that searches MusicBrainz for releases matching the album and artist, then caches
 * their ids with empty URLs. Each release's image URL is resolved only when that release is first
 * viewed: a Cover Art Archive lookup comes first, with an Amazon lookup by ASIN as the fallback.
 * Resolved URLs are written into the in-memory cache entry, but only fetchArtwork calls saveCache.
 * index moves within 0..releaseCount-1, gated by canMove.
 */
package net.evvivo.network.client.http.artwork;

import java.util.List;

import net.evvivo.lib.Strings;

import org.json.JSONException;
import org.json.JSONObject;
import org.musicbrainz.MBWS2Exception;
import org.musicbrainz.controller.Release;
import org.musicbrainz.model.entity.ReleaseWs2;
import org.musicbrainz.model.searchresult.ReleaseResultWs2;

class CoverArtArchiveArtworkProviderManager extends AbstractArtworkProviderManager
{
	private static final String TAG = CoverArtArchiveArtworkProviderManager.class.getSimpleName();
	private int index;
	private int releaseCount;

	CoverArtArchiveArtworkProviderManager(final ArtworkProviderManager manager) 
	{
		super(manager);
	}

	@Override
	protected final void loadCache() 
	{
		super.loadCache();
		if (hasCachedData()) 
		{
			try 
			{
				// The count is stored as a string. If parsing fails, releaseCount keeps its
				// previous value.
				releaseCount = Integer.parseInt(cache.getString("releaseCount"));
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
	public final void setIndex(int value) 
	{
		index = value;
	}

	@Override
	public final int getIndex() 
	{
		return index;
	}

	@Override
	public final int getSourceId() 
	{
		return 1;
	}

	@Override
	public final void moveToEnd() 
	{
		index = releaseCount;
	}

	@Override
	public final String getLabel() 
	{
		return "coverartarchive.org";
	}

	@Override
	protected final void fetchArtwork()
	{
		Release release = new Release();
		// This caps the first result page, and so the cached releases, at 20.
		release.getSearchFilter().setLimit(20L);
		// Lucene-style query: the album as a phrase and the artist matched against the artistname
		// field. escapeQuery escapes backslashes and quotes, which would end the phrase, and colons so
		// they are not read as field separators.
		String format = "\"%s\" AND artistname:\"%s\"";
		Object[] args = {
			escapeQuery(manager.albumQuery), 
			escapeQuery(manager.artistQuery)
		};
		String searchText = Strings.format(format, args);
		Strings.format("searchText: %s", searchText);
		release.search(searchText);
		try {
			// An MBWS2Exception here leaves cache and releaseCount unchanged, and nothing is
			// saved.
			List<ReleaseResultWs2> results = release.getFirstSearchResultPage();
			JSONObject resultJson = new JSONObject();
			int i = 0;
			for (final ReleaseResultWs2 result : results) 
			{
				ReleaseWs2 foundRelease = result.getRelease();
				Strings.format("found mbid: %s", foundRelease.getId());
				JSONObject releaseJson = new JSONObject();
				releaseJson.put("mbid", foundRelease.getId());
				// An empty url marks the release as not yet resolved, and getReleaseUrl fills it
				// in on first access.
				releaseJson.put("url", "");
				// ASIN and country are stored only when an ASIN exists, which is what enables the
				// Amazon fallback in resolveImageUrl.
				if (foundRelease.getAsin() != null)
				{
					releaseJson.put("ASIN", foundRelease.getAsin());
					releaseJson.put("countryId", foundRelease.getCountryId());
				}
				// Keys run "0", "1", … in result order, matching the index used by the navigation
				// methods.
				resultJson.put(String.valueOf(i++), releaseJson);
			}
			releaseCount = results.size();
			cache = new JSONObject();
			cache.put("releaseCount", String.valueOf(releaseCount));
			// With zero results there is no "releases" key. getCurrentUrl still returns "404"
			// because index >= releaseCount (0).
			if (results.size() != 0) 
			{
				cache.put("releases", resultJson);
			}
			saveCache();
		} 
		catch (MBWS2Exception e) 
		{
			e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	private static String escapeQuery(String query)
	{
		// Backslashes are doubled first, so the backslashes added for quotes and colons are not
		// doubled again. For example, Re:Load becomes Re\:Load.
		String escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"");
		if (escapedQuery.contains(":")) 
		{
			escapedQuery = escapedQuery.replace(":", "\\:");
		}
		return escapedQuery;
	}

	/**
	 * With 3 releases, direction 1 is true at index 0 or 1, and direction -1 is true at any index
	 * but 0. Any other value tests only that releases exist.
	 */
	private boolean canMove(int dir)
	{
		boolean can = false;
		if (dir == 1)
		{
			can = index < releaseCount - 1;
		}
		else if (dir == -1)
		{
			can = index != 0;
		}
		else
		{
			can = releaseCount > 0;
		}
		return can;
	}

	@Override
	public final String getCurrentUrl()
	{
		// An out-of-range index returns "404" without reading the cache.
		return index < 0 || index >= releaseCount ? "404" : getReleaseUrl(index);
	}

	private String getReleaseUrl(int index)
	{
		String url;
		// With no cache the result is "404"; a JSON error, such as a missing "releases" key, gives
		// "".
		if (!isCacheLoaded()) 
		{
			url = "404";
		} 
		else 
		{
			try 
			{
				JSONObject allReleasesJson = cache.getJSONObject("releases");
				JSONObject releaseJson = allReleasesJson.getJSONObject(String.valueOf(index));
				url = releaseJson.getString("url");
				// A stored "404" counts as resolved, so a release that failed to resolve or was
				// marked failed is not looked up again.
				if (url.length() == 0) 
				{
					url = resolveImageUrl(releaseJson);
					if (url.length() != 0)
					{
						releaseJson.put("url", url);
					}
				}
				Strings.format("resolved URL %s", url);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				url = "";
			}
		}
		return url;
	}

	private static String resolveImageUrl(JSONObject jsonObject)
	{
		String url = "404";
		try 
		{
			String mbid = jsonObject.getString("mbid");
			new StringBuilder("resolving mbid ").append(mbid);
			CoverArtArchiveProvider caa = new CoverArtArchiveProvider(mbid);
			CoverArtBean bean = caa.execute();
			if (bean != null) 
			{
				for (CoverArtImageBean image : bean.getImages()) 
				{
					// The first image that is marked front, or has no types at all, is chosen.
					if (image.isFront() || image.getTypes().size() == 0)
					{
						url = image.getImage();
						break;
					}
				}
			}
			// Amazon is consulted only when the Cover Art Archive found nothing. It prefers
			// dynamicImage, then normal, then large, and url stays "404" if none of these is
			// present.
			if ("404".equals(url)) 
			{
				if (jsonObject.has("ASIN")) 
				{
					AmazonArtworkProvider amazon = 
						new AmazonArtworkProvider(jsonObject.getString("ASIN"), jsonObject.optString("countryId"));
					JSONObject tmpCache = amazon.execute();
					if (tmpCache.has("dynamicImage")) 
					{
						url = tmpCache.getString("dynamicImage");
					} 
					else if (tmpCache.has("normal")) 
					{
						url = tmpCache.getString("normal");
					} 
					else if (tmpCache.has("large")) 
					{
						url = tmpCache.getString("large");
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public final String getNextUrl()
	{
		// canMove is checked before the increment, so forward steps never go past releaseCount-1.
		// When no move is possible the result is "".
		return !canMove(1) ? "" : getReleaseUrl(++index);
	}

	@Override
	public final String getPreviousUrl()
	{
		return !canMove(-1) ? "" : getReleaseUrl(--index);
	}

	@Override
	public final void markFailed()
	{
		try 
		{
			// This marks the current release as failed. Unlike the base markFailed, it throws
			// NullPointerException if no cache is loaded.
			JSONObject releasesJson = cache.getJSONObject("releases");
			JSONObject releaseJson = releasesJson.getJSONObject(String.valueOf(index));
			// Storing "404" makes getReleaseUrl return it from then on without resolving again.
			releaseJson.put("url", "404");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
