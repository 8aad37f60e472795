/*
 * Jackson target for a release listing: only the images array is read, and other keys are ignored.
 */
package net.evvivo.network.client.http.artwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cover Art Archive listing of a release.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
final class CoverArtBean
{
	/**
	 * Starts as an empty list, so a listing with no images key yields an empty list, not null.
	 */
	@JsonProperty("images")
	private List<CoverArtImageBean> images = new ArrayList<CoverArtImageBean>();

	public final List<CoverArtImageBean> getImages()
	{
		return images;
	}
}
