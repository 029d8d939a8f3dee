/*
 * Static helpers read and write the app's default SharedPreferences. Plain booleans and strings go
 * through save and load; lists, string maps and UserData objects are turned into JSON strings with
 * Gson. Every write uses commit, so it is synchronous, and the JSON setters return its success
 * flag. All kinds share one key space, so a key must be read back with the getter that matches how
 * it was written.
 */
package garsatix.com.gp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class ADPPreferences {


    /**
     * Only Boolean and String values are written. Any other type, including null, still commits an
     * empty edit and leaves the key unchanged.
     */
    public static void save(Context context, String key, Object value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        // Code for Boolean preferences
        if (value instanceof Boolean) {
            prefsEditor.putBoolean(key, (Boolean) value);
        }
        // Code for String preferences
        else if (value instanceof String) {
            prefsEditor.putString(key, (String) value);
        }
        prefsEditor.commit();
    }

    /**
     * Gson writes a null list as the text "null", which getStringArray reads back as null, so
     * passing null clears the list without removing the key.
     */
    public static Boolean setStringArray(Context context, String key, ArrayList<String> value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(value);

        prefsEditor.putString(key, json);
        return prefsEditor.commit();

    }

    /**
     * Returns null when the key is absent, because Gson maps a null JSON string to null; callers
     * must check for null. Stored text that is not a JSON array makes fromJson throw.
     */
    public static ArrayList<String> getStringArray(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPref.getString(key, null);
        Gson gson = new Gson();
        ArrayList<String> result = gson.fromJson(json,new TypeToken<ArrayList<String>>(){}.getType());
        return result;
    }

    public static Boolean setStringMap(Context context, String key, HashMap<String,String> value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(value);

        prefsEditor.putString(key, json);
        return prefsEditor.commit();
    }

    /**
     * Read the same way as getStringArray: null for an absent key, and an exception if the stored
     * JSON is not an object of string values.
     */
    public static HashMap<String,String> getStringMap(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPref.getString(key, null);
        Gson gson = new Gson();
        HashMap<String,String> result = gson.fromJson(json,new TypeToken<HashMap<String,String>>(){}.getType());
        return result;
    }

    public static Boolean setUserObject(Context context, String key, UserData value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(value);

        prefsEditor.putString(key, json);
        return prefsEditor.commit();
    }

    /**
     * Returns null for an absent key; UserData fields missing from the JSON keep Gson's defaults.
     */
    public static UserData getUserObject(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPref.getString(key, null);
        Gson gson = new Gson();
        UserData result = gson.fromJson(json,UserData.class);
        return result;
    }

    /**
     * The runtime type of defaultValue picks the getter. For example, load(ctx, "user_loggedin",
     * false) returns a Boolean, and the caller casts the Object. Any other default type, including
     * null, is returned unchanged without reading the store.
     */
    public static Object load(Context context, String key, Object defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Object valueToReturn;
        MainApplication.log("load-preference", key);


        if (defaultValue instanceof Boolean) {
            valueToReturn = sharedPref.getBoolean(key, (Boolean)defaultValue);
        }
        // Code for String preferences
        else if (defaultValue instanceof String) {
            valueToReturn = sharedPref.getString(key, (String)defaultValue);

        }
        else{
            valueToReturn = defaultValue;
            MainApplication.log("preferencemanager", "Could not load preference as type not defined");

        }
        return valueToReturn;
    }

    /**
     * Commits only when the key exists, so removing an absent key writes nothing.
     */
    public static void remove(Context context, String key){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPref.contains(key)){
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.remove(key);
            prefsEditor.commit();

        }

    }





}
