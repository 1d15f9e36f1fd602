/*
 * Tests the Setting screen's save path: choosing a folder through the "Directory Chooser" dialog,
 * the "Storage Framework" route taken when the device reports a second storage volume, and the
 * about texts with the store link. Each test starts from the save path in SmartPreferences and
 * checks that the stored preference and the on-screen path text change together. The second test
 * puts in the TwoVolumes shadow, so getExternalFilesDirs returns a card directory under the cache;
 * the card's location comes from the static sd field, set before the activity starts.
 */
package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/** Job 22: the save path, DirectoryChooser, the SAF picker for an SD card, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private SmartPreferences prefs;

    @Before
    public void setUp() {
        prefs = new SmartPreferences(RuntimeEnvironment.getApplication());
        prefs.updateFirstTutorial(false);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idle first because the fragment is added by a transaction that runs later; the result is
     * null when no fragment has that tag.
     */
    static DialogFragment dialog(Activity a, String tag) {
        Wait.idle(100);
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void changeSavePathWithChooserAndAbout() {
        String save = prefs.getSavePath();
        // Two nested folders under the save path give the chooser something to enter.
        assertTrue(new File(save, "Music/Songs").mkdirs());
        Setting s = Robolectric.buildActivity(Setting.class).setup().visible().get();
        assertEquals(save, text(s, R.id.pathsave));
        assertEquals("Package: com.droid.singdownloader", text(s, R.id.packageName));
        assertEquals("Version: 1.0", text(s, R.id.appVersion));
        assertTrue(text(s, R.id.appDesc).startsWith(s.getString(R.string.app_name) + " downloads"));

        s.findViewById(R.id.buttonChange).performClick();
        DialogFragment chooser = dialog(s, "Directory Chooser");
        ListView dirs = chooser.getDialog().findViewById(R.id.dirList);
        // Row 0 is ".." for going up, so the folders start at row 1.
        assertEquals("..", dirs.getItemAtPosition(0));
        // With only Music under the save path, the first click on row 1 enters Music and the
        // second enters Songs.
        shadowOf(dirs).performItemClick(1);
        shadowOf(dirs).performItemClick(1);
        TextView current = chooser.getDialog().findViewById(R.id.currentPath);
        assertEquals(save + "/Music/Songs", current.getText().toString());
        // ".." goes back up to Music, and Select then saves that folder.
        shadowOf(dirs).performItemClick(0);
        chooser.getDialog().findViewById(R.id.buttonSelect).performClick();
        Wait.idle(100);
        // Select closes the chooser and updates both the preference and the path text.
        assertFalse(chooser.isAdded());
        assertEquals(save + "/Music", prefs.getSavePath());
        assertEquals(save + "/Music", text(s, R.id.pathsave));

        s.findViewById(R.id.packageName).performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package name opens a market: link for the app's package.
        assertEquals("market://details?id=com.droid.singdownloader", store.getDataString());
    }

    /**
     * Static because Robolectric creates the shadow itself and can't hand it arguments; it must be
     * set before the activity is built.
     */
    static File sd;

    /** A device with a removable card as its second volume. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TwoVolumes extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry stays the real primary directory; the second is an app directory
            // under sd, so the device seems to have a card.
            return new File[]{super.getExternalFilesDirs(type)[0], new File(sd, "Android/data/com.droid.singdownloader/files")};
        }
    }

    @Test
    @Config(shadows = TwoVolumes.class)
    public void sdCardGoesThroughStorageFramework() {
        // Placed under the app's cache so the test can create folders there.
        sd = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
        // a folder in place of the file FileUtils writes to try the card: not writable by path
        assertTrue(new File(sd, "SmuleDownloader_Test.txt").mkdirs());
        Setting s = Robolectric.buildActivity(Setting.class).setup().visible().get();
        s.findViewById(R.id.buttonChange).performClick();
        DialogFragment tutorial = dialog(s, "Storage Framework");
        assertNotNull(tutorial);
        // Nothing is started until Continue is pressed in the tutorial dialog.
        assertNull(shadowOf(s).peekNextStartedActivityForResult());
        tutorial.getDialog().findViewById(R.id.buttonContinue).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // The tree's folder part is Music, which is what the saved path below ends with.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3AMusic");
        // The result carries both read and write grants, as a picker returns them.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The saved path becomes the card root sd plus the tree's folder.
        assertEquals(sd + "/Music", prefs.getSavePath());
        assertEquals(sd + "/Music", text(s, R.id.pathsave));
        assertEquals(tree.toString(), prefs.getTreeUri());
        // The card is not writable by path, so the copy flag is expected to be on and the tree URI
        // to be stored.
        assertTrue(prefs.getCopyFile());
    }
}
