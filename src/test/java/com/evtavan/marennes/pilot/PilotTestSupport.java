package com.evtavan.marennes.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow of WebView (set in robolectric.properties) that keeps every script the app
 * evaluates, with helpers to start the app, answer it as the system does and wait for it.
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
        return launchController().get();
    }

    /** Starts the app as the launcher does, with the controller that drives its lifecycle. */
    public static ActivityController<MainActivity> launchController() {
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The bridge the page calls as PilotNative. */
    public static MainActivity.PilotBridge bridge(MainActivity activity) {
        return (MainActivity.PilotBridge) shadowOf(activity.webView).getJavascriptInterface("PilotNative");
    }

    /** Answers the app's last permission request as the system does: all granted, or all refused. */
    public static ShadowActivity.PermissionsRequest answerPermissions(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return request;
    }

    /** Runs the main looper until there is an answer (10 s at most). */
    public static <T> T awaitMain(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer in 10 s; scripts: " + scripts);
    }

    /** The first script evaluated that holds text. */
    public static String await(String text) throws InterruptedException {
        return awaitMain(() -> {
            synchronized (scripts) {
                return scripts.stream().filter(script -> script.contains(text)).findFirst().orElse(null);
            }
        });
    }

    /** The text of the count-th toast shown. */
    public static String awaitToast(int count) throws InterruptedException {
        return awaitMain(() -> ShadowToast.shownToastCount() == count ? ShadowToast.getTextOfLatestToast() : null);
    }

    /** The Downloads entry of that name, no longer pending, as "uri: content". */
    public static String download(String name) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor entry = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_display_name = ? AND is_pending = 0", new String[]{name}, null);
        entry.moveToFirst();
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, entry.getString(0));
        return uri + ": " + new String(resolver.openInputStream(uri).readAllBytes());
    }
}
