/*
 * Shows at most one low-storage notification and starts at most one background check of free space
 * on external storage. Two once-only flags enforce this, and only resetSDCardCheck clears them.
 * Tapping the notification opens the system storage settings screen, and cancelIOExceptionNotify
 * removes it by the same id. The space check runs on its own thread and posts a Toast through the
 * caller's Handler when less than 2 MiB is free.
 */
package com.motorola.gallery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

public class Util {
    /**
     * Set once the notification is posted. Cancelling the notification does not clear it, so later
     * calls post nothing until resetSDCardCheck runs.
     */
    private static boolean mNotifyDone = false;
    /**
     * Set as soon as the worker thread starts, not when it finishes, so a call made while a check
     * is still running does not start a second thread.
     */
    private static boolean mCheckSDCardDone = false;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; free space below this shows the Toast.
     */
    private static long LOW_STORAGE_THRESHOLD = 2*1024*1024;

    public static void showIOExceptionNotify(Context context) {
        Log.d("Util", "check IOException ");
        if(!mNotifyDone) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.nostorage);
            String message = context.getString(R.string.insufficient_storage);
            Notification notification = new Notification(android.R.drawable.stat_sys_warning, "", System.currentTimeMillis());
            // Auto-cancel removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT; 
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.deviceinfo.Memory");
            intent.setAction(Intent.ACTION_MAIN);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            notification.setLatestEventInfo(context, title, message, contentIntent);

            // Id 2790 must match the id that cancelIOExceptionNotify cancels, or the notification
            // can't be removed.
            notificationManager.notify(2790, notification);
            mNotifyDone = true;
        }
    }

    public static void cancelIOExceptionNotify(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2790);
    }

    public static void resetSDCardCheck() {
        mNotifyDone = false;
        mCheckSDCardDone = false;
    }

    public static void checkSDCardMemory (final Context context, final Handler handler) {
        if (!mCheckSDCardDone) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // When ImageManager reports no storage, the check ends without any message.
                    if (ImageManager.hasStorage()) {
                        String path = Environment.getExternalStorageDirectory().toString();
                        StatFs stat = new StatFs(path);
                        // Both factors are cast to long before multiplying so large cards don't
                        // overflow int: 1,000,000 free blocks of 4096 bytes is 4,096,000,000,
                        // beyond Integer.MAX_VALUE.
                        long availSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
                        if (availSize < LOW_STORAGE_THRESHOLD) {
                            // The Toast is posted to the handler so it is shown on that handler's
                            // thread, not on this worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.checksdcard, 5000).show();
                                }
                            });
                        }
                    }
                }
            });
            t.start();
            mCheckSDCardDone = true;
        }
    }
}
