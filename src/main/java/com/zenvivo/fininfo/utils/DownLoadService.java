/*
 * Downloads an APK through DownloadManager and offers it for install. onStartCommand registers a
 * completion receiver and enqueues the URL from the "download_url" extra. startDownload stores the
 * file name and download id, which the receiver and installApk read later. On completion the
 * service stops polling and broadcasts the file name, then opens the installer only if package
 * name and signatures match the installed app, and stops itself.
 */
package com.zenvivo.fininfo.utils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownLoadService extends Service {

    /*-----------variable-----------*/

    private String          fileName;

    /**
     * Set by startDownload and read by the receiver and by the polling task on the scheduler
     * thread.
     */
    private long            downloadId;
    private DownloadManager downloadManager;
    private BroadcastReceiver receiver;
    private ProgressObserver progressObserver = new ProgressObserver();
    ProgressHandler progressHandler = new ProgressHandler();


    /*-----------override-----------*/

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start replaces the receiver, so the earlier one is unregistered. The receiver
        // takes only the download enqueued last, by the id that ACTION_DOWNLOAD_COMPLETE carries.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                HxLog.error("下载成功！");
                // Polling stops before install and stopSelf; stopSelf leads to onDestroy, which
                // unregisters this receiver.
                stopProgressObserver();
                BroadcastHelper.sendDownloadFinishBroadcast(DownLoadService.this, fileName);
                installApk(context);
                DownLoadService.this.stopSelf();
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A null intent still registers the receiver but enqueues nothing.
        if (intent != null) {
            String downloadUrl = intent.getStringExtra("download_url");
            startDownload(downloadUrl);
        }

        // If the process is killed, the system restarts the service with the last intent, and this
        // method enqueues the download again under a new id.
        return START_REDELIVER_INTENT;
    }

    public void installApk(Context context) {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS), fileName);
        // The installer opens only for an APK that passes hasSameSignature; otherwise the error is
        // logged and nothing else happens.
        if (!hasSameSignature(context, apkFile)) {
            HxLog.error("apk signature mismatch");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private boolean hasSameSignature(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an APK that cannot be parsed, carries no signatures or has a package name other
        // than this app's.
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element, so both must match
            // in size and order.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);

        super.onDestroy();
    }


    /*-----------private method-----------*/

    private void startDownload(String downloadUrl) {
        HxLog.error(downloadUrl);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setMimeType("application/vnd.android.package-archive");
        // Takes the text after the last "/", e.g. ".../apk/fin.apk" gives "fin.apk". split drops
        // trailing empty strings, so ".../apk/" gives "apk".
        fileName = downloadUrl.split("/")[downloadUrl.split("/").length - 1];
        HxLog.error(fileName);
        // installApk rebuilds this same path from the public Downloads directory and fileName.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // setNotificationVisibility:
        // VISIBILITY_VISIBLE：下载过程中可见，下载完后自动消失 （默认）
        // VISIBILITY_VISIBLE_NOTIFY_COMPLETED：下载过程中和下载完成后均可见
        // VISIBILITY_HIDDEN：始终不显示通知
        // VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION：只有下载完成后才显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("下载新版本");
        downloadId = downloadManager.enqueue(request);
    }

    private int[] queryDownloadProgress(long downloadId) {
        // The slots hold bytes so far, total bytes and status; with no matching row they stay -1,
        // -1 and 0.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    private void stopProgressObserver() {
        if (progressObserver != null) {
            // Shutting the scheduler down cancels its periodic polling tasks before the observer
            // is unregistered.
            progressObserver.stop();
            getContentResolver().unregisterContentObserver(progressObserver);
        }
    }

    private class ProgressObserver extends ContentObserver {

        final int MSG_PROGRESS = 1;
        private ScheduledExecutorService scheduler;

        public ProgressObserver() {
            super(progressHandler);
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each change notification schedules another 500 ms task starting at once; all of them
            // share the one scheduler thread until stop.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    pollProgress();
                }

                private void pollProgress() {
                    int[] bytesAndStatus = queryDownloadProgress(downloadId);
                    // Bytes go in arg1 and arg2 and the status travels boxed in obj; the message
                    // is handled on ProgressHandler's looper thread.
                    progressHandler.sendMessage(progressHandler.obtainMessage(MSG_PROGRESS,
                            bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
                }
            }, 0L, 500L, TimeUnit.MILLISECONDS);
        }

        public void stop() {
            scheduler.shutdown();
        }
    }

    /**
     * Static, so it holds no reference to the service; the no-arg Handler constructor binds it to
     * the looper of the thread that creates the service.
     */
    private static class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HxLog.error("msg.arg1 -> " + msg.arg1);
            HxLog.error("msg.arg2 -> " + msg.arg2);
            // Fraction done, e.g. 512 bytes of 2048 gives 0.25; it is only logged.
            float c = msg.arg1 * 1.0f / msg.arg2;
            HxLog.error("c -> " + c);
        }
    }
}
