/*
 * Records media mount and unmount broadcasts: the action string is stored under mediaMountStatus
 * in the subclass's EventTracker, then notifyKeep is called for that key. Other actions are
 * ignored.
 */
package net.evvivo.lib.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.evvivo.task.EventTracker;

public abstract class MediaMountReceiver extends BroadcastReceiver {
   private final String MEDIA_MOUNT_STATUS = "mediaMountStatus";
   private final String simpleName;
   private EventTracker tracker;
   
   public MediaMountReceiver() {
      simpleName = getClass().getSimpleName();
      // Runs before any subclass field initializers, so createTracker must not rely on them.
      tracker = createTracker();
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      final String action;

      action = intent.getAction();
      switch (action) {
         case Intent.ACTION_MEDIA_MOUNTED:
         case Intent.ACTION_MEDIA_UNMOUNTED: {
            tracker.putString(MEDIA_MOUNT_STATUS, action);
            tracker.notifyKeep(MEDIA_MOUNT_STATUS);
            break;
         }
      }
   }
   
   public abstract EventTracker createTracker();
   
}
