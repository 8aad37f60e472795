/*
 * Downloads a lyrics page with Jsoup and turns the first div.lyricbox into plain text. Its direct
 * text children are appended and each br element becomes a newline.
 */
package net.evvivo.network.client.http.lyrics;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class LyricsPageScraper
{
	private static final String TAG = LyricsPageScraper.class.getSimpleName();
	private String pageUrl;

	public LyricsPageScraper(final String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public final String scrapeLyrics()
	{
		String url = pageUrl;
		new StringBuilder("url: ").append(url);
		StringBuilder builder = new StringBuilder();
		try
		{
			Document wikiUrlPage = Jsoup.connect(url).get();
			// With no lyrics box the result is "Not available". An IOException from get leaves the
			// builder empty, so the result is "".
			Node node = wikiUrlPage.select("div.lyricbox").first();
			if (node != null)
			{
				for (Node childNode : node.childNodes())
				{
					if (childNode instanceof TextNode)
					{
						builder.append(((TextNode)childNode).text());
					}
					// Only direct children are inspected, so text inside nested elements other
					// than br is dropped.
					if (childNode instanceof Element)
					{
						Element element = ((Element)childNode);
						if (element.tagName().equalsIgnoreCase("br"))
						{
							builder.append("\n");
						}
					}
				}
			}
			else
			{
				return "Not available";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return builder.toString();
	}
}
