/*
 * Splash screen, locked to portrait, that opens MainActivity after a one-second delay and finishes
 * itself so Back does not return to it.
 */
package garsatix.com.gp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	/**
	 * Created on the main thread, so the posted hand-over runs there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MainApplication.log("Splash","onCreate");

		handler.postDelayed(() -> {
			goToMainActivity(null);
		}, 1000);
	}
	
	/**
	 * deepLinkUrl only goes into the log line; the intent carries no extras.
	 */
	private void goToMainActivity(String deepLinkUrl) {
		Intent intent = new Intent(this, MainActivity.class);
		MainApplication.log("Splash","goToMain with " + deepLinkUrl);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closing the splash (Back) within the second cancels the hand-over.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


}
