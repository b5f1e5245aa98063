/*
 * Walks one activity through pause, resume, focus, a background-mode pause and destroy. It checks
 * the WebView timers, the reapplied system UI flags, the keep-alive chain and what destroy
 * releases.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.WatchLink;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void lifecycleDrivesTimersFlagsKeepAliveAndCleanup() {
        // The flag is static and outlives single tests, so it is reset first.
        WatchLink.available = false;
        ActivityController<MainActivity> controller = PilotTestSupport.launchController();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        View decor = activity.getWindow().getDecorView();
        controller.pause();
        assertTrue(activity.timersPaused && shadowOf(webView).wasOnPauseCalled());
        // The flags are cleared by hand so the checks show that resume and focus set them again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.resume();
        assertFalse(activity.timersPaused);
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertEquals(5894, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.windowFocusChanged(true);
        assertEquals(5894, decor.getSystemUiVisibility());
        // The keep-alive task posts itself again only when it runs while resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // keepAliveTask is the same instance that reposts itself, so its presence means the chain
        // went on.
        assertTrue(activity.mainHandler.hasCallbacks(activity.keepAliveTask));
        // In background mode the timers keep running on pause.
        PilotTestSupport.bridge(activity).setBackgroundActive(true);
        controller.pause();
        assertFalse(activity.timersPaused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // While paused, the keep-alive run does not repost, so the chain ends.
        assertFalse(activity.mainHandler.hasCallbacks(activity.keepAliveTask));
        // A tone is played so that destroy has one to release.
        PilotTestSupport.bridge(activity).alarmTone("warn", 100);
        controller.stop().destroy();
        // Destroy stops the location service first, then the watch service.
        assertEquals(NavLocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(WatchService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(activity.alarmTone);
        // The field is nulled and the WebView itself destroyed, so scripts posted later find null
        // and do nothing.
        assertNull(activity.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
