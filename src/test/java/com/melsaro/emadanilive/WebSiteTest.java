/*
 * Drives WebSiteActivity through the shadow of its webView field. The page named by the URL extra
 * must be loaded first. The WebViewClient must take over an audio link by starting
 * RecordingsPlayback with the link and the STREAMDDESC extra, and must leave other links to the
 * WebView. Back presses walk the history pushed onto the shadow, then finish the activity once no
 * earlier entry remains.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** WebSiteActivity loads the page, hands audio links to RecordingsPlayback, walks back. */
@RunWith(RobolectricTestRunner.class)
public class WebSiteTest {
    @Test
    public void loadsPageOpensAudioAndWalksBack() {
        String page = "https://an-noor.example.org/";
        Intent intent = new Intent().putExtra("URL", page).putExtra("STREAMDDESC", "Masjid An-Noor");
        WebSiteActivity site = Robolectric.buildActivity(WebSiteActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(site.webView);
        assertEquals(page, web.getLastLoadedUrl());

        WebViewClient client = web.getWebViewClient();
        String audio = "http://radiohub.example:8765/recordings/alnoor/2024-03-01_2015_Lecture.wav";
        // A true return means the client handled the link itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(site.webView, audio));
        Intent play = shadowOf(site).getNextStartedActivity();
        assertEquals(RecordingsPlayback.class.getName(), play.getComponent().getClassName());
        assertEquals(audio, play.getStringExtra("STREAMURL"));
        assertEquals("Masjid An-Noor", play.getStringExtra("STREAMDDESC"));
        assertFalse(client.shouldOverrideUrlLoading(site.webView, page + "salaah-times"));
        // With "?download=1" appended, the same audio link is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(site.webView, audio + "?download=1"));
        // Neither refused link started an activity.
        assertNull(shadowOf(site).getNextStartedActivity());

        web.pushEntryToHistory(page);
        web.pushEntryToHistory(page + "salaah-times");
        // With two history entries, the first back returns to the page and the second finds
        // nothing earlier, so the activity finishes.
        site.onBackPressed();
        assertEquals(page, site.webView.getOriginalUrl());
        assertFalse(site.isFinishing());
        site.onBackPressed();
        assertTrue(site.isFinishing());
    }
}
