/*
 * Subclassing activities get Batch lifecycle forwarding for start, new intent, stop and destroy,
 * each gated on the static provider flag in MainApplication. onStart also stores the Batch
 * installation ID under the "deviceid" preference key on every start.
 */
package garsatix.com.gp;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.batch.android.Batch;

/**
 * Activity base that forwards lifecycle calls to the Batch SDK, but only when the configured push
 * provider is Batch (PUSH_PROVIDER_BATCHCOM); other providers get plain AppCompat behaviour.
 */
public class ADPBaseActivity extends AppCompatActivity {
    @Override
    protected void onStart(){
        super.onStart();
        // super.onStart runs first, then Batch.onStart, then the push service's onStart. The
        // installation ID is read twice, once to save it and once to log it.
        if(MainApplication._pushProvider == MainApplication.PUSH_PROVIDER_BATCHCOM) {
            Batch.onStart(this);
            MainApplication._pushServ.onStart();
            ADPPreferences.save(this, "deviceid", Batch.User.getInstallationID());
            MainApplication.log("Batch.User.getInstallationID", Batch.User.getInstallationID());
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Batch sees the new intent before the superclass handles it.
        if(MainApplication._pushProvider == MainApplication.PUSH_PROVIDER_BATCHCOM) {
            Batch.onNewIntent(this, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        // On the way down Batch is stopped before super.onStop, the reverse of onStart, where
        // super runs first.
        if(MainApplication._pushProvider == MainApplication.PUSH_PROVIDER_BATCHCOM) {
            Batch.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(MainApplication._pushProvider == MainApplication.PUSH_PROVIDER_BATCHCOM) {
            Batch.onDestroy(this);
        }
        super.onDestroy();
    }
}
