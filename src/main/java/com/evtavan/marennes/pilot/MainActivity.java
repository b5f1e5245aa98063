/*
 * Hosts the pilot's web interface in a full-screen WebView and exposes a JavaScript bridge named
 * PilotNative, through which the page asks for tide and wind downloads, NMEA feeds over TCP or
 * Bluetooth, reminders, tones, file saves, update installs and watch sync. Bridge calls arrive off
 * the UI thread, so window, permission and WebView work is posted with runOnUiThread, while
 * network and disk work runs on new threads. Results go back to the page as evaluated JavaScript,
 * mostly on the BAIE_MARENNES_PILOT object, or to the user as toasts. NMEA state is shared through
 * nmeaThread and nmeaStream, which stopNmeaThread clears before any new connection, and lifecycle
 * callbacks pause, resume and tear down the WebView, services and tone generator.
 */
package com.evtavan.marennes.pilot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cote.sauvage.pilot.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MainWebViewClient;
import unnamed.CallCompletion;
import unnamed.MainWebChromeClient;
import unnamed.CallDispatcher;
import unnamed.WorkCancelTask;
import unnamed.WorkConstraints;
import unnamed.CollectionUtils;
import unnamed.NetworkRequirement;
import unnamed.WatchDataItem;
import unnamed.WatchApiOptions;
import unnamed.OperationLauncher;
import unnamed.WorkScheduler;
import unnamed.WatchDataClient;
import unnamed.BmsWorkRequestBuilder;
import unnamed.ServiceLauncher;
import unnamed.KeepAliveTask;
import unnamed.WatchLink;
import unnamed.SerialTaskExecutor;
import unnamed.OperationTracer;
import unnamed.CallbackHandler;
import unnamed.TaskResult;
import unnamed.PutDataCall;
import unnamed.BackPressCallback;
import unnamed.StartupTask;
import unnamed.WatchPutRequest;
import unnamed.ExistingPolicy;
import unnamed.NotifPermissionTask;
import unnamed.WorkChain;
import unnamed.NavServiceListener;
import unnamed.OneShotWorkRequest;
import unnamed.JsEvalTask;
import unnamed.NetworkRequestSpec;

public class MainActivity extends Activity {

    /**
     * handleExternalUri hands only these schemes, compared in lower case, to other apps; any other
     * scheme except file and about is neither loaded nor opened.
     */
    public static final HashSet SAFE_SCHEMES = new HashSet(Arrays.asList(new String[]{"http", "https", "mailto", "tel", "geo", "sms"}));

    /**
     * Base names of bundled map archives; extractAssetZip adds the www/assets/ folder and the .zip
     * suffix to each name it is given.
     */
    public static final String[] ORTHO_ZIP_NAMES = {"orthomaps"};

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set to null in onDestroy; the UI-thread callbacks of background fetches check it before
     * evaluating script.
     */
    public WebView webView;

    public View splashView;

    /**
     * Bound to the main looper, so keepAliveTask runs on the UI thread whichever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted 45 seconds after each onResume and removed in onResume and onDestroy, so at most one
     * run is pending from this activity.
     */
    public final KeepAliveTask keepAliveTask = new KeepAliveTask(1, this);

    public boolean initialized = false;

    /**
     * Volatile because lifecycle methods on the UI thread write these flags while bridge calls and
     * worker threads may read or write them.
     */
    public volatile boolean resumed = false;

    /**
     * Set from the page through setBackgroundActive; while true, onPause leaves the WebView and
     * its timers running.
     */
    public volatile boolean backgroundActive = false;

    /**
     * True only when onPause actually paused the WebView, so onResume resumes timers it paused
     * itself and nothing else.
     */
    public volatile boolean timersPaused = false;

    /**
     * Created lazily by the alarmTone bridge call and released in onDestroy; both sides hold the
     * activity's monitor, so creation, use and release do not overlap.
     */
    public ToneGenerator alarmTone = null;

    /**
     * Opened archive per zip name, or null when copying or opening failed; guarded by zipLock
     * together with zipExtracted.
     */
    public final HashMap zipFiles = new HashMap();

    /**
     * Marks a zip name as handled whether or not it succeeded, so extractAssetZip does the work at
     * most once per name for the life of this activity.
     */
    public final HashMap zipExtracted = new HashMap();

    public final Object zipLock = new Object();

    /**
     * The running NMEA reader thread and the socket or stream it reads; stopNmeaThread clears both
     * before each new connection so only one feed stays active.
     */
    public volatile Thread nmeaThread = null;

    public volatile Closeable nmeaStream = null;

    /**
     * Bluetooth address parked while the BLUETOOTH_CONNECT dialog for request code 43 is open;
     * consumed or cleared in onRequestPermissionsResult.
     */
    public String pendingBtAddress = null;

    /**
     * Geolocation prompt held until the request code 42 result arrives, then invoked once with the
     * origin in pendingGeoOrigin and cleared.
     */
    public GeolocationPermissions.Callback pendingGeoCallback;

    public String pendingGeoOrigin;

    // Returns true when the URI is not to be loaded in the WebView.
    public static boolean handleExternalUri(MainActivity activity, Uri uri) {
        // A missing scheme, as in a relative URI, and the file and about schemes stay in the
        // WebView. Other schemes are lower-cased before lookup, so HTTPS and https match.
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme) || "about".equals(scheme)) {
            return false;
        }
        String lowerCase = scheme.toLowerCase(Locale.ROOT);
        // Unlisted schemes, such as intent or javascript, are swallowed: true means the WebView
        // does not load them and nothing is launched.
        if (!SAFE_SCHEMES.contains(lowerCase)) {
            return true;
        }
        try {
            // Listed schemes, http and https included, leave the WebView for another app; when no
            // app handles the intent a short toast is shown instead.
            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (Exception unused) {
            Toast.makeText(activity, R.string.external_link_error, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public static boolean hasBtConnectPermission(MainActivity activity) {
        // Before Android 12 the BLUETOOTH_CONNECT runtime permission does not exist, so the check
        // passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    // Accepts the update host and its subdomains.
    public static boolean isUpdateHost(String urlStr) {
        // The host must match exactly or end with the dot-prefixed suffix: a.seapilot.example
        // passes, while xseapilot.example fails for lack of the dot. Unparseable input or a URI
        // without a host gives false; the scheme is not checked here.
        try {
            String host = Uri.parse(urlStr).getHost();
            if (host != null) {
                String lowerCase = host.toLowerCase(Locale.ROOT);
                return lowerCase.equals("seapilot.example") || lowerCase.endsWith(".seapilot.example");
            }
        } catch (Exception unused) {
        }
        return false;
    }

    public static String sanitizeFileName(String name, String fallback) {
        if (name != null) {
            // Backslashes count as separators and everything up to the last one is dropped, so
            // only a base name remains. Example: ..\a/.b c?.apk becomes .b c?.apk here, then b
            // c_.apk after the character filter and the leading-dot strip.
            String replace = name.replace('\\', '/');
            int lastIndexOf = replace.lastIndexOf('/');
            if (lastIndexOf >= 0) {
                replace = replace.substring(lastIndexOf + 1);
            }
            // Characters other than letters, digits, dot, underscore, space, parentheses and
            // hyphen become underscores, and leading dots are removed, so . and .. cannot survive
            // as names.
            String replaceAll = replace.replaceAll("[^A-Za-z0-9._ ()\\-]", "_").replaceAll("^\\.+", "");
            // Longer names keep their last 120 characters, which preserves the extension; a
            // 130-character name loses its first 10.
            if (replaceAll.length() > 120) {
                replaceAll = replaceAll.substring(replaceAll.length() - 120);
            }
            // A name that ends up empty, such as ... or one ending in a slash, yields the
            // fallback, and so does null.
            if (!replaceAll.isEmpty()) {
                return replaceAll;
            }
        }
        return fallback;
    }

    public class PilotBridge {

        private PilotBridge() {
        }

        @JavascriptInterface
        public void refreshShom() {
            // Each call starts its own thread, so repeated calls run parallel downloads; results
            // arrive through applyShomPayload or applyShomError.
            new Thread(() -> fetchShom()).start();
        }

        @JavascriptInterface
        public void refreshWind() {
            // Same pattern as refreshShom, ending in applyWindPayload or applyWindError.
            new Thread(() -> fetchWind()).start();
        }

        @JavascriptInterface
        public void nmeaConnectTcp(String host, int port) {
            // The previous feed is stopped first, so a new connection never shares nmeaThread or
            // nmeaStream with an old one. The connecting status goes out before the thread starts;
            // readNmeaStream later reports on, or connectTcpNmea reports an error.
            MainActivity.this.stopNmeaThread();
            MainActivity.this.sendNmeaStatus("connecting", host + ":" + port);
            MainActivity.this.nmeaThread = new Thread(() -> connectTcpNmea(host, port));
            MainActivity.this.nmeaThread.start();
        }

        @JavascriptInterface
        public void nmeaConnectBt(String mac) {
            // Without permission the address is parked and the dialog shown on the UI thread;
            // onRequestPermissionsResult with code 43 starts the same connection once the user
            // grants it.
            if (!MainActivity.hasBtConnectPermission(MainActivity.this)) {
                MainActivity.this.pendingBtAddress = mac;
                MainActivity.this.runOnUiThread(this::requestBtPermission);
                return;
            }
            MainActivity.this.stopNmeaThread();
            MainActivity.this.sendNmeaStatus("connecting", "Bluetooth...");
            // Kept in nmeaThread like the TCP reader, so nmeaStop and later connects can interrupt
            // it.
            MainActivity.this.nmeaThread = new Thread(new JsEvalTask(MainActivity.this, mac, 0));
            MainActivity.this.nmeaThread.start();
        }

        @JavascriptInterface
        public void nmeaStop() {
            MainActivity.this.stopNmeaThread();
        }

        @JavascriptInterface
        public boolean nmeaHasBtPermission() {
            return MainActivity.hasBtConnectPermission(MainActivity.this);
        }

        @JavascriptInterface
        public String nmeaListPaired() {
            try {
                // A missing permission, an absent adapter or any failure returns an empty JSON
                // array, so the page always gets parseable text; unnamed devices are listed under
                // their address.
                if (!MainActivity.hasBtConnectPermission(MainActivity.this)) {
                    return "[]";
                }
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    return "[]";
                }
                JSONArray jSONArray = new JSONArray();
                for (BluetoothDevice bluetoothDevice : defaultAdapter.getBondedDevices()) {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("name", bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress());
                    jSONObject.put("mac", bluetoothDevice.getAddress());
                    jSONArray.put(jSONObject);
                }
                return jSONArray.toString();
            } catch (Exception unused) {
                return "[]";
            }
        }

        @JavascriptInterface
        public void setBackgroundActive(boolean active) {
            // Read by onPause on the UI thread to decide whether the WebView keeps running in the
            // background.
            MainActivity.this.backgroundActive = active;
        }

        @JavascriptInterface
        public void requestNotifPermission() {
            // From Android 13 notifications need a runtime grant, asked for under request code 44;
            // earlier versions need no grant, so the page is told true straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MainActivity.this.runOnUiThread(this::requestNotifPermissionOnUi);
            } else {
                MainActivity.this.runOnUiThread(this::reportNotifPermissionGranted);
            }
        }

        private void requestNotifPermissionOnUi() {
            MainActivity.this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 44);
        }

        private void reportNotifPermissionGranted() {
            // The guard makes the call do nothing when the page has not defined the callback.
            MainActivity.this.webView.evaluateJavascript("window.BAIE_MARENNES_PILOT && BAIE_MARENNES_PILOT.onNotifPermission && BAIE_MARENNES_PILOT.onNotifPermission(true);", null);
        }

        @JavascriptInterface
        public boolean notifEnabled() {
            try {
                // From Android 13 a missing grant means false before the system's notification
                // setting is even checked; a missing NotificationManager also gives false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainActivity.this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService("notification");
                return notificationManager != null && notificationManager.areNotificationsEnabled();
            } catch (Exception unused) {
                return false;
            }
        }

        @JavascriptInterface
        public void scheduleReminder(int id, String triggerAtMillisStr, String title, String body) {
            try {
                // The time arrives as a string and is parsed as a long; unparseable text or a time
                // not in the future schedules nothing, silently.
                long triggerAtMillis = Long.parseLong(triggerAtMillisStr);
                if (triggerAtMillis > System.currentTimeMillis()) {
                    ReminderReceiver.prepare(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, ReminderReceiver.class);
                    intent.putExtra("id", id);
                    intent.putExtra("title", title);
                    intent.putExtra("body", body);
                    // The reminder id is the PendingIntent request code, so scheduling the same id
                    // again replaces the extras and the earlier alarm, and cancelReminder finds it
                    // by that id.
                    PendingIntent broadcast = PendingIntent.getBroadcast(MainActivity.this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService("alarm");
                    if (alarmManager != null) {
                        // RTC_WAKEUP: the trigger is wall-clock time and wakes the device. It may
                        // fire while the device is idle.
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
                    }
                }
            } catch (Exception unused) {
            }
        }

        @JavascriptInterface
        public void cancelReminder(int id) {
            try {
                Intent intent = new Intent(MainActivity.this, ReminderReceiver.class);
                // PendingIntent matching ignores extras, so an intent with the same target class
                // and request code identifies the scheduled alarm.
                PendingIntent broadcast = PendingIntent.getBroadcast(MainActivity.this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService("alarm");
                if (alarmManager != null) {
                    alarmManager.cancel(broadcast);
                }
            } catch (Exception unused) {
            }
        }

        @JavascriptInterface
        public boolean alarmTone(String level, int durationMs) {
            try {
                synchronized (MainActivity.this) {
                    if (MainActivity.this.alarmTone == null) {
                        // The alarm stream, at full volume. A constructor failure is caught as a
                        // Throwable below and reported as false.
                        MainActivity.this.alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    }
                    // danger and warn get distinct long tones, any other level, null included, a
                    // short beep. The duration is clamped to 80..2000 ms: 10 becomes 80, 5000
                    // becomes 2000; startTone's false reaches the page.
                    int tone = "danger".equals(level) ? ToneGenerator.TONE_CDMA_HIGH_L : "warn".equals(level) ? ToneGenerator.TONE_CDMA_MED_L : ToneGenerator.TONE_PROP_BEEP;
                    return MainActivity.this.alarmTone.startTone(tone, Math.max(80, Math.min(durationMs, 2000)));
                }
            } catch (Throwable unused) {
                return false;
            }
        }

        @JavascriptInterface
        public String getStableDeviceId() {
            try {
                // Returns the Settings.Secure android_id, or null when the lookup throws.
                return Settings.Secure.getString(MainActivity.this.getContentResolver(), "android_id");
            } catch (Exception unused) {
                return null;
            }
        }

        @JavascriptInterface
        public void navService(boolean enabled) {
            // Posted to the UI thread; applyNavService checks location permission there.
            MainActivity.this.runOnUiThread(() -> applyNavService(enabled));
        }

        @JavascriptInterface
        public void setKeepScreenOn(boolean on) {
            // Window flags are changed on the UI thread, hence the post.
            MainActivity.this.runOnUiThread(() -> applyKeepScreenOn(on));
        }

        @JavascriptInterface
        public void shareText(String title, String text) {
            try {
                // A failure to start the chooser is reported by a short toast posted to the UI
                // thread.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", title);
                intent.putExtra("android.intent.extra.TEXT", text);
                Intent createChooser = Intent.createChooser(intent, title);
                createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(createChooser);
            } catch (Exception unused) {
                MainActivity.this.runOnUiThread(() -> showShareFailed());
            }
        }

        @JavascriptInterface
        public void enableBmsWatch(String bmsUrl) {
            try {
                // A null or empty URL leaves both the saved URL and any scheduled work unchanged.
                if (bmsUrl == null || bmsUrl.length() == 0) {
                    return;
                }
                // The URL is saved before scheduling, so it stays stored even when scheduling
                // throws.
                MainActivity.this.getSharedPreferences("bms_watch", Context.MODE_PRIVATE).edit().putString("bms_url", bmsUrl).apply();
                // The only network requirement set is CONNECTED.
                WorkConstraints constraints = new WorkConstraints(new NetworkRequestSpec(null), NetworkRequirement.CONNECTED, false, false, false, false, -1L, -1L, CollectionUtils.toSet(new LinkedHashSet()));
                BmsWorkRequestBuilder builder = new BmsWorkRequestBuilder();
                builder.spec.constraints = constraints;
                OneShotWorkRequest request = builder.build();
                WorkScheduler manager = WorkScheduler.getInstance(MainActivity.this.getApplicationContext());
                // The name bms-watch also builds the tag in disableBmsWatch, so renaming it means
                // changing both.
                new WorkChain(manager, "bms-watch", ExistingPolicy.KEEP, Collections.singletonList(request), 0).enqueue();
            } catch (Exception unused) {
            }
        }

        @JavascriptInterface
        public void disableBmsWatch() {
            try {
                WorkScheduler workManager = WorkScheduler.getInstance(MainActivity.this.getApplicationContext());
                OperationTracer tracer = workManager.configuration.tracer;
                // The tag labels this cancel operation for the tracer and comes from the same name
                // as the chain in enableBmsWatch; any failure is swallowed.
                String tag = "CancelWorkByName_".concat("bms-watch");
                SerialTaskExecutor executorService = (SerialTaskExecutor) workManager.taskExecutor.serialExecutor;
                OperationLauncher.launch(tracer, tag, executorService, new WorkCancelTask(workManager, 0));
            } catch (Exception unused) {
            }
        }

        @JavascriptInterface
        public void pushToWatch(String json) {
            if (json == null) {
                return;
            }
            // Availability is refreshed on every push, so a watch that became reachable since the
            // last check is picked up; without one the call does nothing.
            WatchLink.refresh(MainActivity.this);
            if (WatchLink.available) {
                try {
                    WatchPutRequest request = WatchPutRequest.create();
                    request.data.entries.put("json", json);
                    // The timestamp makes each put differ from the previous one even when json is
                    // unchanged.
                    request.data.entries.put("t", System.currentTimeMillis());
                    WatchDataItem urgent = request.build();
                    urgent.syncDeadline = 0L;
                    WatchDataClient client = new WatchDataClient(MainActivity.this, WatchApiOptions.DEFAULT, 0);
                    CallDispatcher dispatcher = client.dispatcher;
                    PutDataCall call = new PutDataCall(client.handler, dispatcher, urgent);
                    dispatcher.submit(call);
                    // Errors while building or submitting the item are caught as Throwable, so the
                    // page sees no failure.
                    call.addCallback(new CallCompletion(call, new TaskResult(), CallbackHandler.DEFAULT));
                } catch (Throwable unused) {
                }
            }
        }

        @JavascriptInterface
        public void saveFile(String filename, String mime, String base64) {
            // The name is sanitized on the bridge thread before the worker starts; a null or
            // all-invalid name becomes seapilot.dat.
            String safeName = MainActivity.sanitizeFileName(filename, "seapilot.dat");
            new Thread(() -> saveFileWorker(base64, safeName, mime)).start();
        }

        @JavascriptInterface
        public void installFromUrl(String url, String filename) {
            // The update is saved under a sanitized name, or seapilot-maj.apk when none remains.
            String safeName = MainActivity.sanitizeFileName(filename, "seapilot-maj.apk");
            new Thread(() -> downloadUpdate(url, safeName)).start();
        }

        private void downloadUpdate(String urlStr, String safeName) {
            // Only https URLs on the update host are fetched; a plain http address is refused by
            // its scheme before any connection opens.
            if (urlStr == null || !urlStr.toLowerCase().startsWith("https://") || !MainActivity.isUpdateHost(urlStr)) {
                MainActivity.this.runOnUiThread(this::showUpdateRefused);
                return;
            }
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(60000);
                httpURLConnection.connect();
                // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while
                // 404 gives 4 and ends in the download-error toast with HTTP 404.
                if (httpURLConnection.getResponseCode() / 100 != 2) {
                    throw new IllegalStateException("HTTP " + httpURLConnection.getResponseCode());
                }
                // The final URL after redirects must still be on the update host.
                if (!MainActivity.isUpdateHost(httpURLConnection.getURL().toString())) {
                    throw new IllegalStateException("redirection vers un hote non reconnu");
                }
                Uri uri = null;
                File file = null;
                // From Android 10 the APK goes into the shared Downloads collection through
                // MediaStore; earlier versions write to the app's own external Downloads folder
                // and pass a File instead of a Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_display_name", safeName);
                    contentValues.put("mime_type", "application/vnd.android.package-archive");
                    // is_pending hides the entry from other apps until the copy finishes and it is
                    // set back to 0.
                    contentValues.put("is_pending", 1);
                    uri = MainActivity.this.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri == null) {
                        throw new IllegalStateException("MediaStore insert null");
                    }
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                         OutputStream outputStream = MainActivity.this.getContentResolver().openOutputStream(uri)) {
                        // Streams in 64 KiB chunks, so the APK is never held whole in memory; read
                        // returns -1 at end of stream, which ends the loop.
                        byte[] bArr = new byte[65536];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(bArr, 0, read);
                        }
                    }
                    contentValues.clear();
                    contentValues.put("is_pending", 0);
                    MainActivity.this.getContentResolver().update(uri, contentValues, null, null);
                } else {
                    File externalFilesDir = MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (externalFilesDir == null) {
                        throw new IllegalStateException("pas de stockage");
                    }
                    file = new File(externalFilesDir, safeName);
                    try (InputStream inputStream2 = httpURLConnection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] bArr2 = new byte[65536];
                        while (true) {
                            int read2 = inputStream2.read(bArr2);
                            if (read2 <= 0) {
                                break;
                            }
                            fos.write(bArr2, 0, read2);
                        }
                    }
                }
                // Effectively final copies for the lambda; exactly one of them is non-null, and
                // launchApkInstaller picks its branch from that.
                Uri uri2 = uri;
                File file2 = file;
                MainActivity.this.runOnUiThread(() -> launchApkInstaller(uri2, file2));
            } catch (Exception e) {
                // A non-null message is shown in parentheses in the toast; a null one gives the
                // plain text.
                String message = e.getMessage();
                MainActivity.this.runOnUiThread(() -> showDownloadError(message));
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        private void showUpdateRefused() {
            Toast.makeText(MainActivity.this, "Mise a jour refusee : serveur de mise a jour non reconnu (HTTPS seapilot.example requis).", Toast.LENGTH_LONG).show();
        }

        private void showDownloadError(String message) {
            Toast.makeText(MainActivity.this, "Echec du telechargement de la mise a jour" + (message != null ? " (" + message + ")" : ""), Toast.LENGTH_LONG).show();
        }

        private void launchApkInstaller(Uri uri, File file) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (uri != null) {
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The installer is granted read access to the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                MainActivity.this.startActivity(intent);
            } catch (Exception unused) {
                // If no activity starts, the downloaded file is kept and the user is asked to open
                // it by hand.
                Toast.makeText(MainActivity.this, "Mise a jour telechargee : ouvrez le fichier depuis Telechargements pour l'installer.", Toast.LENGTH_LONG).show();
            }
        }

        private void saveFileWorker(String base64, String safeName, String mime) {
            try {
                // Invalid input throws and ends in the failure toast, and the whole payload is
                // decoded in memory.
                byte[] decode = Base64.decode(base64, Base64.DEFAULT);
                String path;
                // As in downloadUpdate, Android 10 and later write through MediaStore with
                // is_pending and older versions into the app's external Downloads folder, so the
                // toast path differs by branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_display_name", safeName);
                    // The MIME type is used exactly as the page sent it to type the Downloads
                    // entry.
                    contentValues.put("mime_type", mime);
                    contentValues.put("is_pending", 1);
                    Uri insert = MainActivity.this.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    if (insert == null) {
                        throw new IllegalStateException("MediaStore insert null");
                    }
                    try (OutputStream outputStream = MainActivity.this.getContentResolver().openOutputStream(insert)) {
                        outputStream.write(decode);
                    }
                    contentValues.clear();
                    contentValues.put("is_pending", 0);
                    MainActivity.this.getContentResolver().update(insert, contentValues, null, null);
                    // A user-facing folder name is shown, since a content URI has no file path.
                    path = "Telechargements/" + safeName;
                } else {
                    File externalFilesDir = MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (externalFilesDir == null) {
                        throw new IllegalStateException("pas de stockage");
                    }
                    File file = new File(externalFilesDir, safeName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(decode);
                    }
                    path = file.getAbsolutePath();
                }
                String message = "Fichier enregistre : " + path;
                MainActivity.this.runOnUiThread(() -> showSaveToast(message));
            } catch (Exception unused) {
                MainActivity.this.runOnUiThread(() -> showSaveFailed());
            }
        }

        private void showSaveToast(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }

        private void showSaveFailed() {
            Toast.makeText(MainActivity.this, "Echec de l'enregistrement du fichier", Toast.LENGTH_LONG).show();
        }

        private void requestBtPermission() {
            MainActivity.this.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 43);
        }

        private void connectTcpNmea(String host, int port) {
            try {
                InetAddress byName = InetAddress.getByName(host);
                // Only gateways on the local network are accepted.
                if (byName.isSiteLocalAddress() || byName.isLoopbackAddress() || byName.isLinkLocalAddress()) {
                    // The port is range-checked only after the address passes, so 0 or 70000 on a
                    // local host reports Port NMEA invalide.
                    if (port >= 1 && port <= 65535) {
                        Socket socket = new Socket();
                        // Waits at most 8 seconds to connect; readNmeaStream then blocks this
                        // thread until the stream ends, fails or is closed.
                        socket.connect(new InetSocketAddress(byName, port), 8000);
                        MainActivity.this.readNmeaStream(socket.getInputStream(), socket, "TCP " + host + ":" + port);
                        return;
                    }
                    MainActivity.this.sendNmeaStatus("error", "Port NMEA invalide");
                    return;
                }
                MainActivity.this.sendNmeaStatus("error", "Adresse refus\u00e9e : la passerelle NMEA doit \u00eatre sur le r\u00e9seau local du bord (192.168.x.x, 10.x.x.x\u2026)");
            } catch (Exception e) {
                // Resolution failures, timeouts and refused connections all end here with the
                // exception message.
                MainActivity.this.sendNmeaStatus("error", "Connexion TCP impossible : " + e.getMessage());
            }
        }

        private void applyKeepScreenOn(boolean on) {
            if (on) {
                MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        private void applyNavService(boolean on) {
            // Location permission is only checked here, never requested; without a fine or coarse
            // grant, enabling does nothing.
            Context context = MainActivity.this;
            if (on) {
                // Any failure while starting or stopping is swallowed, so the page gets no error
                // either way.
                try {
                    if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MainActivity.this, NavLocationService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ServiceLauncher.startLocationService(context, intent);
                        } else {
                            context.startService(intent);
                        }
                    }
                    return;
                } catch (Throwable th) {
                    return;
                }
            }
            try {
                context.stopService(new Intent(MainActivity.this, NavLocationService.class));
            } catch (Throwable th2) {
            }
        }

        private void showShareFailed() {
            Toast.makeText(MainActivity.this, "Partage impossible", Toast.LENGTH_SHORT).show();
        }

        private void fetchWind() {
            HttpURLConnection httpURLConnection = null;
            try {
                // The page is fetched as text and handed over whole; parsing is left to
                // applyWindPayload.
                httpURLConnection = (HttpURLConnection) new URL("https://www.infosvent.fr/vent/la-palmyre-/59").openConnection();
                httpURLConnection.setConnectTimeout(12000);
                httpURLConnection.setReadTimeout(12000);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) BaieMarennesPilot/1.0");
                httpURLConnection.setRequestProperty("Accept-Language", "fr-FR,fr;q=0.9");
                // Any status outside 200..299 throws, and the page then only gets applyWindError,
                // with no details.
                if (httpURLConnection.getResponseCode() < 200 || httpURLConnection.getResponseCode() >= 300) {
                    throw new IllegalStateException("infosvent HTTP " + httpURLConnection.getResponseCode());
                }
                final StringBuilder body = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else {
                        // Lines are rejoined with newlines so the text keeps its line structure.
                        body.append(readLine).append('\n');
                    }
                }
                bufferedReader.close();
                // JSONObject.quote turns the body into one quoted, escaped string literal, so
                // quotes or newlines in it cannot end the argument early.
                final String evaScript = "window.BAIE_MARENNES_PILOT.applyWindPayload(" + JSONObject.quote(body.toString()) + ");";
                MainActivity.this.runOnUiThread(() -> evaluateWindScript(evaScript));
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(() -> showWindError());
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        private void evaluateWindScript(String script) {
            // The activity may have been destroyed while the fetch ran.
            if (MainActivity.this.webView != null) {
                MainActivity.this.webView.evaluateJavascript(script, null);
            }
        }

        private void showWindError() {
            if (MainActivity.this.webView != null) {
                MainActivity.this.webView.evaluateJavascript("window.BAIE_MARENNES_PILOT.applyWindError();", null);
            }
        }

        private void fetchShom() {
            HttpURLConnection httpURLConnection = null;
            try {
                TimeZone timeZoneDefault = TimeZone.getDefault();
                // The offset is taken for the current instant, so it includes daylight saving;
                // integer division keeps whole hours: +2 h gives utc=2, a +5:30 zone gives 5 and a
                // -3:30 zone -3.
                int offsetMillis = timeZoneDefault.getOffset(System.currentTimeMillis());
                // The date uses the same default zone as the offset, so both describe the same
                // local day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                sdf.setTimeZone(timeZoneDefault);
                String dateStr = sdf.format(new Date());
                String urlStr = "https://maree.shom.fr/spm/hlt?harborName=ROYAN&duration=7&utc=" + (offsetMillis / 3600000) + "&date=" + dateStr + "&correlation=1";
                httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                httpURLConnection.setConnectTimeout(12000);
                httpURLConnection.setReadTimeout(12000);
                httpURLConnection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                httpURLConnection.setRequestProperty("Referer", "https://maree.shom.fr/harbor/ROYAN/");
                httpURLConnection.setRequestProperty("User-Agent", "BaieMarennesPilotAndroid/1.0");
                if (httpURLConnection.getResponseCode() < 200 || httpURLConnection.getResponseCode() >= 300) {
                    throw new IllegalStateException("SHOM HTTP " + httpURLConnection.getResponseCode());
                }
                final StringBuilder body = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else {
                        // Lines are joined without separators, which a JSON body tolerates.
                        body.append(readLine);
                    }
                }
                bufferedReader.close();
                final String evaScript = "window.BAIE_MARENNES_PILOT.applyShomPayload(" + JSONObject.quote(body.toString()) + ");";
                MainActivity.this.runOnUiThread(() -> evaluateShomScript(evaScript));
            } catch (Exception e) {
                // String.valueOf keeps the exception class as well as its message and still works
                // when the message is null.
                String message = String.valueOf(e);
                MainActivity.this.runOnUiThread(() -> showShomError(message));
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        private void evaluateShomScript(String script) {
            if (MainActivity.this.webView != null) {
                MainActivity.this.webView.evaluateJavascript(script, null);
            }
        }

        private void showShomError(String message) {
            if (MainActivity.this.webView != null) {
                // The message is quoted like the payload, so quotes in it do not cut the string
                // short.
                MainActivity.this.webView.evaluateJavascript("window.BAIE_MARENNES_PILOT.applyShomError(" + JSONObject.quote(message) + ");", null);
            }
        }
    }

    /**
     * Copies a bundled zip from the APK assets into internal storage once per name and opens it as
     * a ZipFile stored in zipFiles, since ZipFile needs a real file. The whole method holds
     * zipLock, so concurrent callers for the same name wait and then see the finished result.
     */
    public final void extractAssetZip(String zipName) {
        synchronized (this.zipLock) {
            if (Boolean.TRUE.equals(this.zipExtracted.get(zipName))) {
                return;
            }
            try {
                File file = new File(getFilesDir(), zipName + ".zip");
                String assetPath = "www/assets/" + zipName + ".zip";
                long assetSize = -1;
                try {
                    // openFd works only for uncompressed assets; otherwise the size stays -1 and
                    // an existing copy is reused without a size check.
                    assetSize = getAssets().openFd(assetPath).getLength();
                } catch (Exception ignored) {
                }
                // Copy again when missing or when the size differs from the bundled asset.
                if (!file.exists() || (assetSize > 0 && file.length() != assetSize)) {
                    // Example: a 1000-byte leftover against a 1200-byte asset is overwritten in
                    // full.
                    try (InputStream inputStream2 = getAssets().open(assetPath);
                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = inputStream2.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        // A copy that stopped midway is removed, so the next start copies again.
                        file.delete();
                        throw e;
                    }
                }
                // Opening happens inside the same try, so a corrupt copy leaves null in zipFiles
                // just as a failed copy does.
                this.zipFiles.put(zipName, new ZipFile(file));
            } catch (Exception e) {
                this.zipFiles.put(zipName, null);
            }
            // Marked done even after a failure, so callers treat a null entry in zipFiles as
            // unavailable; there is no retry while this activity lives.
            this.zipExtracted.put(zipName, Boolean.TRUE);
        }
    }

    public final void stopNmeaThread() {
        // Each field is read and cleared before acting, so a second call does nothing. The
        // interrupt comes before the close, so the reader, woken by the closed stream's exception,
        // already sees its interrupted flag and does not report a lost connection.
        Thread nmeaThread = this.nmeaThread;
        this.nmeaThread = null;
        if (nmeaThread != null) {
            nmeaThread.interrupt();
        }
        Closeable nmeaStream = this.nmeaStream;
        this.nmeaStream = null;
        if (nmeaStream != null) {
            try {
                // Closing unblocks a readLine stuck in socket or Bluetooth I/O, which an interrupt
                // alone does not do.
                nmeaStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void pushNmeaLines(ArrayList lines) {
        // Builds a JSON array of quoted lines, e.g. ["$GPRMC,...","$GPGGA,..."], and posts the
        // call to the UI thread; an empty batch posts nothing.
        if (lines.isEmpty()) {
            return;
        }
        StringBuilder jsonBuilder = new StringBuilder("[");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                jsonBuilder.append(',');
            }
            jsonBuilder.append(JSONObject.quote((String) lines.get(i)));
        }
        jsonBuilder.append(']');
        String jsCall = "if(window.BAIE_MARENNES_PILOT&&window.BAIE_MARENNES_PILOT.nmea)window.BAIE_MARENNES_PILOT.nmea._ingestRaw(" + jsonBuilder + ");";
        runOnUiThread(new JsEvalTask(this, jsCall, 2));
    }

    public final void readNmeaStream(InputStream input, Closeable closeable, String label) {
        // Publishing the closeable first lets stopNmeaThread close it from another thread while
        // this one is blocked reading.
        this.nmeaStream = closeable;
        sendNmeaStatus("on", label);
        // NMEA 0183 sentences are plain ASCII, so that charset decodes them.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "ASCII"))) {
            ArrayList pending = new ArrayList();
            long lastFlush = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted()) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String trimmed = line.trim();
                // Blank lines are dropped after trimming but still trigger the flush check below.
                if (!trimmed.isEmpty()) {
                    pending.add(trimmed);
                }
                // Lines are forwarded in batches: after more than a second or once 40 are waiting.
                long now = System.currentTimeMillis();
                // The check runs only after a line arrives, so a quiet stream holds queued lines
                // until the next one. Example: at 10 lines a second the time rule fires about
                // every 11 lines, while a burst of 40 in under a second flushes on the 40th.
                if (now - lastFlush > 1000 || pending.size() >= 40) {
                    pushNmeaLines(pending);
                    pending = new ArrayList();
                    lastFlush = System.currentTimeMillis();
                }
            }
            // Lines still waiting when the stream ends are sent too.
            pushNmeaLines(pending);
        } catch (Exception e) {
            // An interrupted thread was stopped through stopNmeaThread, so its closing exception
            // is not reported as a loss.
            if (!Thread.currentThread().isInterrupted()) {
                sendNmeaStatus("error", "Connexion NMEA perdue : " + e.getMessage());
            }
        } finally {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
            // Clears the field only if it still holds this stream; a newer connection may already
            // have stored its own.
            if (this.nmeaStream == closeable) {
                this.nmeaStream = null;
            }
            // off is sent on every exit, including after an error status.
            sendNmeaStatus("off", "");
        }
    }

    public final void sendNmeaStatus(String state, String label) {
        // Callable from any thread: state and label are quoted into a script posted to the UI
        // thread, and the guard skips it when the page lacks the nmea object.
        String jsCall = "if(window.BAIE_MARENNES_PILOT&&window.BAIE_MARENNES_PILOT.nmea)window.BAIE_MARENNES_PILOT.nmea._status(" + JSONObject.quote(state) + "," + JSONObject.quote(label) + ");";
        runOnUiThread(new JsEvalTask(this, jsCall, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash view is added after the WebView, so it covers the page until something hides
        // it.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView = new WebView(this);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(this.webView);
        this.splashView = new View(this);
        this.splashView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.splashView.setBackgroundResource(R.drawable.splash);
        root.addView(this.splashView);
        setContentView(root);
        WebSettings ws = this.webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        // File access stays on for the bundled asset page; content URIs are off, and file pages
        // may not read other files or other origins.
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        this.webView.setWebViewClient(new MainWebViewClient(this));
        this.webView.setWebChromeClient(new MainWebChromeClient(this));
        // The same system UI flags are set again in onResume and when the window regains focus, so
        // the display mode returns after the system changes it.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        // Registered before loadUrl, so PilotNative exists when the page's scripts first run.
        this.webView.addJavascriptInterface(new PilotBridge(), "PilotNative");
        // Static listener, cleared again in onDestroy.
        NavLocationService.listener = new NavServiceListener(this);
        // StartupTask runs off the UI thread while the page loads.
        new Thread(new StartupTask(this, 1)).start();
        this.webView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    public final void onBackPressed() {
        if (this.webView != null) {
            // The page decides first: the result of __handleBack, or false when the page defines
            // none, is handed to BackPressCallback as a JSON string.
            this.webView.evaluateJavascript("(window.__handleBack ? window.__handleBack() : false)", new BackPressCallback(this));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        // The WebView keeps running while the page reports background activity or a watch link is
        // available; otherwise it is paused along with JavaScript timers, which pauseTimers stops
        // for every WebView in the process.
        if (this.webView != null && !this.backgroundActive && !WatchLink.available) {
            try {
                this.webView.onPause();
                this.webView.pauseTimers();
                this.timersPaused = true;
            } catch (Throwable th) {
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Resumes only what onPause paused, as recorded in timersPaused.
        if (this.timersPaused && this.webView != null) {
            try {
                this.webView.resumeTimers();
                this.webView.onResume();
            } catch (Throwable th) {
            }
            this.timersPaused = false;
        }
        getWindow().getDecorView().setSystemUiVisibility(5894);
        // Removing first keeps at most one keep-alive run pending, however often onResume runs.
        mainHandler.removeCallbacks(this.keepAliveTask);
        mainHandler.postDelayed(this.keepAliveTask, 45000);
        try {
            // On Android 12 and later the watch service starts only with BLUETOOTH_CONNECT
            // granted; without it the method returns quietly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent serviceIntent = new Intent(this, WatchService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceLauncher.startWatchService(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Throwable th2) {
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 43 answers the Bluetooth request from nmeaConnectBt. Denied entries are skipped;
        // the first granted entry with a parked address starts the connection the same way
        // nmeaConnectBt does, then returns.
        if (requestCode == 43) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) continue;
                String address = this.pendingBtAddress;
                if (address != null) {
                    this.pendingBtAddress = null;
                    stopNmeaThread();
                    sendNmeaStatus("connecting", "Bluetooth...");
                    this.nmeaThread = new Thread(new JsEvalTask(this, address, 0));
                    this.nmeaThread.start();
                    return;
                }
                break;
            }
            // Reached when nothing was granted or no address was parked; the parked address is
            // dropped and the page gets an error status.
            this.pendingBtAddress = null;
            sendNmeaStatus("error", "Permission Bluetooth refusee");
            return;
        }
        // Code 44 answers the notification request; granted is true if any entry was granted, and
        // NotifPermissionTask receives it on the UI thread.
        if (requestCode == 44) {
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            runOnUiThread(new NotifPermissionTask(this, granted));
            return;
        }
        // Code 42 completes a pending geolocation prompt; retain is false, so the WebView does not
        // remember the answer for that origin.
        if (requestCode == 42 && this.pendingGeoCallback != null) {
            boolean allowed = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    allowed = true;
                    break;
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoOrigin = null;
            this.pendingGeoCallback = null;
        }
    }

    @Override
    public final void onDestroy() {
        // The keep-alive post and the static service listener are removed first, so neither calls
        // back into the closing activity.
        mainHandler.removeCallbacks(this.keepAliveTask);
        NavLocationService.listener = null;
        try {
            stopService(new Intent(this, NavLocationService.class));
        } catch (Throwable e) {
        }
        // Same monitor as the alarmTone bridge call, so release does not overlap a tone being
        // started.
        synchronized (this) {
            if (this.alarmTone != null) {
                try {
                    this.alarmTone.release();
                } catch (Throwable e2) {
                }
                this.alarmTone = null;
            }
        }
        try {
            stopService(new Intent(this, WatchService.class));
        } catch (Throwable e3) {
        }
        // The NMEA reader thread and its socket or Bluetooth stream end with the activity.
        stopNmeaThread();
        if (this.webView != null) {
            // Destroyed last and set to null, which the UI-thread callbacks of background fetches
            // check before evaluating script.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }
}
