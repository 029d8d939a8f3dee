/*
 * Contract for a pluggable push service. It covers setup through init or deprecate with the
 * application and a JSON config, tag subscription, enabling and disabling, the installation ID,
 * and syncing a preference key such as "follow_tags".
 */
package garsatix.com.gp;

import android.app.Application;
import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

public interface IPushServiceProvider {
    public void sync(Context context, String key);
    public void setTags(Set<String> tags);
    public void deprecate(Application app, JSONObject config,  boolean appStarted);
    public void init(Application app, JSONObject config, boolean appStarted);
    public void onStart();
    public String getInstallationId();
    public Set<String> getTags();
    public void subscribe(String tag);
    public void unsubscribe(String tag);
    public void enable();
    public void disable();


}
