package com.downloader.smule.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.downloader.smule.R;
import com.downloader.smule.standin.StandIn;
import com.downloader.smule.standin.Wait;
import com.downloader.smule.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddUrlTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        StandIn.start();
        new SmartPreferences(ctx).updateFirstTutorial(false);
    }

    String add(AddUrl a, String url) {
        ((EditText) a.findViewById(R.id.editTextAddUrl)).setText(url);
        a.findViewById(R.id.buttonAdd).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? ShadowToast.getTextOfLatestToast() : i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("performanceKey");
    }

    @Test public void sharedLinkAndClipboardOpenViewPerform() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.smule.com/p/a01"))).setup().get();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(AddUrl.class.getName(), i.getComponent().getClassName());
        AddUrl a = Robolectric.buildActivity(AddUrl.class, i).setup().get();
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewPerform.class.getName(), v.getComponent().getClassName());
        assertEquals("a01", v.getStringExtra("performanceKey"));
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "https://smule.com/c/a02"));
        AddUrl c = Robolectric.buildActivity(AddUrl.class, new Intent(ctx, AddUrl.class)).setup().get();
        assertNull(shadowOf(c).getNextStartedActivity());
        assertEquals("https://smule.com/c/a02", ((EditText) c.findViewById(R.id.editTextAddUrl)).getText().toString());
        assertTrue(c.findViewById(R.id.buttonAdd).isEnabled());
        c.findViewById(R.id.buttonAdd).performClick();
        assertEquals("a02", shadowOf(c).getNextStartedActivity().getStringExtra("performanceKey"));
    }

    @Test public void linkForms() {
        AddUrl a = Robolectric.buildActivity(AddUrl.class, new Intent(ctx, AddUrl.class)).setup().get();
        assertEquals("ViewPerform a01", add(a, "http://www.smule.com/p/a01"));
        assertEquals("ViewPerform a02", add(a, "http://smule.com/c/a02"));
        assertEquals("ViewPerform a03", add(a, "https://www.smule.com/recording/paper-planes/a03/frame"));
        for (String bad : new String[]{"https://m.smule.com/p/a01", "https://www.smule.com/alice_sings",
                "https://www.smule.com/recording/a03", "https://www.smule.com/p/", "smule.com/p/a01"})
            assertEquals("Not a performance link: " + bad, add(a, bad));
        ((EditText) a.findViewById(R.id.editTextAddUrl)).setText("https://example.com/p/a01");
        assertFalse(a.findViewById(R.id.buttonAdd).isEnabled());
    }
}
