// Stand-in for the Batch push SDK's activity lifecycle helper, not the real SDK: it only lets the
// Batch stand-in learn the application context from the first activity created (the app itself
// calls Batch.onStart/onStop/onDestroy from ADPBaseActivity).
package com.batch.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BatchActivityLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Batch.seen(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
