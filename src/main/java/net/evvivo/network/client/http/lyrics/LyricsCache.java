/*
 * Per-song lyrics store backed by a JSON file in cacheFile. The file is named by md5Name of the
 * song and artist passed to the constructor. The constructor loads the file if it exists and notes
 * any stored names that differ from the requested ones, and getSong and getArtist prefer those
 * stored names. fetch queries WikiaLyricsRequest, adds the full lyrics scraped from the result
 * page, then replaces data and rewrites the file.
 */
package net.evvivo.network.client.http.lyrics;

import java.io.File;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.FileCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class LyricsCache
{
	private final File cacheFile;
	private String song, artist;
	public String cachedSong, cachedArtist;
	public JSONObject data;

	public LyricsCache(final File cacheFile, final String song, final String artist)
	{
		this.cacheFile = cacheFile;
		// Null arguments become "", so the file name and the equals checks below never see null.
		this.song = song != null ? song : "";
		this.artist = artist != null ? artist : "";
		
		if (getFile().exists())
		{
			data = FileCache.readJson(getFile());
			try
			{
				// A missing key throws JSONException, which leaves the cached names null; they are
				// then turned into "" below.
				String storedSong = data.getString("song");
				String storedArtist = data.getString("artist");
				// Only a stored name that differs from the requested one is kept, and getSong then
				// returns it. Matching names leave cachedSong empty.
				if (!this.song.equals(storedSong))
				{
					cachedSong = storedSong;
				}
				if (!this.artist.equals(storedArtist))
				{
					cachedArtist = storedArtist;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			data = new JSONObject();
		}
		if (cachedSong == null)
		{
			cachedSong = "";
		}
		if (cachedArtist == null)
		{
			cachedArtist = "";
		}
	}

	public final String getSong()
	{
		return cachedSong.length() != 0 ? cachedSong : song;
	}

	public final String getArtist()
	{
		return cachedArtist.length() != 0 ? cachedArtist : artist;
	}

	public final String getLyrics()
	{
		return data.optString("lyrics");
	}

	public final void delete()
	{
		final File file = getFile();
		if (file.exists())
		{
			file.delete();
			data = new JSONObject();
		}
	}
	
	public final File getFile()
	{
		// The name depends only on the constructor values, not on the cached names, so the same
		// request always maps to the same file.
		return new File(cacheFile, Strings.md5Name(song + artist, "lyrics"));
	}

	public final void fetch()
	{
		final JSONObject object = new WikiaLyricsRequest(getSong(), getArtist()).execute();
		if (object != null)
		{
			try
			{
				// An empty response keeps the existing data and file.
				if (object.length() != 0)
				{
					// A "Not found" answer is still written, but without song and artist keys. The
					// next constructor therefore gets a JSONException, and the cached names stay
					// empty.
					if (!object.getString("lyrics").equalsIgnoreCase("Not found"))
					{
						String pageUrl = object.getString("url");
			
						// try to get full lyrics
						LyricsPageScraper scraper = new LyricsPageScraper(pageUrl);
						String fullLyrics = scraper.scrapeLyrics();
						// The scraper returns "" after an IOException. A page without a lyrics box
						// returns "Not available", which is not empty and gets stored as
						// fullLyrics.
						if (fullLyrics.length() != 0)
						{
							object.put("fullLyrics", fullLyrics);
						}
						object.put("song", getSong());
						object.put("artist", getArtist());
					}
					data = object;
					FileCache.writeJsonFile(getFile(), data);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
