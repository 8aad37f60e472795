/*
 * Holds the context and a progress callback for a table rebuild, and defines the handler that
 * turns numbered messages from the rebuild worker into progress calls with a status text. The
 * worker sends codes 0 to 4, and ProgressHandler passes each one to onProgress with the same state
 * number.
 */
package net.evvivo.daaper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class DbRebuilder
{
    final Context context;
    ProgressListener listener;

    DbRebuilder(Context ctx)
    {
        context = ctx;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates it, and onProgress runs on that thread rather than on the worker.
     */
    static final class ProgressHandler extends Handler
    {
        private ProgressListener listener;

        ProgressHandler(ProgressListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void handleMessage(Message message)
        {
            // Codes 0 to 3 come with a status text, 4 passes null to mark the end, and any other
            // code is ignored.
            switch (message.what) {
                case (0):
                    listener.onProgress(0, "Change detected... ");
                    break;
                case (1):
                    listener.onProgress(1, "Recreating Song List...");
                    break;
                case (2):
                    listener.onProgress(2, "Recreating Album List...");
                    break;
                case (3):
                    listener.onProgress(3, "Recreating Artist List...");
                    break;
                case (4):
                    listener.onProgress(4, null);
                    break;
            }
        }
    }

    interface ProgressListener
    {
        void onProgress(int state, String status);
    }
}
