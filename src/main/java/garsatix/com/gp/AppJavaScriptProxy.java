/*
 * Bridge object exposed to web content. Each @JavascriptInterface method receives a string from
 * JavaScript and moves to the UI thread with runOnUiThread before touching the activity, because
 * bridge calls arrive on a WebView background thread. The activity passed to the constructor must
 * be a MainActivity, since every handler casts to it. isLoggedIn keeps
 * MainApplication.UserLoggedIn, the "user_loggedin" preference and the stored follow tags in step
 * with the page's session.
 */
package garsatix.com.gp;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

public class AppJavaScriptProxy {

    private Activity activity;
    private static String TAG = "AppJavaScriptProxy";

    public AppJavaScriptProxy( Activity activity) {
        this.activity = activity;
    }


    @JavascriptInterface
    public void postMessage(final String value){
        try{
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    try {
                        // parseBoolean never throws: any text other than "true" (ignoring case)
                        // gives false.
                        boolean hasSeenfollowTab = Boolean.parseBoolean(value);
                        ((MainActivity)activity).setBadgeForTab("follow", hasSeenfollowTab);

                    }catch (Exception e){
                        MainApplication.log(TAG, "Could not parse value" );
                    }


                }
            });
        }catch (Exception e){
            MainApplication.log(TAG, "Could not parse value" );
        }

    }
    @JavascriptInterface
    public void fullscreen(final String value){
        try{
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    try {
                        // toggleBottomBar receives the negation, so "true" passes false and any
                        // other text passes true.
                        boolean fullscreen = Boolean.parseBoolean(value);
                        ((MainActivity)activity).toggleBottomBar(!fullscreen);

                    }catch (Exception e){
                        MainApplication.log(TAG, "Could not parse value" );
                    }


                }
            });
        }catch (Exception e){
            MainApplication.log(TAG, "Could not parse value" );
        }

    }
    @JavascriptInterface
    public void isLoggedIn(final String value){
        try{
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    try {
                        // Only the text "false" (any case) counts as a logout. Any other value,
                        // such as a JSON user object, is handled as a login payload below. A null
                        // value throws here, is logged, and returns.
                        if(value.equalsIgnoreCase("false")){
                            boolean loggedIn = Boolean.parseBoolean(value);

                            // Logout work runs only on a change from logged in, so repeated
                            // "false" calls do nothing.
                            if(!loggedIn && MainApplication.UserLoggedIn){
                                Log.d(TAG, "logged out");
                                //Remove any added user data.
                                ADPPreferences.setStringArray(activity, "follow_tags", null);
                                // Storing null writes the JSON text "null", which reads back as a
                                // null list. The push service is then asked to sync the
                                // "follow_tags" key, if one exists.
                                if (MainApplication._pushServ != null) MainApplication._pushServ.sync(activity, "follow_tags");
                                ADPPreferences.save(activity, "user_loggedin",false);

                                //reset menu
                                ((MainActivity)activity).setBadgeForTab("follow", false);
                                MainApplication.UserLoggedIn = false;
                                ((MainActivity)activity).update();
                            }
                            return;
                        }
                    }catch (Exception e){
                        MainApplication.log(TAG, "Could not parse value" );
                        return;
                    }

                    try {
                        // Login runs only on a change from logged out. The payload is parsed as
                        // UserData just to log it, not to store it. Unparsable JSON lands in the
                        // catch and leaves all state unchanged.
                        if(!MainApplication.UserLoggedIn){
                            Log.d(TAG, "logged in");

                            Gson gson = new Gson();
                            UserData userdata = gson.fromJson(value, UserData.class);
                            MainApplication.log(TAG, userdata.toString());
                            ADPPreferences.save(activity, "user_loggedin",true);
                            MainApplication.UserLoggedIn = true;
                            ((MainActivity)activity).update();


                        }

                    }catch (Exception e){
                        try
                        {
                            Log.e("JsonTest", "Failed parsing JSON ", e);
                        }
                        catch(Exception ex)
                        {
                            MainApplication.log(TAG, "Could not parse value" );
                        }
                    }


                }
            });
        }catch (Exception e){
            MainApplication.log(TAG, "Could not parse value" );
        }

    }

    @JavascriptInterface
    public void openArticle(final String url){

        // Unlike the other handlers, this one has no catch around the post or the cast.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)activity).showArticle(url, false);
            }
        });


    }
}
