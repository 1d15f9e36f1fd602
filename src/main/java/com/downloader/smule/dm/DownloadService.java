/*
 * Android service that takes intent commands carrying a "fileid" extra and keeps one
 * DownloadThread per file id in a map. onStartCommand passes each action to a handler. The handler
 * looks up or replaces the map entry and calls the thread's downloadStart, downloadPause,
 * downloadResume or downloadRemove. When no thread is known, pause writes the state to the
 * download database and sends an update broadcast, and resume builds and starts a new thread. Stop
 * always answers with a DOWNLOAD_STOP_RESULT broadcast.
 */
package com.downloader.smule.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.downloader.smule.db.DownloadDB;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadService extends Service {

    private String TAG = getClass().getSimpleName();

    /**
     * These strings serve as intent actions for commands to this service and as broadcast actions;
     * DownloadThread sends DOWNLOAD_UPDATE and DOWNLOAD_FINISH.
     */
    public static String DOWNLOAD_START = "DOWNLOAD_START";
    public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
    public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
    public static String DOWNLOAD_PAUSE = "DOWNLOAD_PAUSE";
    public static String DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
    public static String DOWNLOAD_STOP_RESULT = "DOWNLOAD_STOP_RESULT";
    public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";

    /**
     * Holds at most one thread per file id; it stays null until the first onStartCommand, which
     * creates it before any handler runs.
     */
    private HashMap<String, DownloadThread> listDownload;
    private Context context = this;
    private DownloadDB downloadDB = new DownloadDB(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (listDownload == null)
            listDownload = new HashMap<String, DownloadThread>();

        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();
            String fileid = intent.getStringExtra("fileid");

            // Commands without a non-empty fileid are ignored, and so is an unknown action,
            // because none of the comparisons below matches it.
            if (fileid != null && !fileid.isEmpty()) {

                if (StringUtils.equals(action, DOWNLOAD_START))
                    startDownload(fileid);

                if (StringUtils.equals(action, DOWNLOAD_PAUSE))
                    pauseDownload(fileid);

                if (StringUtils.equals(action, DOWNLOAD_RESUME))
                    resumeDownload(fileid);

                if (StringUtils.equals(action, DOWNLOAD_STOP))
                    stopDownload(fileid);

                if (StringUtils.equals(action, DOWNLOAD_FINISH))
                    finishDownload(fileid);
            }
        }

        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service can only be driven through started intents.
        return null;
    }

    private void startDownload(String fileid) {
        // Starting an id that already has a thread first stops the old transfer and drops it, so
        // the map then holds only the new thread.
        if (listDownload.get(fileid) != null) {
            DownloadThread downloadThread = listDownload.get(fileid);
            if (downloadThread != null)
                downloadThread.downloadRemove();

            listDownload.remove(fileid);
        }

        DownloadThread downloadThread = new DownloadThread(context, fileid);
        downloadThread.downloadStart();
        listDownload.put(fileid, downloadThread);
    }

    /**
     * Only the map entry goes; the database state is left as the thread wrote it.
     */
    private void finishDownload(String fileid) {
        if (listDownload.get(fileid) != null) {
            listDownload.remove(fileid);
        }
    }

    private void pauseDownload(String fileid) {

        DownloadThread downloadThread = listDownload.get(fileid);

        if (downloadThread != null) {
            downloadThread.downloadPause();
        } else {
            // With no thread for the id, only the stored state changes and listeners are told.
            downloadDB.updateState(fileid, "PAUSE");
            updateIntent(fileid);
        }

    }

    private void resumeDownload(String fileid) {

        DownloadThread downloadThread = listDownload.get(fileid);

        if (downloadThread != null) {
            downloadThread.downloadResume();
        } else {
            // The new thread's constructor takes the length already on disk as its start offset,
            // so this continues a partial file.
            downloadThread = new DownloadThread(context, fileid);
            downloadThread.downloadStart();
            listDownload.put(fileid, downloadThread);

        }

    }

    private void stopDownload(String fileid) {

        // The info text tells the receiver whether a thread was found and removed.
        String info = "";
        DownloadThread downloadThread = listDownload.get(fileid);

        if (downloadThread != null) {
            downloadThread.downloadRemove();

            listDownload.remove(fileid);
            info = info + "Remove Thead Success\n";
        } else {
            info = info + "Thead not found\n";
        }

        Intent intent = new Intent(DOWNLOAD_STOP_RESULT);
        intent.putExtra("fileid", fileid);
        intent.putExtra("info", info);
        context.sendBroadcast(intent);

    }

    private void updateIntent(String fileid) {
        Intent intent = new Intent(DOWNLOAD_UPDATE);
        intent.putExtra("fileid", fileid);
        context.sendBroadcast(intent);
    }
}
