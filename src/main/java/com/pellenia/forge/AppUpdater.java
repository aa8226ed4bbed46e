/*
 * Keeps the app current from the server. A check reads the server's feed, which names the newest
 * version and where its APK lies; download streams that APK into the cache folder; install hands
 * it to PackageInstaller, whose result comes back to MainActivity as an INSTALL_RESULT intent and
 * on to onInstallResult. Each state change goes to the listener as a JSON object, which
 * MainActivity passes to the page. Network and file work runs on one worker thread, so checks,
 * downloads and installs never overlap.
 */
package com.pellenia.forge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Checks the server for a newer build of the app, downloads it and installs
 * it. */
class AppUpdater {
    /** {"version": "4.2.0", "url": "/forge/downloads/<file>.apk"}; url is resolved against the
     * server. */
    private static final String FEED_PATH = "/forge/downloads/latest-android.json";
    private static final long CHECK_INTERVAL_HOURS = 6;
    private static final int TIMEOUT_MS = 15_000;

    private final Context context;
    private final String serverUrl;
    private final Consumer<String> listener;
    private final File apk;
    /** One thread, so a check never reads the feed while a download or install is under way. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /** Written by publish on either thread; state is also read on the bridge thread. */
    private volatile String status = "idle";
    private volatile String state = "{\"status\":\"idle\"}";
    private volatile String version;
    private volatile URL apkUrl;

    AppUpdater(Context context, String serverUrl, Consumer<String> listener) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.listener = listener;
        apk = new File(context.getCacheDir(), "update.apk");
    }

    /** Checks at once and then every few hours, without telling the page unless an update is
     * found. */
    void start() {
        worker.scheduleWithFixedDelay(() -> runCheck(false), 0, CHECK_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    void stop() {
        // shutdownNow interrupts a running download, which copy notices between chunks.
        worker.shutdownNow();
    }

    /** The latest state as a JSON object. */
    String state() {
        return state;
    }

    /** A manual check publishes each step and any error; an automatic one only a found
     * update. */
    void check(boolean manual) {
        worker.execute(() -> runCheck(manual));
    }

    private void runCheck(boolean manual) {
        // A check must not replace the state of a download or install that is still running.
        if (status.equals("downloading") || status.equals("installing")) {
            return;
        }
        if (manual) {
            publish("checking", null, null);
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            fetch(new URL(serverUrl + FEED_PATH), body, false);
            JSONObject feed = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            String latest = feed.getString("version");
            String installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            if (isNewer(latest, installed)) {
                apkUrl = new URL(new URL(serverUrl), feed.getString("url"));
                version = latest;
                publish("available", null, null);
            } else if (manual) {
                version = latest;
                publish("current", null, null);
            }
        } catch (IOException | JSONException | NumberFormatException
                 | PackageManager.NameNotFoundException e) {
            if (manual) {
                publish("error", "message", e.toString());
            }
        }
    }

    /** Whether version a is newer than b, number by number; a missing number counts as 0. */
    private static boolean isNewer(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? Integer.parseInt(left[i]) : 0;
            int y = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** Streams the available APK into the cache folder. */
    void download() {
        if (!status.equals("available")) {
            return;
        }
        publish("downloading", "progress", 0);
        worker.execute(() -> {
            try (OutputStream out = new FileOutputStream(apk)) {
                fetch(apkUrl, out, true);
                publish("downloaded", null, null);
            } catch (IOException e) {
                publish("error", "message", e.toString());
            }
        });
    }

    /** Hands the downloaded APK to a PackageInstaller session. The result arrives later through
     * onInstallResult. */
    void install() {
        if (!status.equals("downloaded")) {
            return;
        }
        publish("installing", null, null);
        worker.execute(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            try {
                int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                        copy(in, out, 0);
                        session.fsync(out);
                    }
                    // CLEAR_TOP with SINGLE_TOP hands the result to the running MainActivity's
                    // onNewIntent. The installer adds its status extras, so the intent is mutable.
                    Intent result = new Intent(context, MainActivity.class)
                        .setAction("com.pellenia.forge.INSTALL_RESULT")
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    session.commit(PendingIntent.getActivity(context, 0, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
                }
            } catch (IOException e) {
                publish("error", "message", e.toString());
            }
        });
    }

    /** Takes the installer's answer to a committed session. */
    void onInstallResult(Intent intent) {
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm; the answer comes back as another result.
            context.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (result == PackageInstaller.STATUS_SUCCESS) {
            publish("installed", null, null);
        } else {
            publish("error", "message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    /** Copies what url answers into out, publishing the download's progress when asked. */
    private void fetch(URL url, OutputStream out, boolean progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                copy(in, out, progress ? connection.getContentLengthLong() : 0);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies in to out. With a known size, publishes downloading at each new whole percent. */
    private void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int percent = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            // stop() interrupts the worker, which ends a download here.
            if (Thread.interrupted()) {
                throw new InterruptedIOException("Stopped");
            }
            out.write(buffer, 0, n);
            done += n;
            if (size > 0 && done * 100 / size != percent) {
                percent = (int) (done * 100 / size);
                publish("downloading", "progress", percent);
            }
        }
    }

    /** Records the next state, with the version once known and one more field when key isn't
     * null, and hands it to the listener. */
    private synchronized void publish(String next, String key, Object value) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("status", next);
        if (version != null) {
            fields.put("version", version);
        }
        if (key != null) {
            fields.put(key, value);
        }
        status = next;
        state = new JSONObject(fields).toString();
        listener.accept(state);
    }
}
