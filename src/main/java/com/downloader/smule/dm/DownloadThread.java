/*
 * Downloads one file over HTTP, as described by its row in the download database, continuing from
 * the bytes already on disk. The constructor loads and checks the row and records any problem in
 * error and errorMsg instead of throwing; run then either reports that error or does the transfer.
 * The service drives the object through downloadStart, downloadPause, downloadResume and
 * downloadRemove, which share the paused and finished flags with the transfer loop under
 * pauseLock. When copyFile is set, the data goes to the public Downloads folder first and is then
 * copied through the Storage Access Framework into the chosen tree. State changes are stored in
 * the database and announced with DOWNLOAD_UPDATE broadcasts, and each run ends with
 * DOWNLOAD_FINISH.
 */
package com.downloader.smule.dm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.downloader.smule.R;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.utils.SmartPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DownloadThread implements Runnable {

    /**
     * Total length in bytes. 0 means unknown before the request; after a response without
     * Content-Length it holds -1.
     */
    private Long size = 0l;
    /**
     * When true, the transfer writes into the Downloads folder and copyFile later places the
     * result under treeUri.
     */
    private boolean copyFile;
    private boolean error = false;

    private String path;
    private String filename;
    private File filePath;
    private String url;
    /**
     * Bytes already in the file, which is also the offset where writing continues; it grows by
     * each chunk and is compared with size to decide completion.
     */
    private long finish = 0;
    private Context context;
    /**
     * Set by downloadRemove to end the transfer loop, or by run once it has already completed the
     * file.
     */
    private boolean finished = false;
    /**
     * Set by downloadPause and downloadRemove, cleared by downloadResume; while true, the loop
     * waits on pauseLock after each chunk.
     */
    private boolean paused = false;
    private String errorMsg;
    private String filetype;

    private Thread thread;
    private String fileid;
    private String TAG = getClass().getSimpleName();
    private DownloadDB downloadDB;

    /**
     * Monitor for the pause handshake: the worker waits on it, and resume and remove notify it.
     */
    private Object pauseLock;

    private RandomAccessFile accessFile;

    private FileOutputStream fileStream;
    private HttpURLConnection conn;
    private String treeUri;
    private String defaultPath;

    /**
     * The Thread object is created here only when every check passes. Otherwise downloadStart
     * creates it, and run reports the error.
     */
    public DownloadThread(Context context, String fileid) {
        this.context = context;
        this.fileid = fileid;
        this.downloadDB = new DownloadDB(context);

        SmartPreferences smartPref = new SmartPreferences(context);
        copyFile = smartPref.getCopyFile();
        treeUri = smartPref.getTreeUri();
        File defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        defaultPath = defaultDir.getAbsolutePath();
        pauseLock = new Object();

        // mkdir creates only the last folder level; if it fails, every later step is skipped and
        // run reports the message.
        if (!defaultDir.exists()) {
            if (!defaultDir.mkdir()) {
                error = true;
                errorMsg = "Cannot create default download folder\n" + defaultPath;
            }
        }

        if (!error) {
            if (fileid == null || fileid.isEmpty()) {
                error = true;
                errorMsg = "File ID is null or empty";

            } else {

                // An id without a row in the database becomes an error rather than an exception.
                if (downloadDB.check(fileid)) {

                    HashMap<String, String> dwlData = downloadDB.getDataDownload(fileid);
                    if (dwlData == null || dwlData.size() == 0) {
                        error = true;
                        errorMsg = "Cannot get data from file id " + fileid;
                    } else {

                        url = dwlData.get("url");
                        filename = dwlData.get("filename");
                        String tempSize = dwlData.get("size");
                        // A stored size of "0" leaves size at 0, meaning unknown, and run fills it
                        // in from Content-Length. A missing or empty value counts as 0 too.
                        if (!StringUtils.equals(tempSize, "0")) {
                            size = NumberUtils.toLong(tempSize);
                        }

                        path = dwlData.get("path");
                        filetype = dwlData.get("filetype");

                        // All four fields must be non-empty; otherwise the message lists their
                        // values so the user sees which one is missing.
                        if (url == null || url.isEmpty() || filename == null || filename.isEmpty() || path == null || path.isEmpty() || filetype == null || filetype.isEmpty()) {
                            error = true;
                            errorMsg = "Missing Download Data\nUrl : " + url + "\nfilename : " + filename + "\npath : " + path + "\nfiletype : " + filetype;
                        } else {
                            proccessData();
                        }
                    }

                } else {
                    error = true;
                    errorMsg = "File ID " + fileid + " not found in Download DB";
                }

            }
        }

    }

    /**
     * Picks the target file and sets finish to its current length, so a partial file is continued;
     * a missing or empty file starts at 0. For example, 300000 bytes on disk give finish = 300000.
     * The Thread object is created but not started.
     */
    private void proccessData() {

        if (copyFile) { // always from default path

            filePath = new File(defaultPath + "/" + filename);
            if (filePath.exists() && filePath.length() != 0) {
                finish = filePath.length();
            }
        } else {
            filePath = new File(path + "/" + filename);
            if (filePath.exists() && filePath.length() != 0) {
                finish = filePath.length();
            }
        }

        thread = new Thread(this, fileid);

    }

    @Override
    public void run() {

        // Constructor errors are stored as FAILED only when the row exists, and the message is
        // always shown to the user.
        if (error) {

            if (downloadDB.check(fileid)) {
                downloadDB.updateMsg(fileid, errorMsg);
                downloadDB.updateState(fileid, "FAILED");
            }

            // Posted to the main looper because run executes on the worker thread and a Toast
            // needs a looper thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.general_error, errorMsg), Toast.LENGTH_LONG).show();
                }
            });
            updateIntent();

        } else {

            try {

                URL dwlUrl = new URL(url);
                conn = (HttpURLConnection) dwlUrl.openConnection();
                conn.setRequestProperty("User-Agent", "Android");
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("connection", "close");

                // A Range header is sent only when resuming a file of known total. With finish =
                // 300000 and size = 1000000 it reads "bytes=300000-1000000".
                if (finish != 0 && size != 0) {
                    conn.setRequestProperty("Range", "bytes=" + finish + "-" + size);
                }

                conn.connect();
                int responseCode = conn.getResponseCode();
                String contentType = conn.getContentType();
                int fileLength = conn.getContentLength();

                // Any code whose decimal form starts with "20" counts as success, for example 200
                // or 206; any other code fails the row.
                if (!StringUtils.startsWith(String.valueOf(responseCode), "20")) {
                    error = true;
                    errorMsg = "ResponseCode : " + responseCode + "\nContent Type : " + contentType + "\nurl : " + url;
                    downloadDB.updateMsg(fileid, errorMsg);
                    downloadDB.updateState(fileid, "FAILED");
                    updateIntent();
                } else if (fileLength == 0) {
                    error = true;
                    errorMsg = "File Size 0\nContent Type : " + contentType + "\nurl : " + url;
                    downloadDB.updateMsg(fileid, errorMsg);
                    downloadDB.updateState(fileid, "FAILED");
                    updateIntent();
                } else {

                    // size is still 0 only when no Range header was sent, so Content-Length here
                    // is the whole file. Without Content-Length (-1) it stays unknown in the DB
                    // until the stream ends.
                    if (size == 0) {
                        size = (long) fileLength;
                        if (fileLength > 0)
                            downloadDB.updateSize(fileid, size);
                    }

                    // A 200 answer carries the whole file, so a partial file is written again from
                    // the start.
                    if (responseCode == HttpURLConnection.HTTP_OK && size != finish) {
                        finish = 0;
                    }

                    // When finish already equals size, nothing is read and the file is completed
                    // directly in the else branch.
                    if (size != finish) {

                        downloadDB.updateState(fileid, "DOWNLOADING");
                        ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());

                        // Opening in "rwd" mode creates the file if it is missing.
                        accessFile = new RandomAccessFile(filePath, "rwd");
                        accessFile.seek(finish);

                        // Writes go through this stream, appending at the current end of the file,
                        // i.e. at finish, or from an emptied file when finish is 0.
                        fileStream = new FileOutputStream(filePath, finish != 0);
                        // Reads come in chunks of up to 1024 bytes; each chunk is copied into an
                        // array of exactly the bytes read before writing.
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                        int fp = 0;
                        int temp;

                        // The read happens before the finished test, so a chunk read just after
                        // downloadRemove is dropped and the loop ends. A zero-byte read also ends
                        // the loop.
                        while ((temp = rbc.read(buffer)) > 0 && !finished) {

                            byte[] dataBuffer = new byte[temp];
                            System.arraycopy(buffer.array(), 0, dataBuffer, 0, temp);
                            buffer.clear();

                            finish += temp;
                            fileStream.write(dataBuffer, 0, temp);
                            // Percentage rounded to the nearest integer: 512 of 1000 bytes gives
                            // 51.2 + 0.5, cast to 51. A broadcast is sent only when the value
                            // changes. With size -1 the value is negative and changes with every
                            // chunk, so every chunk is announced.
                            int pr = (int) ((finish * 100.0 / size) + 0.5);

                            if (fp != pr) {
                                fp = pr;
                                updateIntent();
                            }

                            // check pause
                            synchronized (pauseLock) {
                                // After each chunk the thread blocks here while paused until
                                // downloadResume or downloadRemove calls notify. An interrupt is
                                // ignored and the flags are checked again.
                                while (paused && !finished) {
                                    try {
                                        updateIntent();
                                        pauseLock.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }

                        }

                        // Data is flushed before the size check and before finally compares size
                        // with finish.
                        fileStream.flush();

                        // Without Content-Length, the end of the stream gives the size.
                        if (size < 0 && temp == -1) {
                            size = finish;
                            downloadDB.updateSize(fileid, size);
                        }

                    } else {

                        if (copyFile) {
                            copyFile();
                        } else {
                            downloadDB.updateState(fileid, "FINISHED");
                            updateIntent();
                            refreshMedia(path + "/" + filename);
                        }
                        // Completed here, so the finally block does not complete it again.
                        finished = true;
                    }

                }

            } catch (MalformedURLException e) {

                // A message containing "end of stream" is not recorded as a failure, so finally
                // can still complete the file when the counts match. A null message does not match
                // and fails the row.
                if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {
                    error = true;
                    downloadDB.updateState(fileid, "FAILED");
                    downloadDB.updateMsg(fileid, "#1 " + e.getMessage());
                    updateIntent();

                }

            } catch (IOException e) {

                if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {

                    error = true;
                    downloadDB.updateState(fileid, "FAILED");
                    downloadDB.updateMsg(fileid, "#2 " + e.getMessage());
                    updateIntent();

                }


            } finally {

                // One update is sent whatever the outcome, before the completion check.
                updateIntent();

                // Completion requires no error and a byte count equal to size. A stopped or short
                // transfer keeps its last state, and a removed one is not completed.
                if (!error && !finished && size == finish) {

                    if (copyFile) {
                        copyFile();
                    } else {
                        downloadDB.updateState(fileid, "FINISHED");
                        updateIntent();
                        refreshMedia(path + "/" + filename);
                    }
                }


                // Releases the output stream, file handle and connection whatever the outcome;
                // close errors are ignored.
                try {
                    if (fileStream != null)
                        fileStream.close();

                    if (accessFile != null)
                        accessFile.close();

                    if (conn != null)
                        conn.disconnect();

                } catch (IOException e) {
                }

            }

        }

        // DOWNLOAD_FINISH goes out at the end of every run: success, failure or removal.
        updateFinish();
    }

    public void downloadStart() {
        if (thread == null) {
            thread = new Thread(this, fileid);
        }
        // The service builds a fresh object for each start; calling start twice on one Thread
        // throws IllegalThreadStateException.
        thread.start();
    }

    /**
     * Only the flag changes here; the worker stops after its current chunk and sends another
     * update from its wait loop.
     */
    public void downloadPause() {
        synchronized (pauseLock) {
            paused = true;
            downloadDB.updateState(fileid, "PAUSE");
            updateIntent();
        }
    }

    /**
     * The new state is stored before notify wakes the waiting worker, and the worker continues
     * with its next read.
     */
    public void downloadResume() {

        synchronized (pauseLock) {
            paused = false;
            downloadDB.updateState(fileid, "DOWNLOADING");
            updateIntent();
            pauseLock.notify();
        }
    }

    private void updateFinish() {
        Intent intent = new Intent(DownloadService.DOWNLOAD_FINISH);
        intent.putExtra("fileid", fileid);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike downloadPause, this sends no broadcast. The transfer stops at its next chunk
     * boundary, or leaves its pause, and releases its connection and files.
     */
    public void downloadRemove() {
        synchronized (pauseLock) {
            paused = true;
            finished = true;
            downloadDB.updateState(fileid, "PAUSE");
            pauseLock.notify();
        }

    }

    /**
     * The broadcast carries only the file id.
     */
    private void updateIntent() {
        Intent intent = new Intent(DownloadService.DOWNLOAD_UPDATE);
        intent.putExtra("fileid", fileid);
        context.sendBroadcast(intent);
    }

    /**
     * Copies the finished file from Downloads into the tree URI. It marks the row MOVING, replaces
     * any document of the same name when that file already exists under path, and streams the
     * bytes with progress broadcasts. On success it deletes the source and marks the row FINISHED;
     * on any failure it records the message and marks the row FAILED.
     */
    @TargetApi(19)
    public void copyFile() {
        downloadDB.updateState(fileid, "MOVING");
        ContentResolver contentResolver = context.getContentResolver();
        updateIntent();

        File file = new File(defaultPath + "/" + filename);
        File filePathCheck = new File(path + "/" + filename);
        BufferedInputStream in = null;
        OutputStream out = null;
        String mimeType = "audio/mp3";
        // The failure text is cleared only after the whole loop finishes, so an early return or an
        // exception leaves it set.
        String copyError = "Cannot create " + filename + "\nin " + treeUri;

        Uri uriTree = Uri.parse(treeUri);

        // The constructor already required filetype to be non-empty. "audio" and "mp3" map to
        // audio/mp3, "m4a" to audio/x-m4a, "video" to video/mp4, and anything else to
        // application/octet-stream.
        switch (filetype) {
            case "audio":
                mimeType = "audio/mp3";
                break;

            case "m4a":
                mimeType = "audio/x-m4a";
                break;

            case "mp3":
                mimeType = "audio/mp3";
                break;

            case "video":
                mimeType = "video/mp4";
                break;

            default:
                mimeType = "application/octet-stream";

        }

        try {

            DocumentFile df = DocumentFile.fromTreeUri(context, uriTree);

            // The existence test uses the plain path; the tree is then searched by name and the
            // first match is deleted.
            if (filePathCheck.exists()) {

                for (DocumentFile tmpFile : df.listFiles()) {
                    if (tmpFile.getName().equals(filename)) {
                        DocumentsContract.deleteDocument(context.getContentResolver(), tmpFile.getUri());
                        break;
                    }
                }

            }

            Uri docUri = null;
            // On Lollipop and later the document is created directly in the tree root; on KitKat
            // through DocumentFile. Below KitKat docUri stays null and the copy fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Uri rootDocUri = DocumentsContract.buildDocumentUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));

                docUri = DocumentsContract.createDocument(contentResolver, rootDocUri, mimeType, filename);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                df = df.createFile(mimeType, filename);
                docUri = df.getUri();
            }

            // Returning here still runs the finally block, which marks the row FAILED.
            if (docUri == null) {
                return;
            }

            out = contentResolver.openOutputStream(docUri);

            if (out == null) {
                return;
            }

            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[1024];
            int read, current = 0;

            int fp = 0;

            while ((read = in.read(buffer)) > 0) {
                current += read;
                out.write(buffer, 0, read);

                // Progress uses the same rounding as run, relative to the size taken from the
                // download.
                int pr = (int) ((current * 100.0 / size) + 0.5);

                if (fp != pr) {
                    fp = pr;
                    updateIntent();
                }

            }
            copyError = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            copyError = "#3 " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            copyError = "#4 " + e.getMessage();
        } finally {
            // The file in Downloads is deleted only when the copy succeeded; otherwise the row
            // fails and keeps it for a retry.
            if (copyError == null) {
                file.delete();
                downloadDB.updateState(fileid, "FINISHED");
                refreshMedia(path + "/" + filename);
            } else {
                downloadDB.updateMsg(fileid, copyError);
                downloadDB.updateState(fileid, "FAILED");
            }
            updateIntent();

            try {
                if (in != null)
                    in.close();

                if (out != null)
                    out.close();
            } catch (IOException e) {
            }

        }

    }

    /**
     * On KitKat and later it sends a scan-file broadcast and also asks MediaScannerConnection to
     * scan the path, with an empty completion listener. Older versions broadcast
     * ACTION_MEDIA_MOUNTED with the file URI.
     */
    public void refreshMedia(String filepath) {
        File file = new File(filepath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            MediaScannerConnection.scanFile(context, new String[]{filepath},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

        } else {
            Uri contentUri = Uri.parse("file://" + filepath);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri);
            context.sendBroadcast(mediaScanIntent);
        }

    }

}
