/*
 * Clears the playlist filter, then refreshes the player controller and the activity's controller.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.view.fragment.PlaylistFragment;

final class RefreshPlaylistsTask implements Runnable {
    private final MainActivity activity;

    @Override
    public final void run() {
        // Relies on the "Playlists" entry existing and being a PlaylistFragment; otherwise the
        // cast or the next call fails.
        PlaylistFragment playlistFragment = (PlaylistFragment) activity.fragments.get("Playlists");
        playlistFragment.setConstraint("");
        activity.accountSession.getDaaperApplication().playerController.refresh();
        activity.getController().refresh();
    }

    RefreshPlaylistsTask(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
