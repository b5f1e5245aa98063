package com.evtavan.marennes.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow of WebView (set in robolectric.properties) that keeps every script the app
 * evaluates, with helpers to start the app and wait for the page calls it makes.
 */
@Implements(WebView.class)
public class PilotTestSupport extends ShadowWebView {

    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bridge the page calls as PilotNative. */
    public static MainActivity.PilotBridge bridge(MainActivity activity) {
        return (MainActivity.PilotBridge) shadowOf(activity.webView).getJavascriptInterface("PilotNative");
    }

    /** Answers the app's last permission request as the system does: all granted, or all refused. */
    public static ShadowActivity.PermissionsRequest answerPermissions(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, data);
        return request;
    }

    /** Runs the main looper until a script holding text is evaluated (10 s at most). */
    public static String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                for (String script : scripts) {
                    if (script.contains(text)) {
                        return script;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no script with " + text + " in " + scripts);
    }
}
