package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.db.UsersDB;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = prep(false);
    }

    /** Stand-ins up, storage granted, the first-run tutorial flag set as given. */
    static Application prep(boolean firstRun) {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        new SmartPreferences(app).updateFirstTutorial(firstRun);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return app;
    }

    @After
    public void tearDown() {
        for (String p : new String[]{"server", "versionCode", "forceupdate"}) System.clearProperty("standin." + p);
    }

    static MainActivity start(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The update dialog MainActivity or UserList shows, once its check has answered. */
    static Dialog update(android.app.Activity a) {
        Wait.until(() -> a.getFragmentManager().findFragmentByTag("Update Info") != null, 3000);
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("Update Info");
        return f == null ? null : f.getDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Whether the toolbar's menu items (but exit) are enabled. */
    static boolean menuOn(Menu a) {
        Wait.idle(100);
        android.view.Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(m.findItem(R.id.menu_exit).isEnabled());
        return m.findItem(R.id.menu_userlist).isEnabled();
    }

    String add(MainActivity a, String name) {
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.editTextUser)).setText(name);
        a.findViewById(R.id.buttonAdd).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startOnline() {
        System.setProperty("standin.versionCode", "2");
        MainActivity a = launch();
        assertTrue(((ViewGroup) a.findViewById(R.id.adView)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertTrue(((ViewGroup) a.findViewById(R.id.fblayout)).getChildAt(0) instanceof com.facebook.ads.AdView);
        assertTrue(new SmartPreferences(a).getAdmobTime() > 0);
        Dialog d = update(a);
        assertEquals("A new version is out: faster downloads.", text(d, R.id.updateMsg));
        assertTrue(Wait.until(() -> new SmartPreferences(a).get_oauth() != null, 3000));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(menuOn(a));
        assertTrue(a.findViewById(R.id.nestedScroll).getHeight() > 0);

        new UsersDB(app).add("1002", "", "bob.duets");
        assertEquals(UserList.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A denied storage prompt asks again only while the system still prompts. */
    @Test
    public void storageDenied() {
        MainActivity a = launch();
        String[] p = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(112, p, denied);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(app.getString(R.string.permittionerror), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], true);
        a.onRequestPermissionsResult(112, p, denied);
        assertArrayEquals(p, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noinet).getVisibility());
        assertFalse(menuOn(a));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adView)).getChildCount());
    }

    /** The next reload dialog after prev, once the start's (or Reload's) getAuth has answered. */
    static AlertDialog reload(Dialog prev) {
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != prev
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The server cannot be reached", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    /** Issue 6 item 1: the app server refuses getAuth at start; Reload asks again; Exit closes. */
    @Test
    public void reloadDialog() {
        System.setProperty("standin.server", "refuse");
        MainActivity a = launch();
        AlertDialog d = reload(null);
        System.setProperty("standin.server", "down");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        d = reload(d);
        assertNull(new SmartPreferences(a).get_oauth());
        System.clearProperty("standin.server");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(a::isFinishing, 3000));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("errorServer", true));
        assertNotNull(new SmartPreferences(a).get_oauth());

        System.setProperty("standin.server", "down");
        MainActivity b = launch();
        reload(d).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Wait.until(b::isFinishing, 1000));
    }

    @Test
    public void addUser() {
        MainActivity a = launch();
        for (int n = 0; n < 2; n++) {
            assertNull(add(a, "bob.duets"));
            assertTrue(Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null, 3000));
            assertEquals(UserList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        UsersDB db = new UsersDB(a);
        assertEquals(1, db.count());
        assertEquals("bob.duets", db.list().get(0).get("handle"));
        assertEquals("1002", db.list().get(0).get("accountId"));

        add(a, "nobody_here");
        assertTrue(Wait.until(() -> "User nobody_here not found".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, db.count());
    }

    @Test
    public void usernameRule() {
        MainActivity a = launch();
        String bad = "A username may hold only letters, digits, dots, dashes and underscores";
        for (String s : new String[]{"john.doe_1", "A-9", "x"}) assertNull(s, add(a, s));
        for (String s : new String[]{"", "john doe", "a/b", "é", "a?b", "../x", "a\n"}) assertEquals(s, bad, add(a, s));
    }
}
