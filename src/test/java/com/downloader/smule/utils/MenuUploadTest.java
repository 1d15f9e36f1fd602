/*
 * Checks the upload menu of finished downloads on the Download screen, on top of real files and
 * database rows. setUp writes one video file and one audio file into the app's save path and marks
 * both FINISHED in DownloadDB. It then installs only the Facebook and Messenger packages in
 * Robolectric's package manager and starts the activity. The test uses upload to open a row's
 * upload dialog and tap to pick a target and catch the intent it starts. Installed targets get an
 * ACTION_SEND share, a missing one gets an install prompt, and the audio row hides the video-only
 * targets.
 */
package com.downloader.smule.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.activity.Download;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.standin.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 13: a finished download's upload menu on the Download screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuUploadTest {
    private Download d;

    @Before
    public void setUp() throws Exception {
        // as on a device: the public Downloads folder lies in the external storage FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        SmartPreferences prefs = new SmartPreferences(RuntimeEnvironment.getApplication());
        prefs.updateFirstTutorial(false);
        // Files go into the same folder that is passed as each row's directory, so the share
        // intent later points at a file that exists.
        String dir = prefs.getSavePath();
        DownloadDB db = new DownloadDB(RuntimeEnvironment.getApplication());
        for (String[] f : new String[][]{{"a01", "a01.mp4", "video"}, {"a02audio", "a02.m4a", "audio"}}) {
            new File(dir).mkdirs();
            try (FileOutputStream o = new FileOutputStream(new File(dir, f[1]))) {
                o.write(new byte[100]);
            }
            // The row is added first and then set to FINISHED, because the upload menu is the one
            // a finished download offers.
            db.add(f[0], "https://media.smule.com/media/" + f[1], f[1], "100", dir, f[2], f[0], "", "");
            db.updateState(f[0], "FINISHED");
        }
        // Only these two packages exist, so YouTube counts as not installed and its row leads to
        // the install prompt.
        for (String p : new String[]{"com.facebook.katana", "com.facebook.orca"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // visible() lets the RecyclerView lay out, so view holders can exist for
        // findViewHolderForAdapterPosition.
        d = Robolectric.buildActivity(Download.class).setup().visible().get();
    }

    /** Opens a row's menu and its Upload item; returns the upload dialog. */
    Dialog upload(int row) {
        RecyclerView rv = d.findViewById(R.id.recyclerView);
        // Gives the list up to 500 ms of looper time to load and bind; the result is not checked,
        // so a row that never appears fails with a NullPointerException on the next line.
        Wait.until(() -> rv.findViewHolderForAdapterPosition(row) != null, 500);
        View v = rv.findViewHolderForAdapterPosition(row).itemView;
        // The row is clicked only while its menu is hidden, so a second upload() on an already
        // opened row leaves the menu open.
        if (v.findViewById(R.id.layout_menu).getVisibility() != View.VISIBLE) v.findViewById(R.id.layout_content).performClick();
        v.findViewById(R.id.layout_upload_text).performClick();
        Dialog m = ShadowDialog.getLatestDialog();
        assertTrue(m.isShowing());
        return m;
    }

    static int shown(Dialog m, int id) {
        return m.findViewById(id).getVisibility();
    }

    /** Taps a target app's row; returns the intent it started (null: none). */
    Intent tap(Dialog m, int id) {
        m.findViewById(id).performClick();
        // Every tap, whether it shares or prompts, must first close the upload dialog.
        assertFalse(m.isShowing());
        // getNextStartedActivity consumes the intent, so each call sees only what this tap
        // started.
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void uploadToInstalledAppOrOfferInstall() {
        // newest first: row 1 is the video
        Dialog m = upload(1);
        assertEquals("Upload a01.mp4 to", ((TextView) m.findViewById(R.id.fileTitle)).getText().toString());
        for (int id : new int[]{R.id.contentFacebook, R.id.contentYoutube, R.id.contentInstagram, R.id.contentMessenger, R.id.contentDrive, R.id.contentDropbox})
            assertEquals(View.VISIBLE, shown(m, id));
        Intent fb = tap(m, R.id.contentFacebook);
        assertEquals("com.facebook.katana", fb.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, fb.getAction());
        assertEquals("video/*", fb.getType());
        Uri file = fb.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.droid.singdownloader.fileProvider", file.getAuthority());
        // The URI keeps the file name, so a01.mp4 from setUp is what is shared.
        assertTrue(file.getPath().endsWith("/a01.mp4"));

        // YouTube is not installed, so the tap starts nothing and shows an AlertDialog instead.
        assertNull(tap(upload(1), R.id.contentYoutube));
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Youtube is not installed. Install it now?", ((TextView) install.findViewById(android.R.id.message)).getText().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work posted by the button click has run before the started
        // intent is read.
        Wait.idle(50);
        assertEquals("market://details?id=com.google.android.youtube", shadowOf(d).getNextStartedActivity().getDataString());

        // Row 0 is the audio file a02.m4a, and the three video-only targets are GONE for it.
        m = upload(0);
        assertEquals(View.GONE, shown(m, R.id.contentFacebook));
        assertEquals(View.GONE, shown(m, R.id.contentYoutube));
        assertEquals(View.GONE, shown(m, R.id.contentInstagram));
        Intent msg = tap(m, R.id.contentMessenger);
        assertEquals("com.facebook.orca", msg.getComponent().getPackageName());
        assertEquals("audio/*", msg.getType());
    }
}
