package net.evvivo.network.client.http.artwork;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.FileCache;
import net.evvivo.util.KeyValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artwork search state for one album: the queries, the provider in use and its position, kept in a
 * JSON settings file together with each provider's cached results under its label.
 */
public final class ArtworkProviderManager
{
	/** provider labels, in the order the providers are walked */
	public static List<String> providers;
	/** provider label to its index in providers */
	public static Map<String, Integer> providerKeys;

	public final ArtworkLookup request;
	public final String artist;
	public final String album;
	public String artistQuery;
	public String albumQuery;
	/** with no artist or album to search for, only the bundled pictures are walked */
	public final boolean defaultMode;
	/** index of the bundled picture shown when no cover is found */
	public final int settingsIndex;
	public final File settingsFile;
	public final JSONObject settings;
	public int providerIndex;
	public ProviderCallbacks provider;
	public boolean hasArtistOverride;
	public boolean storePending;

	/**
	 * Both statics are filled under the class lock, so concurrent first calls build the lists
	 * once.
	 */
	public static synchronized void ensureInitialized()
	{
		if (providers == null)
		{
			// This order is the walk order, and instantiate depends on it: indexes 0 to 3 map to
			// fixed classes, and DEFAULT at 4 falls to the bundled pictures.
			providers = Arrays.asList("daapArtwork", "coverartarchive.org", "albumart.org", "lastfm", "DEFAULT");
			providerKeys = new HashMap<String, Integer>();
			for (int i = 0; i < providers.size(); i++)
			{
				providerKeys.put(providers.get(i), i);
			}
		}
	}

	public ArtworkProviderManager(final ArtworkLookup request)
	{
		ensureInitialized();
		this.request = request;
		artist = request.artist;
		album = request.album;
		// One settings file for each artist and album pair in the request's cache directory, named
		// from the two joined.
		settingsFile = new File(request.cacheDir, Strings.md5Name(artist + album, "json"));
		settings = FileCache.readJson(settingsFile);
		// With no saved override, the queries are the song's own names.
		artistQuery = settings.optString("artistQuery", artist);
		albumQuery = settings.optString("albumQuery", album);
		// A null or empty artist or album is enough for default mode.
		defaultMode = artist == null || artist.length() == 0 || album == null || album.length() == 0;
		settingsIndex = getSettingsIndex(request.cacheDir);

		// The walk goes on from the provider and position that last gave a picture.
		Integer lastUsed = providerKeys.get(getLastUsed());
		// Default mode always starts at the last provider, DEFAULT. Otherwise the walk starts at
		// the saved provider, or at 0 (daapArtwork) when none is saved: optString gives "", which
		// has no key.
		providerIndex = defaultMode ? providers.size() - 1 : lastUsed != null ? lastUsed : 0;
		provider = instantiate(providers.get(providerIndex));
		// The saved position applies only when the walk resumes at that same provider. A provider
		// chosen otherwise keeps its own starting index.
		if (lastUsed != null && lastUsed == providerIndex)
		{
			provider.setIndex(getLastUsedIndex());
		}
	}

	public final ProviderCallbacks instantiate(final String label)
	{
		// An unknown label gives null, and unboxing it in the switch throws a
		// NullPointerException.
		switch (providerKeys.get(label))
		{
			case 0:
				return new DAAPArtworkProviderManager(this);
			case 1:
				return new CoverArtArchiveArtworkProviderManager(this);
			case 2:
				return new AlbumArtOrgArtworkProviderManager(this);
			case 3:
				return new LastFMArtworkProviderManager(this);
			default:
				return new DefaultArtworkProviderManager(this);
		}
	}

	/** true when the settings hold results of the current provider */
	public final boolean hasRootNode()
	{
		return settings.has(provider.getLabel());
	}

	public final boolean matchesRequest(final ArtworkLookup other)
	{
		// no song loaded gives null names
		return Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
			&& request.providerIndex == other.providerIndex;
	}

	public final String getLastUsed()
	{
		return settings.optString("lastUsed");
	}

	public final int getLastUsedIndex()
	{
		// -1 when no position was saved.
		return settings.optInt("lastUsedIndex", -1);
	}

	public final void save()
	{
		FileCache.writeJson(settingsFile, settings);
	}

	/** The bundled picture used as background, with its tile size in percent. */
	public static KeyValue<String, Integer> getBackgroundEntry(final File filesDir)
	{
		return DefaultArtworkProviderManager.getDrawable(getSettingsIndex(filesDir));
	}

	/**
	 * The bundled picture is chosen at random once and kept in the files directory.
	 */
	private static int getSettingsIndex(final File filesDir)
	{
		// Kept per directory, not per album: every album read from the same directory gets the
		// same bundled picture.
		File file = new File(filesDir, "artworkDefault.json");
		JSONObject json = FileCache.readJson(file);
		int index = json.optInt("settingsIndex", -1);
		// A missing or negative value draws a new index in [0, DRAWABLES.size()). It is written
		// back so later calls give the same one.
		if (index < 0)
		{
			index = new Random().nextInt(DefaultArtworkProviderManager.DRAWABLES.size());
			try
			{
				json.put("settingsIndex", index);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			FileCache.writeJson(file, json);
		}
		return index;
	}

	/**
	 * One artwork source; its URLs are walked by index.
	 */
	public interface ProviderCallbacks
	{
		/** the tile size in percent for the current picture, 100 for a cover */
		int getTileSize();
		/** fetches the provider's results and stores them in the settings */
		void reset();
		/** marks the current URL as failed */
		void markFailed();
		/** the cache file name of the current picture */
		String getName();
		void setIndex(int value);
		int getIndex();
		/** the source id of the provider's pictures */
		int getSourceId();
		/** moves past the last URL, so that getPreviousUrl gives the last one */
		void moveToEnd();
		/** the current URL */
		String getCurrentUrl();
		/** the next URL, or "" past the last */
		String getNextUrl();
		/** the previous URL, or "" before the first */
		String getPreviousUrl();
		/** the key of the provider's results in the settings */
		String getLabel();
	}
}
