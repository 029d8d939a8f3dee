// Stand-in for the Batch push SDK's notification types, not the real SDK.
package com.batch.android;

public enum PushNotificationType {
    NONE, SOUND, VIBRATE, LIGHTS, ALERT
}
