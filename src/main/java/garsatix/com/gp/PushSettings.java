/*
 * Screen that lets the user turn push on or off and toggle each tag category listed in the push
 * service's settings. onCreate builds a master switch and one inflated row per tag entry, seeding
 * each from stored preferences. A single click listener handles every switch by reading the view
 * tag it was given. Each click updates the shared push service at once and saves the preference
 * key that PushService.Configure later reads, so choices survive restarts. The Done menu item
 * re-applies the saved master state before closing.
 */
package garsatix.com.gp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettings extends AppCompatActivity {
    /**
     * Shared by the master switch and every tag row; the view tag decides the branch, so each
     * switch must get a tag in onCreate.
     */
    View.OnClickListener toggleButtonListener = view -> {
        Switch theSwitch = (Switch) view;

        // Switch based on tag:
        String tag = (String)theSwitch.getTag();
        // Compares references: it matches because onCreate set the master switch's tag from this
        // same literal, and Java interns string literals.
        if (tag == "push-enabled") {
            // Looked up from the root view because the lambda receives only the clicked switch.
            LinearLayout viewTagsLayout = view.getRootView().findViewById(R.id.viewPushTags);
            if (theSwitch.isChecked()) {
                if (MainApplication._pushServ != null) MainApplication._pushServ.enable();
                MainApplication.enableDisableView(viewTagsLayout, true);
                ADPPreferences.save(getApplicationContext(), "push-enabled", true);
            } else {
                if (MainApplication._pushServ != null) MainApplication._pushServ.disable();
                MainApplication.enableDisableView(viewTagsLayout, false);
                ADPPreferences.save(getApplicationContext(), "push-enabled", false);
            }

            MainApplication.log("push-enabled", String.valueOf(theSwitch.isChecked()));
        } else {
            if (MainApplication._pushServ != null) {
                // Removes then re-adds the tag so the set holds it exactly when the switch is on,
                // then hands the whole set back to the service.
                Set<String> tags = MainApplication._pushServ.getTags();
                tags.remove(tag);
                if (theSwitch.isChecked()) {
                    MainApplication._pushServ.subscribe(tag);
                    tags.add(tag);
                } else {
                    MainApplication._pushServ.unsubscribe(tag);
                }
                MainApplication._pushServ.setTags(tags);
            }
            // Saved even when there is no push service, so the choice still applies the next time
            // Configure runs.
            ADPPreferences.save(getApplicationContext(), "push-tag-" + tag + "-enabled", theSwitch.isChecked());

            MainApplication.log("push-tag-" + tag + "-enabled", String.valueOf(theSwitch.isChecked()));
        }
        theSwitch.setText(theSwitch.isChecked()?R.string.push_on:R.string.push_off);
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pushsettings);

        // Light status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.push_title);
        setSupportActionBar(myToolbar);

        Switch toggle = findViewById(R.id.togglePushEnabled);
        // The listener is attached before setChecked, which fires no click listener, so seeding
        // the saved state neither saves nor calls the service.
        toggle.setOnClickListener(toggleButtonListener);
        toggle.setChecked((Boolean)ADPPreferences.load(getApplicationContext(), "push-enabled", true));
        toggle.setTag("push-enabled");
        toggle.setText(toggle.isChecked()?R.string.push_on:R.string.push_off);
        
        // After that, add a switch per tag category:
        JSONArray tags = MainApplication._pushServ == null ? null : (JSONArray) MainApplication.getObjectFromJSONObject("tags", MainApplication._pushServ.getProviderSettings());
        if (tags != null) {
            LinearLayout viewTagsLayout = findViewById(R.id.viewPushTags);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int idx = 0; idx < tags.length(); idx++) {
                Object label = null;
                Object tag  = null;
                Boolean defaultEnabled = true;
                try {
                    if (!tags.isNull(idx)) {
                        JSONObject currentTag = (JSONObject) tags.get(idx);
                        if (currentTag != null) {
                            label = MainApplication.getObjectFromJSONObject("label", currentTag);
                            tag = MainApplication.getObjectFromJSONObject("tag", currentTag);
                            Object defaultValue = MainApplication.getObjectFromJSONObject("defaultEnabled", currentTag);
                            if (defaultValue != null) {
                                defaultEnabled = ((Boolean)defaultValue);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Keep what was read before the failure
                }
                // Rows need both a label and a tag, while Configure needs only the tag, so a tag
                // without a label is still subscribed but gets no switch here. A non-boolean
                // defaultEnabled throws after label and tag were read, so that row still appears,
                // defaulting to on.
                if (label != null &&  tag != null) {
                    String tagName = (String) tag;
                    String labelText = (String) label;
                    View tagRow = inflater.inflate(R.layout.pushsettings_tag, null);
                    TextView tagLabel = tagRow.findViewById(R.id.txtPushTagEnabled);
                    tagLabel.setText(labelText);
                    // Reuses the toggle variable, which is why the master switch is fetched again
                    // by id after the loop.
                    toggle = tagRow.findViewById(R.id.togglePushTagEnabled);
                    toggle.setOnClickListener(toggleButtonListener);
                    // Same key and default as Configure, so for a tag never saved the row and the
                    // service agree on its state.
                    toggle.setChecked((Boolean)ADPPreferences.load(getApplicationContext(), "push-tag-" + tagName + "-enabled", defaultEnabled));
                    toggle.setText(toggle.isChecked()?R.string.push_on:R.string.push_off);
                    toggle.setTag(tagName);
                    viewTagsLayout.addView(tagRow);
                }
            }
            // Tag switches follow the main push switch.
            MainApplication.enableDisableView(viewTagsLayout, ((Switch)findViewById(R.id.togglePushEnabled)).isChecked());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.done) {
            // Re-applies the stored master choice; nothing saved counts as on.
            Boolean enabled = (Boolean) ADPPreferences.load(getApplicationContext(), "push-enabled", true);
            if (enabled) {
                if (MainApplication._pushServ != null) MainApplication._pushServ.enable();
            } else {
                if (MainApplication._pushServ != null) MainApplication._pushServ.disable();
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void finish() {
        super.finish();
    }
}
