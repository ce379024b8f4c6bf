/*
 * Pulls push messages from the server, shows them as notifications and reports back which message
 * ids were received and opened. schedule registers PushWorker, which calls run in the background
 * with foreground false. run sends the pending ids through exchange, shows and records each
 * returned item, then calls exchange again to report the new ids. The RECEIVED and OPENED id lists
 * in PushStore are the state between syncs, and ids are removed only after the server answers
 * successfully.
 */
package ir.renneza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushSync {
    static final String RECEIVED = "received";
    static final String SHOWN = "shown";
    static final String OPENED = "opened";
    static final String OPENED_EVER = "opened_ever";
    static final String EXTRA_ID = "push_id";
    static final String EXTRA_LINK = "push_link";
    static String api = "https://api.pushhub.example";
    private static final String CHANNEL = "renneza";
    private static final int BATCH = 50;

    private PushSync() {}

    /**
     * The KEEP policy leaves any already enqueued work with this unique name in place, so calling
     * schedule again does not restart its 15-minute period.
     */
    static void schedule(Context context) {
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(PushWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("renneza-push", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    static void createChannel(Context context) {
        // Notification channels exist only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "اعلان\u200cهای میدان", NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Reports false when the app's notifications are switched off; from API 26 it also reports
     * false when this channel's importance is none, while a missing channel still counts as
     * allowed.
     */
    static boolean allowed(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Synchronized on the class so that a background and a foreground sync cannot run exchange and
     * update the store at the same time.
     */
    static synchronized boolean run(Context context, boolean foreground) {
        context = context.getApplicationContext();
        PushStore store = new PushStore(context);
        createChannel(context);
        try {
            JSONArray items = exchange(context, store, foreground);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");
                // show runs only when store.add(SHOWN, id) returns true, while the id goes into
                // RECEIVED either way so the next exchange reports it.
                if (store.add(SHOWN, id)) {
                    show(context, id, item.getString("title"), item.getString("body"), item.optString("link"));
                }
                store.add(RECEIVED, id);
            }
            // Report the newly received ids right away
            if (items.length() > 0) exchange(context, store, foreground);
            return true;
        } catch (Exception error) {
            Log.w("RennezaPush", "sync failed: " + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Posts the device state and up to BATCH received and opened ids, then returns the response's
     * items array. With 120 stored received ids, only the first 50 are sent and removed, and the
     * other 70 wait for later exchanges.
     */
    private static JSONArray exchange(Context context, PushStore store, boolean foreground) throws Exception {
        List<String> received = head(store.list(RECEIVED));
        List<String> opened = head(store.list(OPENED));
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        JSONObject body = new JSONObject().put("version", version)
                .put("sdk", Build.VERSION.SDK_INT).put("allowed", allowed(context)).put("foreground", foreground)
                .put("received", new JSONArray(received)).put("opened", new JSONArray(opened));
        HttpURLConnection connection = (HttpURLConnection) new URL(api + "/push/sync").openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Device-Key", store.key());
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            }
            JSONArray items = new JSONObject(output.toString("UTF-8")).getJSONArray("items");
            // Removal comes after the body has been read and parsed, so a failed request keeps
            // these ids for the next attempt.
            store.remove(RECEIVED, received);
            store.remove(OPENED, opened);
            return items;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a subList view over the first BATCH ids, or the list itself when it has BATCH or
     * fewer.
     */
    private static List<String> head(List<String> ids) {
        return ids.size() > BATCH ? ids.subList(0, BATCH) : ids;
    }

    private static void show(Context context, String id, String title, String body, String link) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("ir.renneza.app.OPEN_PUSH")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_LINK, link);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // id.hashCode() serves as both the request code and the notification id, so the same
        // message id replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes the
        // extras in its PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent, flags);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF20B393)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(id.hashCode(), notification);
    }
}
