/*
 * Builds a media notification builder on the "player" channel, with a fixed title and text and the
 * album_art drawable as both large icon and big picture. Tapping the notification opens the
 * session's activity, and the builder is returned unbuilt, so callers can still change it.
 */
package garsatix.com.gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

public class MediaStyleHelper {
    public static NotificationCompat.Builder from(Context context,
                                                  MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_art);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "player");
        notificationBuilder.setContentTitle("Nyhetsshowen")
                .setContentText("Direkt varje vardagsmorgon")
                .setLargeIcon(largeIcon)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null))
                .setContentIntent(controller.getSessionActivity())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return notificationBuilder;
    }
}
