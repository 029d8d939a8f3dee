// Stand-in for the Batch push SDK's notification interceptor base class, not the real SDK: by
// default the notification builder is used as it is given.
package com.batch.android;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public abstract class BatchNotificationInterceptor {
    public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context, NotificationCompat.Builder defaultBuilder, Bundle pushIntentExtras, int notificationId) {
        return defaultBuilder;
    }
}
