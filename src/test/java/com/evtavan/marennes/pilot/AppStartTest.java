/*
 * Launches MainActivity under Robolectric and drives the WebView clients it installed directly.
 * The tests check the page and bridge at start, link routing, tile serving from the copied zip,
 * the geolocation prompt flow and the back key.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.cote.sauvage.pilot.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A minimal GET request whose only meaningful part is the URL, the one thing the clients under
     * test read.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndHidesTheSplashOnceLoaded() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(PilotTestSupport.bridge(activity));
        // Opening the asset throws if the bundled page is missing, so the test fails instead of
        // passing on the loaded URL alone.
        activity.getAssets().open("www/index.html").close();
        // The splash stays visible until onPageFinished, which is called by hand just below.
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/www/index.html");
        assertEquals(View.GONE, activity.splashView.getVisibility());
    }

    @Test
    public void linksOpenInAnotherAppOrAreBlocked() {
        MainActivity activity = PilotTestSupport.launch();
        // mailto and https links are taken over and handed to another app, with the same URI as
        // the intent's data.
        for (String url : new String[]{"mailto:port@example.org", "https://example.org/"}) {
            assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url)));
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
        // intent: and javascript: URLs are taken over too, but they start nothing, so they are
        // blocked.
        for (String url : new String[]{"intent://x#Intent;end", "javascript:alert(1)"}) {
            assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // The app's own asset page returns false and loads inside the WebView.
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/www/index.html")));
        // With activity checking on, starting an activity that has no registered handler fails, so
        // the tel: link takes the failure path and shows the external-link error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("tel:0546000000")));
        assertEquals(activity.getString(R.string.external_link_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tilesAreServedFromTheBundledZip() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        // The zip is copied out at start, ahead of the first tile.
        PilotTestSupport.awaitMain(() -> activity.zipExtracted.get("orthomaps"));
        String base = "file:///android_asset/www/assets/orthomaps/";
        // This tile must match, byte for byte, the same entry in the copy under filesDir, which
        // shows it was served from that zip.
        WebResourceResponse tile = shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request(base + "12/2040/1450.png"));
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new java.io.File(activity.getFilesDir(), "orthomaps.zip"));
        assertArrayEquals(zip.getInputStream(zip.getEntry("12/2040/1450.png")).readAllBytes(), tile.getData().readAllBytes());
        zip.close();
        // A path with no entry in the zip gets a 404 response rather than null.
        assertEquals(404, shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request(base + "1/1/1.png")).getStatusCode());
        // A URL outside the zip folders returns null, leaving it to the WebView.
        assertNull(shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request("file:///android_asset/www/index.html")));
    }

    @Test
    public void geolocationPromptIsAnsweredAfterThePermissionResult() {
        MainActivity activity = PilotTestSupport.launch();
        Object[] answer = new Object[1];
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain);
        // No location permission is held yet, so the prompt is parked and the callback has not
        // run.
        assertNull(answer[0]);
        // Granting the request with code 42 answers the parked prompt with allow true and retain
        // false.
        assertEquals(42, PilotTestSupport.answerPermissions(activity, true).requestCode);
        assertEquals("file:// true false", answer[0]);
        answer[0] = null;
        // Once permission is held, a new prompt is answered at once.
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain);
        assertEquals("file:// true false", answer[0]);
    }

    @Test
    public void backKeyClosesTheAppUnlessThePageAnswersTrue() {
        MainActivity activity = PilotTestSupport.launch();
        activity.onBackPressed();
        // The back key only asks the page, and nothing closes until the script's answer arrives.
        assertEquals("(window.__handleBack ? window.__handleBack() : false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // A JSON true keeps the activity open, and false then finishes it.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
