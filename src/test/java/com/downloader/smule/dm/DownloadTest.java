/*
 * Runs the download path end to end under Robolectric. A click on ViewPerform or on the Download
 * screen queues an intent for DownloadService, the test hands each queued intent to the one
 * service instance it built, and download threads write media from StandIn into the save folder.
 * DownloadDB holds each row's state, size, path and message. The until helper drives all of this:
 * on every poll it drains started-service intents into svc.onStartCommand and records their
 * actions in sent, so any wait that expects service work must go through until rather than
 * Wait.until. Other tests seed rows directly with row and check DownloadProgress, the Download
 * list screen, and copying into a DocumentsProvider tree.
 */
package com.downloader.smule.dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.activity.Download;
import com.downloader.smule.activity.DownloadProgress;
import com.downloader.smule.activity.MainActivity;
import com.downloader.smule.activity.MoviePlayer;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Application app;
    /**
     * Robolectric only records startService intents and does not run them, so until passes them to
     * this instance by hand.
     */
    DownloadService svc;
    DownloadDB db;
    SmartPreferences pref;
    /**
     * The launcher MainActivity; progressPercentAndStates uses it as the context for the
     * DownloadProgress dialogs it builds.
     */
    MainActivity main;
    /**
     * The save path from preferences. discardRemovesFileAndRow swaps it briefly so that one row is
     * written into another folder.
     */
    String dir;
    /**
     * Actions of every intent until has handed to svc, in order, so tests can wait for one such as
     * DOWNLOAD_FINISH.
     */
    List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.start();
        // a device's public folders lie under its external storage, FileProvider's root; its roots are cached JVM-wide
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Runs after the storage directory is moved, so FileProvider resolves its roots against
        // the new directory instead of a path cached by an earlier test.
        clearRoots();
        // These MainActivity statics can still hold an earlier test's adapter, dialog and screen,
        // so they are reset before a new screen is built.
        MainActivity.downloadListAdapter = null;
        MainActivity.downloadProgress = null;
        MainActivity.viewPerform = null;
        app = RuntimeEnvironment.getApplication();
        pref = new SmartPreferences(app);
        pref.updateFirstTutorial(false);
        // Both storage permissions are granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Only create() is called; the service is never started by Robolectric, and the tests call
        // onStartCommand themselves.
        svc = Robolectric.buildService(DownloadService.class).create().get();
        db = new DownloadDB(app);
        dir = pref.getSavePath();
        // The save folder is made up front; failedRetriedDownloadsAgain switches to a folder that
        // is missing instead.
        new File(dir).mkdirs();
    }

    @After
    public void tearDown() {
        // lets running (not parked) download threads end inside this test
        until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getState() != Thread.State.WAITING
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(DownloadThread.class.getName()))));
        // Tests set slowMs to keep a download running long enough to pause or cancel it; it is
        // cleared so the next test runs without it.
        System.clearProperty("standin.slowMs");
        // Cleared again so roots resolved during this test do not outlive its storage path.
        clearRoots();
    }

    /**
     * Empties FileProvider's private static sCache through reflection. Any reflection failure
     * becomes an AssertionError, so setUp or tearDown fails instead of carrying stale roots.
     */
    static void clearRoots() {
        try {
            Field c = FileProvider.class.getDeclaredField("sCache");
            c.setAccessible(true);
            ((Map<?, ?>) c.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, handing started-service intents to the one service, until c holds. */
    boolean until(BooleanSupplier c) {
        return Wait.until(() -> {
            // The loop drains the queue until it is empty, so an intent that onStartCommand queues
            // is handled in the same poll. The flags are always 0 and the startId always 1.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; sent.add(i.getAction()))
                svc.onStartCommand(i, 0, 1);
            return c.getAsBoolean();
        }, 15000);
    }

    /** Until the download thread of id has ended. */
    boolean ended(String id) {
        // Download threads carry their row id as their name, so when no thread has that name the
        // download has stopped.
        return until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(id)));
    }

    void waitState(String id, String s) {
        boolean ok = until(() -> s.equals(db.getState(id)));
        // The failure message shows the row's current state and stored message, so a timeout shows
        // where the download got to.
        assertTrue(id + " " + db.getState(id) + " " + db.getMsg(id), ok);
    }

    static byte[] source(String f) throws IOException {
        // Fetches the reference bytes straight from StandIn's media path, so the files on disk can
        // be compared with what the server sends.
        try (InputStream in = new URL(StandIn.MEDIA + "media/" + f).openStream()) {
            return in.readAllBytes();
        }
    }

    File file(String id) {
        // Rebuilds the file on disk from the row's path and filename columns.
        HashMap<String, String> m = db.getDataDownload(id);
        return new File(m.get("path"), m.get("filename"));
    }

    ViewPerform open(String key) {
        ViewPerform a = Robolectric.buildActivity(ViewPerform.class, new Intent(app, ViewPerform.class).putExtra("performanceKey", key)).setup().get();
        // Unlike ViewPerformTest's open, this waits only for the card and fails if it never shows.
        assertTrue(Wait.until(() -> a.findViewById(R.id.cardview).getVisibility() == View.VISIBLE, 5000));
        return a;
    }

    /** A row as ViewPerform adds it, in state s, with the first n bytes of its media on disk. */
    String row(String id, String s, int n) throws IOException {
        // The id suffix picks the file: a03audio maps to a03.m4a, and a01 maps to a01.mp4.
        String f = id.replace("audio", "") + (id.endsWith("audio") ? ".m4a" : ".mp4");
        byte[] b = source(f);
        // The size column gets the source's full length, so a row written with n bytes starts at n
        // out of that length.
        db.add(id, StandIn.MEDIA + "media/" + f, "T_" + f, "" + b.length, dir, id.endsWith("audio") ? "audio" : "video", "T " + id, "", "Artist - handle");
        db.updateState(id, s);
        // Arrays.copyOf pads with zero bytes when n exceeds the source length, and an n of 0
        // writes an empty file.
        Files.write(file(id).toPath(), Arrays.copyOf(b, n));
        return id;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static DownloadProgress dialog() {
        // Takes the latest shown dialog as a DownloadProgress; any other dialog there throws
        // ClassCastException.
        return (DownloadProgress) ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadFromViewPerform() throws IOException {
        // The whole file lands as Morning_Light_a01.mp4 and the service gets DOWNLOAD_FINISH. More
        // than twenty DOWNLOAD_UPDATE broadcasts show that progress is reported in steps.
        open("a01").findViewById(R.id.downloadVideo).performClick();
        waitState("a01", "FINISHED");
        assertArrayEquals(source("a01.mp4"), Files.readAllBytes(new File(dir, "Morning_Light_a01.mp4").toPath()));
        assertTrue(until(() -> sent.contains(DownloadService.DOWNLOAD_FINISH)));
        long updates = shadowOf(app).getBroadcastIntents().stream().filter(i -> DownloadService.DOWNLOAD_UPDATE.equals(i.getAction())).count();
        assertTrue("" + updates, updates > 20);
        // The dialog ViewPerform opened ends at FINISHED and 100.
        DownloadProgress d = dialog();
        assertEquals("FINISHED", text(d, R.id.statusProgress));
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void progressDialogPauseResumeOpen() throws IOException {
        // Slowing the download keeps it running long enough to pause it partway through the file.
        System.setProperty("standin.slowMs", "150");
        ViewPerform a = open("a01");
        a.findViewById(R.id.downloadVideo).performClick();
        DownloadProgress d = dialog();
        File f = new File(dir, "Morning_Light_a01.mp4");
        // Pausing only after some bytes exist puts the pause between an empty and a complete file.
        assertTrue(until(() -> f.length() > 0));
        Button pr = d.findViewById(R.id.pauseResume);
        pr.performClick();
        waitState("a01", "PAUSE");
        // In PAUSE the file must stop growing: its length is read after 500 ms and must not change
        // over another 300 ms.
        Wait.idle(500);
        long len = f.length();
        Wait.idle(300);
        assertEquals(len, f.length());
        int percent = ((ProgressBar) d.findViewById(R.id.progress)).getProgress();
        // The bar rounds bytes over the full length to the nearest percent. For example, 53960
        // bytes give 50.0005; adding 0.5 and truncating gives 50.
        assertEquals((int) (len * 100.0 / 107919 + 0.5), percent);
        assertTrue(percent > 0 && percent < 100);
        assertEquals("PAUSE", text(d, R.id.statusProgress));
        assertEquals("Resume", pr.getText().toString());
        // Resume continues into the same file, and when it is done the button reads Open. Open
        // starts MoviePlayer on the local path and closes the dialog.
        pr.performClick();
        waitState("a01", "FINISHED");
        assertTrue(until(() -> "Open".equals(pr.getText().toString())));
        assertArrayEquals(source("a01.mp4"), Files.readAllBytes(f.toPath()));
        pr.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), i.getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), i.getStringExtra("videoUrl"));
        assertFalse(d.isShowing());
    }

    @Test
    public void cancelRemovesFileAndRow() {
        System.setProperty("standin.slowMs", "150");
        ViewPerform a = open("a01");
        a.findViewById(R.id.downloadVideo).performClick();
        File f = file("a01");
        assertTrue(until(() -> f.length() > 0));
        // Cancel removes the row from DownloadDB, its thread ends, the partial file is deleted, a
        // toast confirms, and ViewPerform's button returns to its start label.
        dialog().findViewById(R.id.cancel).performClick();
        assertTrue(until(() -> !db.check("a01")));
        assertTrue(ended("a01"));
        assertFalse(f.exists());
        assertEquals("Remove Thead Success\n", ShadowToast.getTextOfLatestToast());
        assertEquals("Download video", ((Button) a.findViewById(R.id.downloadVideo)).getText().toString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void badResponseAndZeroLengthFail() {
        // c02 gets HTTP 500 and d02 gets an empty body. Both rows end FAILED with the reason as
        // their message, the dialog offers Retry, and the toast repeats the message.
        open("c02").findViewById(R.id.downloadAudio).performClick();
        waitState("c02audio", "FAILED");
        assertTrue(db.getMsg("c02audio").startsWith("ResponseCode : 500"));
        DownloadProgress d = dialog();
        assertTrue(until(() -> "FAILED".equals(text(d, R.id.statusProgress))));
        assertEquals("Retry", text(d, R.id.pauseResume));
        assertEquals(db.getMsg("c02audio"), ShadowToast.getTextOfLatestToast());

        open("d02").findViewById(R.id.downloadAudio).performClick();
        waitState("d02audio", "FAILED");
        assertTrue(db.getMsg("d02audio").startsWith("File Size 0"));
    }

    @Test
    public void failedRetriedDownloadsAgain() throws IOException {
        // The save path points at a folder that does not exist yet, so the first attempt fails.
        // Creating the folder and pressing Retry then downloads the whole file.
        File gone = new File(dir, "gone");
        pref.updateSavePath(gone.getPath());
        open("a03").findViewById(R.id.downloadAudio).performClick();
        waitState("a03audio", "FAILED");
        // Waiting for DOWNLOAD_FINISH makes sure the failed run is over before the retry.
        assertTrue(until(() -> sent.contains(DownloadService.DOWNLOAD_FINISH)));
        DownloadProgress d = dialog();
        Button pr = d.findViewById(R.id.pauseResume);
        assertTrue(until(() -> "Retry".equals(pr.getText().toString())));
        gone.mkdirs();
        pr.performClick();
        waitState("a03audio", "FINISHED");
        assertArrayEquals(source("a03.m4a"), Files.readAllBytes(file("a03audio").toPath()));
    }

    @Test
    public void progressPercentAndStates() throws IOException {
        // Each case seeds row a0(k+1)audio in state cases[k][0] with n[k] bytes, then checks the
        // label, the percent and which buttons are enabled. For k=0, PAUSE keeps both buttons
        // enabled; for k=3, MOVING at 100 bytes shows Pause at 0 percent with cancel and
        // pause/resume both disabled.
        String[][] cases = {{"PAUSE", "Resume"}, {"FAILED", "Retry"}, {"FINISHED", "Open"}, {"MOVING", "Pause"}};
        int[] n = {11000, 0, 23466, 100};
        int[] want = {51, 0, 100, 0};
        for (int k = 0; k < 4; k++) {
            String id = row("a0" + (k + 1) + "audio", cases[k][0], n[k]);
            new DownloadProgress(main, id).show();
            DownloadProgress d = dialog();
            assertEquals(cases[k][0], text(d, R.id.statusProgress));
            assertEquals(cases[k][1], text(d, R.id.pauseResume));
            assertEquals(want[k], ((ProgressBar) d.findViewById(R.id.progress)).getProgress());
            assertEquals(k < 2, d.findViewById(R.id.cancel).isEnabled());
            assertEquals(k < 3, d.findViewById(R.id.pauseResume).isEnabled());
            // Dismissed so that the next case's latest dialog is its own.
            d.dismiss();
        }
        // a row whose size is not stored yet opens at 0
        db.add("x3", StandIn.MEDIA + "media/x3.m4a", "x3.m4a", "", dir, "audio", "T", "", "");
        // With an empty size column there is nothing to divide by, and the dialog opens at 0.
        new DownloadProgress(main, "x3").show();
        assertEquals(0, ((ProgressBar) dialog().findViewById(R.id.progress)).getProgress());
    }

    Download screen() {
        // Builds the Download list and idles 100 ms so its rows are bound before item reads them.
        Download a = Robolectric.buildActivity(Download.class).setup().get();
        Wait.idle(100);
        return a;
    }

    static View item(Activity a, int pos, int id) {
        // Throws NullPointerException when no holder is bound at pos.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    @Test
    public void downloadScreen() throws Exception {
        // Rows are listed newest first: a03audio, added second, is at position 0 and a01 at
        // position 1.
        row("a01", "FINISHED", 107919);
        row("a03audio", "PAUSE", 10000);
        Download a = screen();
        assertEquals("PAUSE", ((TextView) item(a, 0, R.id.state_text)).getText().toString());
        assertEquals(40, ((ProgressBar) item(a, 0, R.id.processbar)).getProgress());
        assertEquals("Artist - handle\nType : video", ((TextView) item(a, 1, R.id.fileinfo)).getText().toString());
        // Tapping the content opens the row's action menu. Play, view, share, open-with and upload
        // each start their own activity or show their own dialog.
        item(a, 1, R.id.layout_content).performClick();
        assertEquals(View.VISIBLE, item(a, 1, R.id.layout_menu).getVisibility());
        item(a, 1, R.id.layout_play_text).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(file("a01").getPath(), i.getStringExtra("videoUrl"));
        item(a, 1, R.id.layout_view_text).performClick();
        assertEquals("a01", shadowOf(a).getNextStartedActivity().getStringExtra("performanceKey"));
        item(a, 1, R.id.layout_share_text).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        item(a, 1, R.id.layout_open_with_text).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        item(a, 1, R.id.layout_upload_text).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fileTitle));

        // The play menu builds a playlist from finished rows, and a01, the only finished video, is
        // its first entry. No audio row is finished, so the audio choice shows the empty-playlist
        // toast.
        a.findViewById(R.id.menuPlay).performClick();
        Dialog m = ShadowDialog.getLatestDialog();
        m.findViewById(R.id.contentVideo).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), i.getComponent().getClassName());
        assertEquals(file("a01").getPath(), new JSONObject(i.getStringExtra("playlist")).getJSONArray("list").getJSONObject(0).getString("videoUrl"));
        m.findViewById(R.id.contentAudio).performClick();
        assertEquals(app.getString(R.string.download_audio_playlist_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unfinishedRowOnFinishedHolderStartsNothing() throws IOException {
        // The holder is first bound while the row is FINISHED, then rebound after the row turns
        // FAILED. The menu still opens, but none of its actions may start an activity or show a
        // new dialog.
        row("a01", "FINISHED", 107919);
        Download a = screen();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        db.updateState("a01", "FAILED");
        rv.getAdapter().bindViewHolder(rv.findViewHolderForAdapterPosition(0), 0);
        item(a, 0, R.id.layout_content).performClick();
        assertEquals(View.VISIBLE, item(a, 0, R.id.layout_menu).getVisibility());
        Dialog last = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.layout_play_text, R.id.layout_share_text, R.id.layout_open_with_text, R.id.layout_upload_text})
            item(a, 0, id).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resumeFromScreenSendsRange() throws IOException {
        row("a03audio", "PAUSE", 10000);
        Download a = screen();
        // startPause on a paused row resumes it from its partial file. The result must match the
        // source byte for byte, and the progress text is hidden once the download is done.
        item(a, 0, R.id.startPause).performClick();
        waitState("a03audio", "FINISHED");
        assertArrayEquals(source("a03.m4a"), Files.readAllBytes(file("a03audio").toPath()));
        assertTrue(until(() -> item(a, 0, R.id.progressinfo).getVisibility() == View.GONE));
    }

    @Test
    public void unknownSizeTakesTheWholeAnswer() throws Exception {
        // with no size no Range goes out, and the whole answer replaces the partial file
        row("a01audio", "PAUSE", 5000);
        db.updateSize("a01audio", 0L);
        // an answer without Content-Length ends with its stream
        byte[] b = source("a03.m4a");
        // With HttpServer, a response length of 0 means chunked encoding, so the answer carries no
        // Content-Length.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        db.add("x2", "http://127.0.0.1:" + s.getAddress().getPort() + "/x2.m4a", "x2.m4a", "0", dir, "audio", "T", "", "");
        db.updateState("x2", "PAUSE");
        Download a = screen();
        item(a, 0, R.id.startPause).performClick();
        item(a, 1, R.id.startPause).performClick();
        waitState("a01audio", "FINISHED");
        waitState("x2", "FINISHED");
        s.stop(0);
        assertArrayEquals(source("a01.m4a"), Files.readAllBytes(file("a01audio").toPath()));
        assertArrayEquals(b, Files.readAllBytes(file("x2").toPath()));
        // The row's size column is then set from the bytes received.
        assertEquals("" + b.length, db.getDataDownload("x2").get("size"));
    }

    @Test
    public void missingUrlFailsOnScreen() {
        // With an empty url the start fails before any request goes out: the row turns FAILED, a
        // toast names the missing data, and the row stores the message. A second press still sends
        // DOWNLOAD_START.
        db.add("x1", "", "x1.m4a", "0", dir, "audio", "T", "", "");
        db.updateState("x1", "PAUSE");
        Download a = screen();
        item(a, 0, R.id.startPause).performClick();
        assertTrue(until(() -> "FAILED".equals(((TextView) item(a, 0, R.id.state_text)).getText().toString())));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Missing Download Data\nUrl : \n"));
        assertTrue(db.getMsg("x1").startsWith("Missing Download Data"));
        item(a, 0, R.id.startPause).performClick();
        assertTrue(until(() -> sent.contains(DownloadService.DOWNLOAD_START)));
    }

    @Test
    public void discardRemovesFileAndRow() throws IOException {
        // with copy-file on, a finished file is in its save folder and an unfinished one in Downloads
        pref.updateCopyFile(true);
        // dir is swapped so a01's row points into the sd folder, then restored so a03audio's row
        // points into Downloads.
        String downloads = dir;
        dir = new File(app.getFilesDir(), "sd").getPath();
        new File(dir).mkdirs();
        row("a01", "FINISHED", 107919);
        dir = downloads;
        row("a03audio", "PAUSE", 10000);
        File f1 = file("a01"), f2 = file("a03audio");
        Download a = screen();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Discards from the last position down so the other position stays valid. Each confirm
        // removes one row, and the test waits until the count drops to p.
        for (int p = 1; p >= 0; p--) {
            item(a, p, R.id.layout_content).performClick();
            item(a, p, R.id.layout_discard_text).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            int left = p;
            assertTrue(until(() -> rv.getAdapter().getItemCount() == left));
        }
        assertFalse(f1.exists() || f2.exists());
        assertEquals(0, db.getCount());
        // Neither row had a running download, so the last toast reports no thread found.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thead not found\n"));
    }

    /**
     * The state of a03audio at the moment Tree opened a document. It is static so the test can
     * read what the provider saw.
     */
    static String seen;

    /** A document tree over one folder, as an SD card's provider gives it. */
    public static class Tree extends DocumentsProvider {
        /**
         * The folder that document ids resolve against. The test points it at a missing folder to
         * make opens fail.
         */
        static File root;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        @Override public Cursor queryChildDocuments(String id, String[] p, String s) { return null; }
        /**
         * Every id counts as a child of every parent, so any document under the tree is accepted.
         */
        @Override public boolean isChildDocument(String parent, String id) { return true; }

        @Override
        public String createDocument(String parent, String mime, String name) {
            // The document id is just the requested name, which openDocument then resolves under
            // root.
            return name;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {
            // Reads the row's state before the file is opened, which shows what state the copy ran
            // in.
            seen = new DownloadDB(getContext()).getState("a03audio");
            // ParcelFileDescriptor.open throws FileNotFoundException when root's folder is
            // missing; that is how the second half of copyFileMovesToTree makes its copy fail.
            return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void copyFileMovesToTree() throws IOException {
        // Registers Tree under authority sd, guarded by MANAGE_DOCUMENTS. Saves then go to its
        // folder through a tree uri, with copy-file on.
        ProviderInfo pi = new ProviderInfo();
        pi.authority = "sd";
        pi.exported = pi.grantUriPermissions = true;
        pi.readPermission = pi.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Tree.class).create(pi);
        Tree.root = new File(app.getFilesDir(), "sd");
        Tree.root.mkdirs();
        pref.updateSavePath(Tree.root.getPath());
        pref.updateTreeUri(DocumentsContract.buildTreeDocumentUri("sd", "root").toString());
        pref.updateCopyFile(true);
        open("a03").findViewById(R.id.downloadAudio).performClick();
        waitState("a03audio", "FINISHED");
        // The copy ran while the row was MOVING. Afterwards the file exists in the tree's folder
        // and not in dir.
        assertEquals("MOVING", seen);
        assertTrue(until(() -> sent.contains(DownloadService.DOWNLOAD_FINISH)));
        assertArrayEquals(source("a03.m4a"), Files.readAllBytes(file("a03audio").toPath()));
        assertFalse(new File(dir, file("a03audio").getName()).exists());

        // a copy that cannot open its document fails and keeps the file; a retry copies it once
        Tree.root = new File(app.getFilesDir(), "gone");
        // root is missing, so the copy fails, the row turns FAILED and the downloaded file stays
        // in dir. Once the folder exists, startPause on the Download screen copies the file there
        // and removes the kept one.
        open("a01").findViewById(R.id.downloadVideo).performClick();
        waitState("a01", "FAILED");
        File kept = new File(dir, file("a01").getName());
        assertArrayEquals(source("a01.mp4"), Files.readAllBytes(kept.toPath()));
        Tree.root.mkdirs();
        item(screen(), 0, R.id.startPause).performClick();
        waitState("a01", "FINISHED");
        assertTrue(ended("a01"));
        assertEquals("FINISHED", db.getState("a01"));
        assertArrayEquals(source("a01.mp4"), Files.readAllBytes(new File(Tree.root, kept.getName()).toPath()));
        assertFalse(kept.exists());
    }
}
