/*
 * Batch calls getPushNotificationCompatBuilder while building each push notification. It restyles
 * pushes whose category is "follow", and for every push it attaches a content intent that opens
 * MainActivity with the payload's "url" extra. For follow pushes, the category ids in the
 * "follows" array are turned into names through the "follow_categories" map stored by
 * ADPPreferences and appended to the message. A parsing failure is logged, and the builder keeps
 * Batch's text while still getting the icon, color and intent.
 */
package garsatix.com.gp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.batch.android.Batch;
import com.batch.android.BatchNotificationInterceptor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchPushNotificationInterceptor extends BatchNotificationInterceptor {

    private static final String TAG = "BatchPushNotificationInterceptor";

    @Override
    public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context, NotificationCompat.Builder notificationBuilder, Bundle pushBundle, int pushNotificationId) {
        String result =pushBundle.getString("msg");
        String url =pushBundle.getString("url");

        try
        {
            // The "aps" extra is a JSON string. If it is missing or has no "category", the
            // exception skips all styling.
            JSONObject apsPayload = new JSONObject(pushBundle.getString("aps"));
            String type = apsPayload.getString("category");

            if(type.equalsIgnoreCase("follow")){
                // Customize the title\body
                if(pushBundle.getString("follows") != null){
                    JSONArray follows = new JSONArray(pushBundle.getString("follows"));
                    String tags="";
                    StringBuilder followedTags= new StringBuilder();
                    HashMap<String, String> followTags = ADPPreferences.getStringMap(context, "follow_categories");

                    // With no stored category map, the message stays as sent, but the follow
                    // styling below still applies.
                    if(followTags!= null) {


                        for (int i = 0; i < follows.length(); i++) {
                            String id = follows.getString(i);

                            // Ids with no stored name are skipped.
                            if(followTags.get(id) != null) {
                                String tag = followTags.get(id);
                                followedTags.append(tag);
                                followedTags.append(", ");
                            }
                        }

                        tags = followedTags.toString();

                        // Example: follows ["3","7"] with the map {3: "Sport", 7: "Kultur"} builds
                        // "Sport, Kultur, ", and the substring drops the trailing ", ". If no id
                        // matched, tags is empty and msg is unchanged.
                        if(tags.length() >0){
                            result = result + " · Du följer " + tags.substring(0, tags.length()-2);
                        }




                    }
                }


                Resources res = context.getResources();
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.follow));
                notificationBuilder.setContentText(result);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(result));
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
                notificationBuilder.setColor(context.getResources().getColor(R.color.ic_launcher_background));
            }



        }catch (Exception e){
            MainApplication.log(TAG,e.getMessage());
        }

        Intent intent = new Intent(context,MainActivity.class);
        intent.putExtra("url", url);
        PendingIntent pending = Batch.Push.makePendingIntent(context, intent, pushBundle);

        // Icon and color are set again here so that non-follow pushes and failed follow styling
        // get them too.
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        notificationBuilder.setColor(context.getResources().getColor(R.color.ic_launcher_background));
        // If makePendingIntent returns null, no content intent is set here.
        if (pending != null) {
            notificationBuilder.setContentIntent(pending);
        }


        return notificationBuilder;
    }

}
