/*
 * Checks reminder scheduling and the notification permission through the bridge. The first test
 * schedules by id, fires the alarm and reads the notification it shows. It then checks that
 * cancelling, a past time and a non-numeric time leave no alarm. The second test answers the
 * permission request both ways and follows notifEnabled.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void reminderAlarmShowsItsNotification() {
        MainActivity activity = PilotTestSupport.launch();
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long at = System.currentTimeMillis() + 60000;
        // The trigger time is passed as a decimal string of epoch ms, one minute ahead.
        bridge.scheduleReminder(7, String.valueOf(at), "Maree haute", "PM 12:00");
        // Id 7 is scheduled twice, yet only one alarm remains, and the fired notification shows
        // the second call's text, so a new call with the same id replaces the old one.
        bridge.scheduleReminder(7, String.valueOf(at), "Maree haute", "PM 12:30");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
        // fireAlarm sends the alarm's intent, and running the looper lets it be handled before the
        // notification is read by id 7.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Maree haute", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PM 12:30", notification.extras.getString(Notification.EXTRA_TEXT));
        // Cancelling id 7, a time 1 s in the past and the text "demain" as a time must all leave
        // the alarm list empty.
        bridge.cancelReminder(7);
        bridge.scheduleReminder(8, String.valueOf(System.currentTimeMillis() - 1000), "Passe", "");
        bridge.scheduleReminder(9, "demain", "Texte", "");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationPermissionResultReachesThePage() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(activity);
        assertFalse(bridge.notifEnabled());
        bridge.requestNotifPermission();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification permission request must carry code 44, and a refusal reaches the page
        // as onNotifPermission(false).
        assertEquals(44, PilotTestSupport.answerPermissions(activity, false).requestCode);
        PilotTestSupport.await("onNotifPermission(false)");
        bridge.requestNotifPermission();
        shadowOf(Looper.getMainLooper()).idle();
        PilotTestSupport.answerPermissions(activity, true);
        PilotTestSupport.await("onNotifPermission(true)");
        // After the grant notifEnabled is true. Turning notifications off in NotificationManager
        // then makes it false, so it depends on both.
        assertTrue(bridge.notifEnabled());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(bridge.notifEnabled());
    }
}
