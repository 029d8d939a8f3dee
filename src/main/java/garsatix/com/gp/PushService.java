/*
 * Picks a push provider from a numeric code, initialises it, and applies the user's stored choices
 * to it. Configure checks the "push-enabled" preference. Then, for each entry of the settings'
 * "tags" array, it reads "push-tag-<tag>-enabled" and subscribes or unsubscribes that tag. It
 * enables push only when at least one tag ends up on. The small public methods below forward to
 * the provider, while getProviderSettings returns the last settings object, from which the
 * settings screens read their tag list.
 */
package garsatix.com.gp;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// This class is used as a router towards a push provider and wraps it.
public class PushService {
	private JSONObject _settings;
	private boolean _enableLogging;
	/**
	 * Static and overwritten by each constructor; Configure reads preferences through it.
	 */
	private static Application _appl;
	private IPushServiceProvider _provider = null;

	public PushService(Application appl, int provider, JSONObject settings, boolean enableLogging) {
		_appl = appl;
		_settings = settings;
		_enableLogging = enableLogging;

		// Any other code leaves the provider null, so forwarding calls do nothing, getTags gives
		// an empty set and getInstallationId an empty string.
		if (provider == MainApplication.PUSH_PROVIDER_BATCHCOM) {
			_provider = new PushServiceBatchCom();
		}

		if (_provider != null) {
			_provider.init(appl, settings, enableLogging);
		}
		Configure();
	}

	public void Configure(JSONObject configuration) {
		// Swaps the settings and reruns the tag pass; the provider's init is not repeated with the
		// new object.
		_settings = configuration;
		Configure();
	}

	private void Configure() {
		Boolean pushEnabled = (Boolean) ADPPreferences.load(_appl, "push-enabled", true);
		if (pushEnabled) {
			JSONArray tags = (JSONArray)MainApplication.getObjectFromJSONObject("tags", _settings);
			Set<String> lastTagSet = this.getTags();
			int tagsEnabled = 0;
			for (int idx = 0; idx < tags.length(); idx++) {
				Object tagValue = null;
				Boolean defaultEnabled = true;
				try {
					if (!tags.isNull(idx)) {
						JSONObject currentTag = (JSONObject) tags.get(idx);
						if (currentTag != null) {
							tagValue = MainApplication.getObjectFromJSONObject("tag", currentTag);
							Object defaultValue = MainApplication.getObjectFromJSONObject("defaultEnabled", currentTag);
							if (defaultValue != null) {
								defaultEnabled = ((Boolean)defaultValue);
							}
						}
					}
				} catch (Exception e) {
					// Malformed entry: fall back to enabled by default
					defaultEnabled = true;
				}
				// Example: "news" with nothing saved and no defaultEnabled is subscribed and
				// counted; with defaultEnabled false it is unsubscribed instead. A non-boolean
				// defaultEnabled throws after the tag was read, so that tag is still used, as
				// enabled.
				if (tagValue != null) {
					String tag = (String) tagValue;
					Boolean tagEnabled = (Boolean) ADPPreferences.load(_appl, "push-tag-" + tag + "-enabled", defaultEnabled);
					lastTagSet.remove(tag);
					if (tagEnabled) {
						subscribe(tag);
						lastTagSet.add(tag);
						tagsEnabled++;
					} else {
						unsubscribe(tag);
					}
				}
			}
			if (tagsEnabled == 0) {
				// No tag is enabled, so push is turned off
				disable();
			} else {
				setTags(lastTagSet);
				enable();
			}
		} else {
			disable();
		}
	}

	public void onStart() {
		if (_provider != null) _provider.onStart();
	}
	public void enable() {
		if (_provider != null) _provider.enable();
	}
	public void disable() {
		if (_provider != null) _provider.disable();
	}
	public void subscribe(String tag) {
		if (_provider != null) _provider.subscribe(tag);
	}
	public void unsubscribe(String tag) {
		if (_provider != null) _provider.unsubscribe(tag);
	}
	public Set<String> getTags() {
		Set <String> tags = new HashSet<>();
		if (_provider != null) tags = _provider.getTags();
		return tags;
	}
	public void setTags(Set<String> tags) {
		if (_provider != null) _provider.setTags(tags);
	}
	public String getInstallationId() {
		String installationId = "";
		if (_provider != null) installationId = _provider.getInstallationId();
		return installationId;
	}
	public void sync(Context context, String settingKey) {
		if (_provider != null) _provider.sync(context, settingKey);
	}
	public JSONObject getProviderSettings() {
		return _settings;
	}
}
