package net.evvivo.network.client.http.artwork;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;

import net.evvivo.network.client.http.HttpUrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads the product picture of an ASIN from the Amazon store of the release country: the largest
 * of its sizes as "dynamicImage", the high resolution one as "large" and the shown one as
 * "normal". A missing product gives an empty result.
 */
final class AmazonArtworkProvider extends ArtworkRequest
{
	AmazonArtworkProvider(final String asin, final String countryId)
	{
		super(asin, countryId);
	}

	@Override
	protected final URI getUri()
	{
		return new HttpUrlBuilder("www.amazon." + getDomain(secondary), "dp/" + primary, null).toUri();
	}

	/**
	 * Maps the country code to the store's domain suffix, e.g. "GB" to "co.uk" and "DE" to "de".
	 * Any other code, including a lower case one, gives "com". A null code throws in the switch.
	 */
	private static String getDomain(final String countryId)
	{
		switch (countryId)
		{
			case "GB":
				return "co.uk";
			case "JP":
				return "co.jp";
			case "DE":
			case "FR":
			case "CA":
			case "IT":
			case "ES":
				return countryId.toLowerCase();
			default:
				return "com";
		}
	}

	@Override
	protected final JSONObject parseStream(final InputStream stream)
	{
		JSONObject images = new JSONObject();
		try
		{
			// A page without img#landingImage gives an empty result.
			Element image = Jsoup.parse(stream, "UTF-8", getUri().toString()).selectFirst("img#landingImage");
			if (image != null)
			{
				if (image.hasAttr("data-a-dynamic-image"))
				{
					// maps each URL to its width and height
					JSONObject sizes = new JSONObject(image.attr("data-a-dynamic-image"));
					String largest = null;
					int largestWidth = 0;
					for (Iterator<String> urls = sizes.keys(); urls.hasNext();)
					{
						String url = urls.next();
						JSONArray size = sizes.getJSONArray(url);
						// Only a strictly greater width replaces the pick, so on equal widths the
						// first key met stays. A width of 0 or less is never picked.
						if (size.getInt(0) > largestWidth)
						{
							largestWidth = size.getInt(0);
							largest = url;
						}
					}
					if (largest != null)
					{
						images.put("dynamicImage", largest);
					}
				}
				// attr gives "" for a missing attribute, so only present, non-empty values are
				// kept.
				if (image.attr("data-old-hires").length() != 0)
				{
					images.put("large", image.attr("data-old-hires"));
				}
				if (image.attr("src").length() != 0)
				{
					// Unlike "large", this URL is resolved against the page URL.
					images.put("normal", image.absUrl("src"));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return images;
	}

	/**
	 * No answer, or an answer other than 200, is an empty result: the caller reads it unchecked.
	 */
	@Override
	public final JSONObject execute()
	{
		final JSONObject images = super.execute();
		return images != null ? images : new JSONObject();
	}
}
