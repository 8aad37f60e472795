/*
 * Jackson target for one listed image: whether it is the front cover, its type labels and the
 * image URL; unknown keys are skipped.
 */
package net.evvivo.network.client.http.artwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of a Cover Art Archive listing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
final class CoverArtImageBean
{
	/**
	 * Stays false when the key is missing.
	 */
	@JsonProperty("front")
	private boolean front;
	/**
	 * Stays an empty list when the key is absent.
	 */
	@JsonProperty("types")
	private List<String> types = new ArrayList<String>();
	@JsonProperty("image")
	private String image;

	public final boolean isFront()
	{
		return front;
	}

	public final List<String> getTypes()
	{
		return types;
	}

	public final String getImage()
	{
		return image;
	}
}
