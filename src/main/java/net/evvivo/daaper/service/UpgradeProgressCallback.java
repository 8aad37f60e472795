/*
 * Turns runUpgrades progress arrays into dialog updates. Code 2 makes sure the wait dialog exists,
 * codes 1 and 2 set its message, and code 3 opens a separate finish dialog. The method returns
 * true only for code 3.
 */
package net.evvivo.daaper.service;

import android.content.Context;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.daaper.R;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class UpgradeProgressCallback implements EventTracker.ConsumableListener {
    private final FileSystemUpgrader upgrader;
    private final Context context;

    @Override
    public final boolean consume(Object progressObject) {
        boolean dialogDismissed = false;
        FileSystemUpgrader upgrader = this.upgrader;
        Context context = this.context;
        Integer[] progress = (Integer[]) progressObject;
        // a version step was upgraded
        if (progress[0] > 1 && progress[0] < 3) {
            upgrader.setProgressVisible(true);
        }

        switch (progress[0]) {
            case 1:
                upgrader.progressDialog.setMessage("File system upgrade started.");
                break;
            case 2:
                // progress[1] is the version the finished step stored.
                upgrader.progressDialog.setMessage(Strings.format("File system upgraded to version %d.", progress[1]));
                break;
            case 3:
                // dialogDismissed reports that the upgrade finished.
                DialogUtils.createDialogBuilder(context)
                                   .setTitle("File System Upgrade")
                                   .setMessage("File system upgrade finished.")
                                   .setNegativeButton(R.string.dismiss, null)
                                   .show();
                dialogDismissed = true;
                break;
            default:
                break;
        }

        return dialogDismissed;
    }
}
