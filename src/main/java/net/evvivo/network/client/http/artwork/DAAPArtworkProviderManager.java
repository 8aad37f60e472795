/*
 * Artwork source for the server's own artwork: it fetches nothing and serves the single URL from
 * buildUrl. index works as a three-state position from -1 to 1, and the navigation methods return
 * the URL only when they land on 0, although getIndex always reports 0. getName hashes artist,
 * album and providerIndex instead of parsing the URL.
 */
package net.evvivo.network.client.http.artwork;

import net.evvivo.lib.Strings;

class DAAPArtworkProviderManager extends AbstractArtworkProviderManager
{
	private int index;

	DAAPArtworkProviderManager(final ArtworkProviderManager manager)
	{
		super(manager);
	}

	@Override
	protected final void fetchArtwork()
	{
		
	}

	@Override
	public final void setIndex(int value)
	{
		index = value;
	}

	@Override
	public final int getIndex()
	{
		return 0;
	}

	@Override
	public final int getSourceId()
	{
		return 0;
	}

	@Override
	public final void moveToEnd()
	{
		index = 1;
	}

	@Override
	public final String getCurrentUrl()
	{
		return buildUrl();
	}

	@Override
	public final String getNextUrl()
	{
		// From -1 this steps to 0 and returns the URL. From 0 it steps to 1 and returns "", and at
		// 1 it stays put.
		if (index <= 0)
		{
			index += 1;
		}
		return index == 0 ? buildUrl() : "";
	}

	@Override
	public final String getPreviousUrl()
	{
		// From 1 this steps to 0 and returns the URL. From 0 it steps to -1 and returns "", and at
		// -1 it stays put.
		if (index >= 0)
		{
			index -= 1;
		}
		return index == 0 ? buildUrl() : "";
	}

	@Override
	public final String getLabel()
	{
		return "daapArtwork";
	}

	@Override
	public final String getName()
	{
		return Strings.md5Name(manager.artist + manager.album + manager.request.providerIndex, "artwork");
	}
}
