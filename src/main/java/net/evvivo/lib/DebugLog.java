package net.evvivo.lib;

import android.util.Log;

/**
 * Debug output: the message is formatted like Strings.format and logged at debug level.
 */
public final class DebugLog {
   /**
    * The tag is "DebugLog" for every caller, not the name of the calling class.
    */
   private static final String TAG = DebugLog.class.getSimpleName();

   private DebugLog() {
   }

   public static void log(String format, Object... args) {
      Log.d(TAG, Strings.format(format, args));
   }
}
