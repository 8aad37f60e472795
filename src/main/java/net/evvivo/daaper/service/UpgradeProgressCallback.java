package net.evvivo.daaper.service;

import android.content.Context;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.concurrent.task.callback.Callback;
import net.evvivo.daaper.R;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;

/**
 * Turns the progress codes from runUpgrades into dialog updates: 1 started, 2 step finished, 3
 * done.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class UpgradeProgressCallback implements Callback {
    private final FileSystemUpgrader upgrader;
    private final Context context;

    @Override
    public final boolean handle(Object progressObject) {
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
                upgrader.progressDialog.setMessage(Strings.format("File system upgraded to version %d.", progress[1]));
                break;
            case 3:
                // The builder result is not shown here; dialogDismissed reports that the upgrade
                // finished.
                DialogUtils.createDialogBuilder(context)
                                   .a("File System Upgrade")
                                   .b("File system upgrade finished.")
                                   .b(R.string.dismiss, null)
                                   .b();
                dialogDismissed = true;
                break;
            default:
                break;
        }

        return dialogDismissed;
    }
}
