/*
 * Reads the watched URL and the last bulletin text from the "bms_watch" preferences, downloads the
 * page and compares its whole text with the stored copy. A changed text replaces the stored copy
 * first and then posts one notification. An unchanged text, a non-2xx answer or a stop request
 * ends the run with nothing written. Every failure is swallowed, so a run never throws to its
 * caller.
 */
package com.evtavan.marennes.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.Worker;

/**
 * Fetches the BMS bulletin at the URL stored by enableBmsWatch and, when it differs from the
 * last one seen (the first one counts as new), notifies that a new bulletin is out.
 */
public final class BmsWorker extends Worker {

    public BmsWorker(Context context) {
        super(context);
    }

    @Override
    public void doWork() {
        SharedPreferences preferences = this.context.getSharedPreferences("bms_watch", Context.MODE_PRIVATE);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(preferences.getString("bms_url", "")).openConnection();
            // Both timeouts are 12 s, so a stalled server ends the run instead of holding the
            // worker.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return;
            }
            StringBuilder bulletin = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // readLine drops the original line endings and each line gets '\n', so "BMS 1"
                // with no final newline is stored as "BMS 1\n", and a change in CR/LF alone is not
                // seen as new.
                bulletin.append(line).append('\n');
            }
            reader.close();
            if (this.stopped || bulletin.toString().equals(preferences.getString("bms_last", null))) {
                return;
            }
            // The text is stored before posting, so a later run compares against it even if the
            // posting below throws.
            preferences.edit().putString("bms_last", bulletin.toString()).apply();
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
            notificationManager.createNotificationChannel(new NotificationChannel("bms", "Bulletin meteo marine", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(this.context, "bms")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("Pilot")
                    .setContentText("Nouveau bulletin meteo marine (BMS) disponible")
                    .setAutoCancel(true)
                    .build();
            // The fixed tag and id make each new bulletin replace the previous notification
            // instead of stacking.
            notificationManager.notify("bms", 1, notification);
        } catch (Exception e) {
            // A failed fetch leaves the kept bulletin as it was; the next check tries again.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
