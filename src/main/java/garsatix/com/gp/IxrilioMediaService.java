/*
 * Runs a media session service that takes its controls from MediaSessionCompat callbacks and media
 * button intents. The code here plays no audio itself: it tracks isPlaying, publishes the playback
 * state and shows a media notification. onPlay requests audio focus, registers the becoming-noisy
 * receiver, activates the session and goes to the foreground with the playing notification. A
 * pause from the session, from an unplugged output or from focus loss follows one path: PAUSED
 * state, paused notification, and leaving the foreground while keeping the notification. onStop
 * releases the receiver and focus and stops the service, and onDestroy cancels notification 345
 * and releases the session.
 */
package garsatix.com.gp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.List;

public class IxrilioMediaService extends MediaBrowserServiceCompat{
    private static final String TAG = "IxrilioMediaService";
    private MediaSessionCompat mMediaSessionCompat;
    private AudioManager mAudioManager;
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Stays false in this class, so the noisy handler always abandons focus before pausing.
     */
    private boolean mPlayOnAudioFocus = false;
    private AudioFocusHelper mAudioFocusHelper;
    /**
     * Lets the noisy and focus-loss handlers pause only while playing, so repeated events do
     * nothing.
     */
    private boolean isPlaying;
    /**
     * Keeps register and unregister from repeating, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean mAudioNoisyReceiverRegistered = false;

    /********************************************************
     * Broadcast listener
     ********************************************************/
    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This broadcast fires when audio output is about to become loud, for example
                    // when headphones are unplugged.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                        if(isPlaying) {
                            if (!mPlayOnAudioFocus) {
                                mAudioFocusHelper.abandonAudioFocus();
                            }
                            unregisterAudioNoisyReceiver();
                            isPlaying = false;
                            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                            showPausedNotification();
                            stopForeground(false);

                        }

                    }
                }
            };



    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            // If focus is refused, nothing changes: no receiver, no state change and no
            // notification.
            if (!mAudioFocusHelper.requestAudioFocus()) {
                return;
            }
            registerAudioNoisyReceiver();
            super.onPlay();
            isPlaying = true;
            MainApplication.log(TAG, "onPlay");
            mMediaSessionCompat.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            // This call is what moves the service into the foreground.
            showPlayingNotification();

        }

        @Override
        public void onPause() {
            super.onPause();
            isPlaying = false;
            MainApplication.log(TAG, "onPause");

            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            showPausedNotification();
            // showPausedNotification already left the foreground. The notification stays visible
            // so the user can resume.
            stopForeground(false);
            unregisterAudioNoisyReceiver();

        }

        @Override
        public void onStop() {
            super.onStop();
            // The receiver and audio focus are released before stopSelf and stopForeground.
            unregisterAudioNoisyReceiver();
            mAudioFocusHelper.abandonAudioFocus();
            // stopForeground(true) also removes the notification, and onDestroy cancels it again
            // by ID.
            stopSelf();
            stopForeground(true);
        }


    };

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sending a null result gives browsing clients no items.
        result.sendResult(null);
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a root. Any other caller gets null, which refuses its
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initMediaSession();
    }
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        // Media button broadcasts go to MediaButtonReceiver, which forwards them to this service's
        // onStartCommand.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mMediaSessionCompat.setMediaButtonReceiver(pi);



        // Browser clients can connect only after the session token is set.
        setSessionToken(mMediaSessionCompat.getSessionToken());
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // The helper uses mAudioManager, so it has to be created after that is assigned.
        mAudioFocusHelper = new AudioFocusHelper();
    }
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        // A playing state offers pause and a paused state offers play, and both keep play/pause,
        // so controllers show the opposite action.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        // The position is unknown and the speed is 0, so controllers show no progress.
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    private void showPlayingNotification() {

        NotificationCompat.Builder notificationPlayerBuilder = MediaStyleHelper.from(this, mMediaSessionCompat);
        // A null builder skips the notification, and for playing it also skips startForeground.
        if (notificationPlayerBuilder == null) {
            return;
        }
        // Both notifications send ACTION_PLAY_PAUSE, so one button toggles. Compact view index 0
        // refers to this single action.
        notificationPlayerBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_pause_white, "Pausa",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));

        notificationPlayerBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{0})
                .setMediaSession(mMediaSessionCompat.getSessionToken()));
        notificationPlayerBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        notificationPlayerBuilder.setColor(ContextCompat.getColor(this, R.color.ic_launcher_background));
        notificationPlayerBuilder.setColorized(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "player";
        // Creating a channel that already exists only refreshes its name, so repeating this on
        // each notification does no harm.
        NotificationChannel channel = new NotificationChannel(channelId, "Spelare",

                NotificationManager.IMPORTANCE_LOW);

        notificationManager.createNotificationChannel(channel);
        notificationPlayerBuilder.setChannelId(channelId);

        // ID 345 is shared by the playing and paused notifications and by onDestroy's cancel, so
        // each one replaces the other in place.
        startForeground(345, notificationPlayerBuilder.build());
    }

    private void showPausedNotification() {

        NotificationCompat.Builder notificationBuilder = MediaStyleHelper.from(this, mMediaSessionCompat);
        if (notificationBuilder == null) {
            return;
        }

        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_play_white, "Spela",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));

        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{0})
                .setMediaSession(mMediaSessionCompat.getSessionToken()));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);

        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.ic_launcher_background));
        notificationBuilder.setColorized(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "player";
        NotificationChannel channel = new NotificationChannel(channelId, "Spelare",
                NotificationManager.IMPORTANCE_LOW);

        notificationManager.createNotificationChannel(channel);
        notificationBuilder.setChannelId(channelId);

        // Leaving the foreground without removal keeps the notification, and notify then updates
        // it to the paused form.
        stopForeground(false);
        notificationManager.notify(345, notificationBuilder.build());
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            getApplicationContext().registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // handleIntent turns ACTION_MEDIA_BUTTON key events from the notification buttons into
        // session callbacks and ignores other intents.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, startIntent);
        return super.onStartCommand(startIntent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The foreground notification is dropped and cancelled before the session is deactivated
        // and released.
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(345);
        mMediaSessionCompat.setActive(false);

        mMediaSessionCompat.release();
    }

    /**
     * Helper class for managing audio focus related stuff.
     */
    private final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Requests Audio Focus so this app can play music.
         */
        private boolean requestAudioFocus() {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; a failed request returns false.
            return (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        /**
         * Abandon Audio Focus so others can play.
         */
        private void abandonAudioFocus() {
            mAudioManager.abandonAudioFocus(this);
        }

        /**
         * Called by Audio Focus Changes.
         *
         * @param focusChange the audio focus change
         */
        @Override
        public void onAudioFocusChange(int focusChange) {

            // Permanent loss abandons focus and pauses. Transient loss pauses but keeps the focus
            // request. Ducking and regaining focus do nothing, so playback never resumes on its
            // own.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioManager.abandonAudioFocus(this);
                    if (isPlaying) {
                        isPlaying = false;
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        showPausedNotification();
                        stopForeground(false);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying) {
                        isPlaying = false;
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        showPausedNotification();
                        stopForeground(false);
                    }

                    break;
            }

        }
    }
}
