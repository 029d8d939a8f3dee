/*
 * Batch-backed push provider. init configures the Batch SDK with the settings' "apiKey" and
 * registers its activity lifecycle helper. subscribe and unsubscribe only record choices in a map,
 * and onStart publishes the enabled ones to Batch as the "push_categories" tag collection.
 */
package garsatix.com.gp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.BatchUserDataEditor;
import com.batch.android.Config;
import com.batch.android.PushNotificationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushServiceBatchCom implements IPushServiceProvider {
	Application _appl;
	boolean _started = false;
	/**
	 * Tag name to enabled flag, filled by subscribe and unsubscribe and read only by onStart.
	 */
	HashMap<String, Boolean> _tags = new HashMap<>();
	@Override
	public void init(Application appl, JSONObject settings, boolean enableLogging) {
		_appl = appl;
		String apiKey = (String) MainApplication.getObjectFromJSONObject("apiKey", settings);

		Batch.setConfig(new Config(apiKey));

		appl.registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
	}

	@Override
	public void onStart() {
		// Publish the enabled tags:
		BatchUserDataEditor editor = Batch.User.editor();
		// Clearing first drops tags unsubscribed since the last publish; none of the edits apply
		// until save.
		editor.clearTagCollection("push_categories");
		for (Map.Entry<String, Boolean> tag : _tags.entrySet()) {
			if (tag.getValue()) editor.addTag("push_categories", tag.getKey());
		}
		editor.save();
	}

	@Override
	public void sync(Context context, String settingKey) {
		BatchUserDataEditor editor = Batch.User.editor();
		// Replaces the collection named by settingKey with the string array stored under that same
		// preference key; with no stored array the collection is saved empty.
		editor.clearTagCollection(settingKey);
		if (ADPPreferences.getStringArray(context,settingKey) != null) {
			for (String value : ADPPreferences.getStringArray(context,settingKey)) {
				Log.d("tag","saving"+value);
				editor.addTag(settingKey, value);
			}
		}
		editor.save();
	}

	@Override
	public void enable() {
		// Allows every notification type, whereas disable leaves only NONE.
		Batch.Push.setNotificationsType(EnumSet.allOf(PushNotificationType.class));
	}
	@Override
	public void disable() {
		Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));
	}

	@Override
	public void subscribe(String tag) {
		_tags.put(tag,true);
	}

	@Override
	public void unsubscribe(String tag) {
		_tags.put(tag,false);
	}

	@Override
	public Set<String> getTags() {
		// A new empty set on every call, and setTags ignores its input, so the enabled tags are
		// held only in the map above.
		return new HashSet<>();
	}

	@Override
	public void setTags(Set<String> tags) {
	}

	@Override
	public String getInstallationId() {
		return Batch.User.getInstallationID();
	}

	@Override
	public void deprecate(Application appl, JSONObject settings, boolean enableLogging) {

	}
}
