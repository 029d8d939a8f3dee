/*
 * Hosts an IxrilioView in a bottom sheet and binds it to IxrilioMediaService through
 * MediaBrowserCompat. The play button sends transport controls through the controller attached to
 * the activity, and that controller's state callback then plays or pauses the view and swaps the
 * button icon. Play and pause events from the view are pushed back to the session the same way.
 * Session-bound actions run only while a controller is attached to the activity, which onConnected
 * sets up. The fragment reads mediaId and playerId from its arguments in onViewCreated. Hiding the
 * sheet removes the fragment, and onDestroy then stops playback and tears everything down.
 */
package garsatix.com.gp;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.control.PlayerControlConfig;
import com.ixrilio.android.player.event.FullscreenEvent;
import com.ixrilio.android.player.event.MuteEvent;
import com.ixrilio.android.player.event.PauseEvent;
import com.ixrilio.android.player.event.PlayEvent;
import com.ixrilio.android.player.event.listener.OnFullscreenListener;
import com.ixrilio.android.player.event.listener.OnMuteListener;
import com.ixrilio.android.player.event.listener.OnPauseListener;
import com.ixrilio.android.player.event.listener.OnPlayListener;
import com.ixrilio.android.player.media.IxrilioMedia;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom-sheet player that keeps the Ixrilio view and the media session of
 * IxrilioMediaService in sync in both directions.
 */
public class PlayerFragment extends Fragment {
    private static final String TAG = "PlayerFragment";
    private IxrilioView mPlayerView;
    private ImageButton mPlayPause;
    private ImageButton mMuteUnmute;
    private ImageButton mFullscreen;
    private MediaControllerCompat mMediaControllerCompat;
    private MediaBrowserCompat mMediaBrowserCompat;
    private TextView mMediaTitle;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Overwritten in onViewCreated by the mediaId argument.
     */
    private String mediaId = "";
    /**
     * Replaced by the playerId argument when that argument is non-empty.
     */
    private String playerId = "YOUR_IXRILIO_PLAYER_ID";
    /**
     * Tracks the view's mute state. Both toggleMuteUnmute and the view's own mute events update
     * it.
     */
    private boolean isMuted = false;

    public PlayerFragment() {
        // Passing the layout lets Fragment inflate it, so no onCreateView override is needed.
        super(R.layout.player_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMediaBrowser();
    }

    private void initMediaBrowser() {
        // The last argument is null, so no root hints are sent to the service.
        mMediaBrowserCompat = new MediaBrowserCompat(
                getActivity(),
                new ComponentName(getActivity(), IxrilioMediaService.class),
                mMediaBrowserCompatConnectionCallback,
                null
        );
        // The controller only exists if an earlier connection attached one to the activity; on a
        // first launch it is null and onConnected registers the callback instead. onConnected
        // moves the callback from that earlier controller to its own.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController( getActivity() );
        if ( mediaController != null ) {
            mediaController.registerCallback( mMediaControllerCompatCallback );
        }
        // connect is asynchronous, and onConnected runs later.
        mMediaBrowserCompat.connect();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireArguments throws when the fragment was created without arguments.
        mediaId = requireArguments().getString("mediaId");
        // The playerId argument must be present, even if empty, because isEmpty is called on it
        // directly.
        if (!requireArguments().getString("playerId").isEmpty()) {
            playerId = requireArguments().getString("playerId");
        }
        // The bottomSheet view must have a BottomSheetBehavior in its layout params, otherwise
        // from throws.
        mBottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheet));
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    removeFromParent();
                }
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                // An offset of -1 is the hidden position, so this catches the same end state as
                // STATE_HIDDEN.
                if (slideOffset == -1.0F) {
                    removeFromParent();
                }
            }
        });
        // The sheet opens fully expanded as soon as the view exists.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mMediaTitle = view.findViewById(R.id.mediaTitle);
        mMediaTitle.setText("Nyhetsshowen - Direkt varje vardagsmorgon");
        mPlayPause = view.findViewById(R.id.button_togglePlay);
        mPlayPause.setEnabled(true);
        mPlayPause.setOnClickListener(mButtonListener);
        mMuteUnmute = view.findViewById(R.id.button_toggleSound);
        mMuteUnmute.setEnabled(true);
        mMuteUnmute.setOnClickListener(mButtonListener);
        mFullscreen = view.findViewById(R.id.button_fullscreen);
        mFullscreen.setEnabled(true);
        mFullscreen.setOnClickListener(mButtonListener);
        ImageButton closeButton = view.findViewById(R.id.button_exitPlayer);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        LinearLayout closeLayer = view.findViewById(R.id.layer_exitPlayer);
        closeLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        mPlayerView = view.findViewById(R.id.player_view);
        mPlayerView.addEventListener(new PlayerEventlistener());
        // Enables the view's own mute control and the analytics plugin.
        PlayerControlConfig config =  new PlayerControlConfig.Builder()
                .setMuteControl(true)
                .enablePlugins(new String[]{"analytics"}).build();
        mPlayerView.setControlConfig(config);
        mPlayerView.prepare(new IxrilioMedia(
                mediaId, playerId, null
        ), true);
    }

    /**
     * Hiding or fully sliding away the sheet removes the fragment, so its lifecycle runs onDestroy
     * once to stop playback and release the player.
     */
    private void removeFromParent() {
        // Skips fragments that are not attached or are already being removed.
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (isAdded() && !isRemoving()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();
                    MediaControllerCompat earlier = MediaControllerCompat.getMediaController(getActivity());
                    if (earlier != null) earlier.unregisterCallback(mMediaControllerCompatCallback);
                    // The session token is only available after the connection succeeds, which is
                    // why the controller is built here.
                    mMediaControllerCompat = new MediaControllerCompat(
                            getActivity(),
                            mMediaBrowserCompat.getSessionToken()
                    );
                    mMediaControllerCompat.registerCallback( mMediaControllerCompatCallback );
                    // Attaching the controller to the activity is what lets the button listener,
                    // the view event listener and onDestroy find it through getMediaController.
                    MediaControllerCompat
                            .setMediaController( getActivity(), mMediaControllerCompat );
                    MainApplication.log(TAG, "onConnected");
                }
            };

    private MediaControllerCompat.Callback mMediaControllerCompatCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    // Delegates to the outer method, which ignores calls once the fragment is
                    // detached.
                    PlayerFragment.this.onPlaybackStateChanged(state);
                    MainApplication.log(TAG, "state changed to " + state);
                }
            };

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before onConnected no controller is attached to the activity, and the play toggle
            // does nothing.
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            PlaybackStateCompat playbackState = controller == null ? null : controller.getPlaybackState();
            // A missing state counts as STATE_NONE, so the first tap sends play.
            int pbState = playbackState == null ?
                    PlaybackStateCompat.STATE_NONE : playbackState.getState();
            switch (v.getId()) {
                // Fullscreen and mute act on the view directly and need no controller.
                case R.id.button_fullscreen:
                    mPlayerView.hideControls(false);
                    mPlayerView.setFullscreen(true);
                    break;
                case R.id.button_toggleSound:
                    toggleMuteUnmute();
                    break;
                case R.id.button_togglePlay:
                    if (controller == null) break;
                    // Paused, stopped or none sends play. Playing, buffering or connecting sends
                    // pause. Any other state, such as error, sends nothing.
                    if (pbState == PlaybackStateCompat.STATE_PAUSED || pbState == PlaybackStateCompat.STATE_STOPPED || pbState == PlaybackStateCompat.STATE_NONE) {
                        controller.getTransportControls().play();
                    } else if (pbState == PlaybackStateCompat.STATE_PLAYING || pbState == PlaybackStateCompat.STATE_BUFFERING || pbState == PlaybackStateCompat.STATE_CONNECTING) {
                        controller.getTransportControls().pause();
                    }
                    break;
            }
        }
    };

    /**
     * Playing, buffering and connecting make the view play; any other state, such as paused,
     * stopped, none or error, pauses it.
     */
    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        // A detached fragment has no activity to load drawables from.
        if (getActivity() == null) {
            return;
        }
        if (state == null) {
            return;
        }
        boolean enablePlay = false;
        if (state.getState() != PlaybackStateCompat.STATE_PLAYING && state.getState() != PlaybackStateCompat.STATE_BUFFERING && state.getState() != PlaybackStateCompat.STATE_CONNECTING) {
            enablePlay = true;
        }
        if (enablePlay) {
            mPlayerView.pause();
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
        } else {
            mPlayerView.play();
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
        }
    }
    /**
     * One object handles all four event types and is registered once through addEventListener.
     */
    private class PlayerEventlistener implements OnPlayListener, OnPauseListener, OnMuteListener, OnFullscreenListener {
        @Override
        public void onPlay(PlayEvent playEvent) {
            // Controls are hidden while playing inline. In fullscreen they stay visible.
            if (!mPlayerView.isFullscreen()) {
                mPlayerView.hideControls(true);
            }
            // getMediaController returns null before the connection is made or after it has been
            // torn down; the session is then not told.
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            if (controller != null) controller.getTransportControls().play();
        }

        @Override
        public void onPause(PauseEvent pauseEvent) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            if (controller != null) controller.getTransportControls().pause();
        }

        @Override
        public void onMute(MuteEvent muteEvent) {
            // Keeps isMuted in step when the mute change comes from the view's own control, so the
            // next toggle flips from the actual state.
            isMuted = muteEvent.isMuted();
        }

        @Override
        public void onFullscreen(FullscreenEvent fullscreenEvent) {

            if (!fullscreenEvent.isFullscreen()) {
                // Leaving fullscreen hides the controls again, matching inline playback.
                mPlayerView.hideControls(true);
            }
        }
    }

    /**
     * The button shows ic_sound_on while muted and ic_sound_off while sound is on, so the icon
     * names the action a tap would take.
     */
    private void toggleMuteUnmute() {
        isMuted =! isMuted;
        mPlayerView.mute(isMuted);
        mMuteUnmute.setImageDrawable(ContextCompat.getDrawable(getActivity(), isMuted ? R.drawable.ic_sound_on : R.drawable.ic_sound_off));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle call so the view can start its own work.
        mPlayerView.onStart();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped and the callback detached before the browser disconnects, so later
        // state changes no longer reach this fragment's view. The view is released last, before
        // super.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
            mediaController.unregisterCallback(mMediaControllerCompatCallback);
        }
        mMediaBrowserCompat.disconnect();
        mPlayerView.onDestroy();
        super.onDestroy();
    }
}
