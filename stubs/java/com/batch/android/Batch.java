// Stand-in for the Batch push SDK (com.batch.android), not the real SDK: it keeps and logs what the
// app gives it (config, notification interceptor, notification types, tag collections) and makes
// the installation id and the push-opening PendingIntent itself. No push service is contacted.
package com.batch.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Batch {
    static final String TAG = "Batch";
    private static Config config;
    /** Application context, known from the first activity Batch sees. */
    static Context appContext;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
        Log.i(TAG, "setConfig apiKey=" + config.getApiKey());
    }

    static void seen(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
    }

    public static void onStart(Activity activity) {
        seen(activity);
        Log.i(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity.getClass().getSimpleName());
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity.getClass().getSimpleName());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        seen(activity);
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static final class Push {
        /** Extra under which the push bundle reaches the activity a push opens. */
        public static final String PAYLOAD_KEY = "batchPushPayload";
        private static BatchNotificationInterceptor interceptor;
        private static EnumSet<PushNotificationType> notificationsType = EnumSet.allOf(PushNotificationType.class);

        private Push() {
        }

        public static void setNotificationInterceptor(BatchNotificationInterceptor interceptor) {
            Push.interceptor = interceptor;
            Log.i(TAG, "setNotificationInterceptor " + interceptor);
        }

        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
            notificationsType = EnumSet.copyOf(types);
            Log.i(TAG, "setNotificationsType " + types);
        }

        public static void requestNotificationPermission(Context context) {
            seen(context);
            Log.i(TAG, "requestNotificationPermission");
        }

        /** Opens the given intent with the push bundle as extra "batchPushPayload". */
        public static PendingIntent makePendingIntent(Context context, Intent intent, Bundle pushBundle) {
            Intent open = new Intent(intent);
            open.putExtra(PAYLOAD_KEY, pushBundle);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    public static final class User {
        private static final Map<String, Set<String>> tagCollections = new HashMap<>();

        private User() {
        }

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        /** A UUID made on first use and kept in the SDK's SharedPreferences; null before Batch knows a context. */
        public static String getInstallationID() {
            if (appContext == null) return null;
            SharedPreferences prefs = appContext.getSharedPreferences("com.batch.android", Context.MODE_PRIVATE);
            String id = prefs.getString("installation_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("installation_id", id).apply();
            }
            return id;
        }

        static void apply(Set<String> cleared, Map<String, Set<String>> added) {
            synchronized (tagCollections) {
                for (String collection : cleared) tagCollections.remove(collection);
                for (Map.Entry<String, Set<String>> e : added.entrySet()) {
                    Set<String> tags = tagCollections.get(e.getKey());
                    if (tags == null) tagCollections.put(e.getKey(), tags = new HashSet<>());
                    tags.addAll(e.getValue());
                }
                Log.i(TAG, "user tag collections " + tagCollections);
            }
        }
    }
}
