package net.evvivo.daaper;

import android.view.View;

import net.evvivo.network.client.http.artwork.ArtworkProviderManager;

/**
 * Restores the default artwork queries in both the input fields and the provider, and drops the
 * stored query settings.
 */
public final class ResetQueryClickListener implements View.OnClickListener
{
    private final MainActivity activity;

    public ResetQueryClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        ArtworkProviderManager provider =
            activity.getMediaPlayer().stateTracker.artworkLoader.provider;

        activity.queryEdit1.setText(provider.artist);
        activity.queryEdit2.setText(provider.album);

        // restore the default queries and forget the stored ones
        provider.artistQuery = provider.artist;
        provider.albumQuery = provider.album;
        // The stored queries and last-used entries are removed so later loads fall back to the
        // defaults.
        provider.settings.remove("albumQuery");
        provider.settings.remove("artistQuery");
        provider.settings.remove("lastUsed");
        provider.settings.remove("lastUsedIndex");
        provider.save();
        // The next load drops the results found for the old queries and asks again.
        provider.hasArtistOverride = true;
    }
}
