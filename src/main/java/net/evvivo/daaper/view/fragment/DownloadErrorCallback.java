/*
 * Reacts to download result codes from the play queue's event tracker by redrawing the list or
 * showing a long toast.
 */
package net.evvivo.daaper.view.fragment;

import android.widget.Toast;

import net.evvivo.task.EventTracker;

final class DownloadErrorCallback
implements EventTracker.ConsumableListener<Integer> {

    private final PlayQueueFragment owner;

    @Override
    public final boolean consume(Integer e) {
        PlayQueueFragment fragment = this.owner;
        // Code 1 redraws the list; codes 2, 3 and 4 each show their own message; any other code
        // does nothing. A null event throws `NullPointerException`. Every code, handled or not,
        // returns true, so the event is always consumed.
        switch(e.intValue()) {
            case 1:
                fragment.adapter.notifyDataSetChanged();
                break;
            case 2:
                Toast.makeText(fragment.getActivity(),
                        "Track download is limited to 25. " +
                        "Please purchase a license to remove the limit.",
                        Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(fragment.getActivity(),
                        "Download failed to store on disk. Perhaps, disk is" +
                        " full.", Toast.LENGTH_LONG).show();
                break;
            case 4:
                Toast.makeText(fragment.getActivity(),
                        "Download failed. Perhaps, the server is offline. " +
                        "Please try later.", Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }

    DownloadErrorCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

}
