/*
 * Built-in fallback artwork: a fixed list of drawable names and matching tile sizes, filled once
 * in the static block. The "URLs" it returns are these drawable names. When fallbackEnabled (taken
 * from manager.defaultMode) is true, index walks the whole list. When it is false, index is tied
 * to manager.settingsIndex, and getCurrentUrl forces it back there. fetchArtwork only saves an
 * empty cache so that the source counts as loaded.
 */
package net.evvivo.network.client.http.artwork;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.util.KeyValue;

import org.json.JSONObject;

class DefaultArtworkProviderManager extends AbstractArtworkProviderManager
{
	private static final String TAG = DefaultArtworkProviderManager.class.getSimpleName();
	/**
	 * This list is static and shared by every instance, and getDrawable reads it by position.
	 */
	static final List<String> DRAWABLES = new ArrayList<String>();
	private static final List<Integer> TILE_SIZES = new ArrayList<Integer>();
	static 
	{
		// drawable, tile size
		addDrawable("R.drawable.peacock_blues_1_512", 70);
		addDrawable("R.drawable.peacock_blues_4_512", 80);
		addDrawable("R.drawable.peacock_blues_2_512", 90);
		addDrawable("R.drawable.peacock_blues_3_512", 80);
		addDrawable("R.drawable.peacock_blues_5_512", 80);
		addDrawable("R.drawable.grungy_teal1_512", 50);
		addDrawable("R.drawable.grungy_teal2_512", 40);
		addDrawable("R.drawable.grungy_teal3_512", 60);
		addDrawable("R.drawable.grungy_teal4_512", 60);
		addDrawable("R.drawable.grungy_teal5_512", 50);
		addDrawable("R.drawable.grungy_teal6_512", 75);
	};
	private int index;
	private boolean fallbackEnabled;

	public DefaultArtworkProviderManager(final ArtworkProviderManager manager)
	{
		super(manager);
		this.fallbackEnabled = manager.defaultMode;
	}

	final static KeyValue<String, Integer> getDrawable(int idx)
	{
		// idx must lie in 0..10 for the eleven entries; otherwise List.get throws
		// IndexOutOfBoundsException.
		return new KeyValue<String, Integer>(DRAWABLES.get(idx), getTileSize(idx));
	}

	@Override
	public final int getSourceId()
	{
		// With fallback disabled, the index is pinned to manager.settingsIndex, as getCurrentUrl
		// shows.
		return fallbackEnabled ? 4 : 5;
	}

	private boolean isIndexValid(int direction)
	{
		switch (direction)
		{
			case -1:
				if (!fallbackEnabled)
				{
					// With fallback off, once getCurrentUrl has pinned index to settingsIndex,
					// both directions are refused. Only setIndex or moveToEnd can move it one step
					// away.
					return index > manager.settingsIndex;
				}
				return index > 0;
			case 0:
				return true;
			case 1:
				if (!fallbackEnabled)
				{
					return index < manager.settingsIndex;
				}
				// With eleven drawables, forward steps are allowed from index 0 through 9.
				return index < DRAWABLES.size() - 1;
		}
		// Any direction other than -1, 0 or 1 is refused.
		return false;
	}

	@Override
	public final void setIndex(int value)
	{
		// With fallback off, a negative value puts index one below settingsIndex, so the next
		// getNextUrl lands on it. For example, settingsIndex 3 and setIndex(-1) give 2, and next
		// then gives 3.
		index = fallbackEnabled ? value : value >= 0 ? value : manager.settingsIndex - 1;
	}

	@Override
	public final int getIndex()
	{
		return index;
	}

	@Override
	public final void moveToEnd()
	{
		if (!fallbackEnabled)
		{
			// One above settingsIndex, so getPreviousUrl steps back onto it.
			index = manager.settingsIndex + 1;
		}
		else
		{
			// This sets the index one past the last drawable, so getCurrentUrl would throw until the
			// index is moved back.
			index = DRAWABLES.size();
		}
	}

	@Override
	public final String getCurrentUrl()
	{
		if (!fallbackEnabled)
		{
			index = manager.settingsIndex;
		}
		return DRAWABLES.get(index);
	}

	@Override
	public final String getNextUrl()
	{
		if (!isIndexValid(1))
		{
			return "";
		}
		index += 1;
		return getCurrentUrl();
	}

	@Override
	public final String getPreviousUrl()
	{
		if (!isIndexValid(-1))
		{
			return "";
		}
		index -= 1;
		return getCurrentUrl();
	}

	@Override
	public final String getLabel()
	{
		return "DEFAULT";
	}

	@Override
	protected final void fetchArtwork()
	{
		cache = new JSONObject();
		saveCache();
	}

	@Override
	public final int getTileSize()
	{
		// This reads TILE_SIZES at the current index, so it has the same valid range as
		// getCurrentUrl.
		return getTileSize(index);
	}

	private static final int getTileSize(int idx)
	{
		int tileSize = TILE_SIZES.get(idx);
		// A tile size of 0 is reported as 100, matching the base getTileSize default.
		return tileSize == 0x0 ? 100 : tileSize;
	}

	private static final void addDrawable(String drawable, int tileSize)
	{
		String prefix = "R.drawable";
		// Each name must start with "R.drawable". The two lists stay index-aligned because each
		// name and its tile size are added together.
		if (!drawable.startsWith(prefix))
		{
			throw new IllegalArgumentException("drawable must start with " + prefix);
		}
		DRAWABLES.add(drawable);
		// Adding to both lists in the same call keeps the indices aligned.
		TILE_SIZES.add(tileSize);
	}
}
