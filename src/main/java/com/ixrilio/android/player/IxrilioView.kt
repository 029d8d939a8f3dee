/*
 * IxrilioView is a FrameLayout that shows an ExoPlayer PlayerView and implements the Ixrilio
 * player API on top of it. Commands go to whichever MediaPlayer is current, the built-in native
 * player or a Chromecast player, and their callbacks become events sent through one
 * EventDispatcher. A single tracked state drives the play, pause, buffer, idle and complete
 * events. Media arrives either as an IxrilioMedia, whose config is fetched and turned into an
 * ExternalMedia, or directly as an ExternalMedia, which is played only after the access token
 * passes validation. Built-in controls, fullscreen and activity lifecycle handling depend on the
 * view being attached inside an Activity.
 */
package com.ixrilio.android.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner

import com.ixrilio.android.common.player.ChromecastMediaPlayer
import com.ixrilio.android.common.player.MediaPlayer
import com.ixrilio.android.common.player.NativeMediaPlayer
import com.ixrilio.android.common.utils.FlowLog
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.control.PlayerControlRouter
import com.ixrilio.android.player.control.PlayerControlView
import com.ixrilio.android.player.event.AdBreakCompleteEvent
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.AdClickEvent
import com.ixrilio.android.player.event.AdCompleteEvent
import com.ixrilio.android.player.event.AdErrorEvent
import com.ixrilio.android.player.event.AdPauseEvent
import com.ixrilio.android.player.event.AdResumeEvent
import com.ixrilio.android.player.event.AdSkipEvent
import com.ixrilio.android.player.event.AdStartEvent
import com.ixrilio.android.player.event.AudioTrackSelectEvent
import com.ixrilio.android.player.event.AudioTracksEvent
import com.ixrilio.android.player.event.BufferEvent
import com.ixrilio.android.player.event.ChromecastSessionAvailableEvent
import com.ixrilio.android.player.event.ChromecastSessionUnavailableEvent
import com.ixrilio.android.player.event.CompleteEvent
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.FullscreenEvent
import com.ixrilio.android.player.event.IdleEvent
import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.OvpMetadataEvent
import com.ixrilio.android.player.event.PauseEvent
import com.ixrilio.android.player.event.PlayEvent
import com.ixrilio.android.player.event.SpeedEvent
import com.ixrilio.android.player.event.SubtitleTrackSelectEvent
import com.ixrilio.android.player.event.SubtitleTracksEvent
import com.ixrilio.android.player.event.VideoTrackSelectEvent
import com.ixrilio.android.player.event.VideoTracksEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.event.dispatcher.EventDispatcher
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.exception.IxrilioConfigException as ConfigException
import com.ixrilio.android.player.fullscreen.DefaultFullscreenManager
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.lifecycle.IxrilioLifecycleObserver
import com.ixrilio.android.player.lifecycle.LifecycleListener
import com.ixrilio.android.player.exo.ExoMediaPlayer
import com.ixrilio.android.player.http.AccessTokenApi
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.IxrilioMedia
import com.ixrilio.android.player.media.MediaMetadata
import com.ixrilio.android.player.media.Subtitle
import com.ixrilio.android.player.media.ad.AdBreak
import com.ixrilio.android.player.media.ima.ImaSettings
import com.ixrilio.android.player.rollbar.RollbarProvider
import com.ixrilio.android.player.state.PlayerStateMapper
import com.ixrilio.android.player.token.AccessTokenValidator
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ui.PlayerView

import io.reactivex.disposables.Disposable

import java.util.ArrayList

/**
 * The view registers itself as the listener for native player, ad, audio, control-error,
 * Chromecast session and lifecycle callbacks, so every one of those callbacks arrives here and is
 * turned into a dispatcher event or a state change.
 */
class IxrilioView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    LifecycleListener, Ixrilio, MediaPlayer.EventListener, MediaPlayer.AdEventListener,
    NativeMediaPlayer.AudioEventListener, PlayerControlView.ErrorListener,
    ChromecastMediaPlayer.ChromecastSessionStateEventListener {

    /**
     * The PlayerView's own controller is turned off because the controls come from the separate
     * PlayerControlView added on top of it.
     */
    private val playerView = PlayerView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        useController = false
        setBackgroundColor(Color.BLACK)
    }

    /**
     * The native player renders into playerView and is never replaced, so it also receives
     * settings such as IMA and scaling mode while casting.
     */
    private val nativePlayer = ExoMediaPlayer(context, playerView)
    /**
     * This is the target of play, pause, seek, speed, track and stop calls. It holds nativePlayer
     * or chromecastPlayer and is changed only in setCurrentPlayer.
     */
    private var currentPlayer: MediaPlayer = nativePlayer
    /**
     * This stays null until setChromecastMediaPlayer is called, and it is the only way casting can
     * begin.
     */
    private var chromecastPlayer: ChromecastMediaPlayer? = null

    private val accessTokenValidator = AccessTokenValidator()
    private val controlView = PlayerControlView(context, this)
    private val playerControlRouter = PlayerControlRouter()
    private val eventHandler = EventDispatcher()
    /**
     * This holds the pending config fetch. It is disposed before a new fetch and on release, so an
     * earlier response cannot prepare stale media.
     */
    private var configDisposable: Disposable? = null
    /**
     * This is set only in onAttachedToWindow, and only when the parent's context is an Activity.
     * While it is null, setFullscreen does nothing.
     */
    private var currentActivity: Activity? = null
    private var controlConfig: PlayerControlConfig? = null
    private var fullscreenManager: FullscreenManager? = null
    /**
     * This stays null until the first local onPause. onResume restarts playback only when it is
     * true.
     */
    private var isPlayingBeforeOnPause: Boolean? = null
    /**
     * This is the last media given to prepare. reload and setCurrentPlayer reuse it, and the
     * Chromecast switch replays it.
     */
    private var media: ExternalMedia? = null
    internal var onKeyListener: OnKeyListener? = null

    private var isFullscreen = false
    private var isFullscreenControlOrientation = true
    private var useControls = true
    private var autoStart = false
    /**
     * This changes only through updateState, which fires the matching event, so the reported state
     * and the events stay in step.
     */
    private var currentState = Ixrilio.State.IDLE

    init {
        // Listeners are registered here, before any prepare, so no native player callback can be
        // missed. The lifecycle observer is only attached to an activity later, in
        // onAttachedToWindow.
        addView(playerView)
        IxrilioLifecycleObserver.registerListener(this)
        nativePlayer.addEventListener(this)
        nativePlayer.addAudioEventListener(this)
        nativePlayer.addAdEventListener(this)
    }

    private fun addControls() {
        // Control loading starts here at most once; only setControlConfig loads it again. Re-adding
        // the view below does not reload its content.
        if (!controlView.isLoading && !controlView.isLoaded) {
            loadControls()
        }
        // Re-add the control if it's in a state where it should be re-added
        if (controlView.parent == null) {
            addView(controlView)
            playerControlRouter.attach(this, controlView)
        }
    }

    /**
     * The access token is read from the context on each load. The current controlConfig may still
     * be null here, and the native player's volume gives the controls their initial value.
     */
    private fun loadControls() {
        controlView.loadControl(
            AccessTokenValidator.readAccessToken(context),
            controlConfig,
            nativePlayer.getVolume()
        )
    }

    /**
     * Every branch except the ad branch moves the state to IDLE first, so an IdleEvent fires
     * before the ErrorEvent. Ad errors leave the state unchanged and report only an AdErrorEvent.
     */
    private fun handleError(exception: Exception) {
        when (exception) {
            is AdError -> {
                eventHandler.onAdError(AdErrorEvent(exception, context.getString(R.string.ixrilio_error_ad)))
                RollbarProvider.getRollbar(context).error(exception, "Ad error.")
            }
            is ExoPlaybackException -> {
                updateState(Ixrilio.State.IDLE)
                eventHandler.onError(ErrorEvent(exception, context.getString(R.string.ixrilio_error_playback)))
                RollbarProvider.getRollbar(context).error(exception, "ExoPlayback error.")
            }
            is InvalidAccessTokenException -> {
                updateState(Ixrilio.State.IDLE)
                eventHandler.onError(ErrorEvent(exception, context.getString(R.string.ixrilio_error_access_token)))
                RollbarProvider.getRollbar(context).error(exception, "Invalid access token error.")
            }
            is ConfigException -> {
                updateState(Ixrilio.State.IDLE)
                eventHandler.onError(ErrorEvent(exception, context.getString(R.string.ixrilio_error_config)))
                RollbarProvider.getRollbar(context).error(exception, "Ixrilio config error.")
            }
            is BuiltInControlException -> {
                updateState(Ixrilio.State.IDLE)
                eventHandler.onError(ErrorEvent(exception, context.getString(R.string.ixrilio_error_controls)))
                RollbarProvider.getRollbar(context).error(exception, "Failed to load built-in controls.")

                // Failed controls are hidden and playback is stopped. reload shows them and loads
                // them again.
                controlView.visibility = GONE
                stop()
            }
            else -> {
                updateState(Ixrilio.State.IDLE)
                eventHandler.onError(ErrorEvent(exception, context.getString(R.string.ixrilio_error_unspecified)))
                RollbarProvider.getRollbar(context)
                    .error(exception, "Unknown error: this shouldn't have happened! Find its root and handle it individually.")
            }
        }
    }

    private fun isPlayingLocally() = (currentPlayer == nativePlayer)

    /**
     * The Chromecast player only loses this view as a listener. It is not released here.
     */
    private fun releasePlayer() {
        nativePlayer.removeListener(this)
        nativePlayer.removeAdEventListener(this)
        nativePlayer.removeAudioEventListener(this)
        configDisposable?.dispose()
        accessTokenValidator.close()
        nativePlayer.release()
        chromecastPlayer?.removeChromecastSessionEventListener(this)
    }

    private fun removeControls() {
        // Remove the control if it's in a state where it should be removed
        if (controlView.parent != null) {
            removeView(controlView)
            playerControlRouter.detach()
        }
    }

    /**
     * Example: while playing locally at 30000 ms, a session appears. The native player is stopped,
     * and the Chromecast player is prepared at 30000 and plays. Switching back prepares the native
     * player, seeks it to the Chromecast position and leaves it paused.
     */
    private fun setCurrentPlayer(player: MediaPlayer) {
        FlowLog.d("IxrilioView", "Set current player")

        // Returning here keeps a repeated session callback from firing the session events twice.
        if (currentPlayer == player) return

        FlowLog.d("IxrilioView", "Player has changed")

        if (player == chromecastPlayer) {
            FlowLog.d("IxrilioView", "Should play on Chromecast")

            // Clear the ad container while casting
            playerView.adViewGroup.removeAllViews()
            controlView.visibility = VISIBLE

            eventHandler.onChromecastSessionAvailable(ChromecastSessionAvailableEvent())
        } else {
            FlowLog.d("IxrilioView", "Should play locally")

            eventHandler.onChromecastSessionUnavailable(ChromecastSessionUnavailableEvent())
        }

        // The position is captured from the outgoing player before it is stopped, so the incoming
        // player can continue from the same point.
        val position = currentPlayer.getCurrentPosition()
        currentPlayer.stop()
        currentPlayer = player

        // Without media only the swap takes effect, and the next prepare goes to the new player.
        if (media == null) return

        FlowLog.d("IxrilioView", "Has media")

        if (currentPlayer == chromecastPlayer) {
            FlowLog.d("IxrilioView", "Prepare chromecast player $position")
            chromecastPlayer!!.prepare(media!!, position)
            chromecastPlayer!!.play()
        } else {
            FlowLog.d("IxrilioView", "Prepare native player $position")
            nativePlayer.prepare(media!!, playerView)
            nativePlayer.seek(position)
            nativePlayer.pause()
        }
    }

    /**
     * Example: PLAYING to PAUSED fires PauseEvent(PLAYING). Repeating the current state fires
     * nothing. Mapped states not listed below change the state without firing an event.
     */
    private fun updateState(newState: Ixrilio.State) {
        val oldState = currentState
        if (newState != oldState) {
            currentState = newState

            // Fire events here based on the state
            when (currentState) {
                Ixrilio.State.BUFFERING -> eventHandler.onBuffer(BufferEvent(oldState))
                Ixrilio.State.IDLE -> eventHandler.onIdle(IdleEvent(oldState))
                Ixrilio.State.PLAYING -> eventHandler.onPlay(PlayEvent(oldState))
                Ixrilio.State.PAUSED -> eventHandler.onPause(PauseEvent(oldState))
                Ixrilio.State.COMPLETED -> eventHandler.onComplete(CompleteEvent(oldState))
                else -> {}
            }

            // Keep screen on when playing
            keepScreenOn = currentState == Ixrilio.State.PLAYING
        }
    }

    override fun addEventListener(listener: EventListener) {
        eventHandler.addListener(listener)
    }

    /**
     * While casting, position and duration come from the Chromecast player.
     */
    override fun getCurrentPosition(): Long = currentPlayer.getCurrentPosition()

    override fun getDuration(): Long = currentPlayer.getDuration()

    override fun getPlaybackState(): Ixrilio.State = currentState

    override fun getUseControls(): Boolean = useControls

    override fun hideControls(shouldHide: Boolean) {
        controlView.visibility = if (shouldHide) GONE else VISIBLE
    }

    override fun isFullscreen(): Boolean = isFullscreen

    /**
     * While casting, mute is ignored and no MuteEvent fires.
     */
    override fun mute(state: Boolean) {
        if (isPlayingLocally()) {
            nativePlayer.mute(state)
            eventHandler.onMute(MuteEvent(state))
        }
    }

    /**
     * The controls are hidden while an ad break or an ad plays. They are shown after the break and
     * while an ad is paused.
     */
    override fun onAdBreakComplete() {
        eventHandler.onAdBreakComplete(AdBreakCompleteEvent())
        controlView.visibility = VISIBLE
    }

    override fun onAdBreakStart() {
        eventHandler.onAdBreakStart(AdBreakStartEvent())
        controlView.visibility = GONE
    }

    override fun onAdClick() {
        eventHandler.onAdClick(AdClickEvent())
    }

    override fun onAdComplete() {
        eventHandler.onAdComplete(AdCompleteEvent())
    }

    override fun onAdError(error: AdError) {
        handleError(error)
    }

    override fun onAdPause() {
        eventHandler.onAdPause(AdPauseEvent())
        controlView.visibility = VISIBLE
    }

    override fun onAdResume() {
        eventHandler.onAdResume(AdResumeEvent())
        controlView.visibility = GONE
    }

    override fun onAdSkip() {
        eventHandler.onAdSkip(AdSkipEvent())
    }

    override fun onAdStart() {
        eventHandler.onAdStart(AdStartEvent())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The parent is cast to View, so attaching under a parent that is not a View would throw
        // here.
        if ((parent as View).context is Activity) {
            currentActivity = (parent as View).context as Activity
        }

        if (useControls) {
            addControls()
        }

        if (currentActivity == null) return
        (currentActivity as? LifecycleOwner)?.lifecycle?.addObserver(IxrilioLifecycleObserver)
        // A manager set through setFullscreenManager is kept. When the same activity is
        // re-attached, the existing manager is kept and the fullscreen state is not reapplied.
        if (fullscreenManager != null && (fullscreenManager !is DefaultFullscreenManager || (fullscreenManager as DefaultFullscreenManager).activity == currentActivity)) {
            return
        }

        // A new default manager is bound to the new activity, and the stored fullscreen flag is
        // reapplied to that activity.
        fullscreenManager = DefaultFullscreenManager(this, currentActivity!!)

        if (isFullscreen) {
            fullscreenManager!!.enterFullscreen()
        } else {
            fullscreenManager!!.exitFullscreen()
        }
    }

    override fun onAudioTrackSelect(track: AudioTrack) {
        eventHandler.onAudioTrackSelect(AudioTrackSelectEvent(track))
    }

    override fun onAudioTracks(tracks: ArrayList<AudioTrack>) {
        eventHandler.onAudioTracks(AudioTracksEvent(tracks))
    }

    /**
     * When no Chromecast player is set, an available session leaves playback on the native player.
     */
    override fun onChromecastSessionStateChange(available: Boolean) {
        if (available) {
            FlowLog.d("IxrilioView", "Chromecast session available")
            chromecastPlayer?.let {
                setCurrentPlayer(it)
            }
        } else {
            FlowLog.d("IxrilioView", "Chromecast session unavailable")
            setCurrentPlayer(nativePlayer)
        }
    }

    override fun onDestroy() {
        FlowLog.d("IxrilioView", "OnDestroy")
        releasePlayer()
    }

    /**
     * Only local playback is paused. Casting continues while the activity is paused. The router is
     * detached so the controls stop receiving player updates until onResume.
     */
    override fun onPause() {
        FlowLog.d("IxrilioView", "OnPause")
        if (isPlayingLocally()) {
            isPlayingBeforeOnPause = getPlaybackState() == Ixrilio.State.PLAYING
            pause()
            if (useControls) {
                playerControlRouter.detach()
            }
        }
    }

    override fun onPlaybackError(error: ExoPlaybackException) {
        handleError(error)
    }

    override fun onPlayerControlError(error: BuiltInControlException) {
        handleError(error)
    }

    /**
     * Example: the view was playing at onPause, so the flag is true and playback resumes. If it
     * was paused, it stays paused.
     */
    override fun onResume() {
        FlowLog.d("IxrilioView", "OnResume")
        if (isPlayingLocally()) {
            if (useControls) {
                playerControlRouter.attach(this, controlView)
            }
            if (isPlayingBeforeOnPause == true) {
                play()
            }
        }
    }

    override fun onStart() {
        FlowLog.d("IxrilioView", "OnStart")
    }

    /**
     * The integer state from the native player is mapped by PlayerStateMapper before updateState
     * compares it.
     */
    override fun onStateChange(state: Int) {
        updateState(PlayerStateMapper.mapState(state))
    }

    override fun onStop() {
        FlowLog.d("IxrilioView", "OnStop")
    }

    override fun onSubtitleTrackSelect(track: SubtitleTrack) {
        eventHandler.onSubtitleTrackSelect(SubtitleTrackSelectEvent(track))
    }

    override fun onSubtitleTracks(tracks: ArrayList<SubtitleTrack>) {
        eventHandler.onSubtitleTracks(SubtitleTracksEvent(tracks))
    }

    override fun onVideoTrackSelect(track: VideoTrack) {
        eventHandler.onVideoTrackSelect(VideoTrackSelectEvent(track))
    }

    override fun onVideoTracks(tracks: ArrayList<VideoTrack>) {
        eventHandler.onVideoTracks(VideoTracksEvent(tracks))
    }

    /**
     * Both events fire on each change. Example: 0f fires MuteEvent(true) and then VolumeEvent(0f),
     * while 0.5f fires MuteEvent(false) and then VolumeEvent(0.5f).
     */
    override fun onVolumeChange(volume: Float) {
        eventHandler.onMute(MuteEvent(volume == 0f))
        eventHandler.onVolume(VolumeEvent(volume))
    }

    override fun pause() {
        currentPlayer.pause()
    }

    override fun play() {
        currentPlayer.play()
    }

    /**
     * media and autoStart are stored before validation, so reload can retry even after an invalid
     * token. The player is prepared only in onValid.
     */
    override fun prepare(media: ExternalMedia, autoStart: Boolean) {
        this.media = media
        this.autoStart = autoStart

        accessTokenValidator.validate(context, object : AccessTokenValidator.ValidationListener {
            override fun onValid() {
                if (isPlayingLocally()) {
                    nativePlayer.prepare(media, playerView)
                } else {
                    // The Chromecast player starts a new media at position 0. A non-local current
                    // player can only be chromecastPlayer, so it is set here.
                    chromecastPlayer!!.prepare(media, 0)
                }
                if (autoStart) {
                    currentPlayer.play()
                } else {
                    // Pausing when autoStart is false leaves the prepared media waiting on its
                    // first frame rather than starting.
                    currentPlayer.pause()
                }
            }

            override fun onInvalid(error: InvalidAccessTokenException) {
                handleError(error)
            }
        })
    }

    override fun prepare(media: IxrilioMedia, autoStart: Boolean) {
        // BUFFERING is set first, so a BufferEvent fires before the network fetch completes.
        updateState(Ixrilio.State.BUFFERING)
        configDisposable?.dispose()
        configDisposable = AccessTokenApi.fetchConfig(media.mediaId, media.playerId)
            .subscribe(
                { config ->
                    val mediaUrl = config.mediaUrl
                    val mediaSubtitles = config.subtitleTracks

                    val subtitleList = ArrayList<Subtitle>()
                    // Each config track becomes a Subtitle with the track's label and source. When
                    // there are none, null is passed instead of an empty list.
                    mediaSubtitles?.tracks?.forEach { track ->
                        subtitleList.add(Subtitle(track.label, track.src))
                    }

                    if (mediaUrl == null) {
                        handleError(ConfigException("The Ixrilio config does not contain a mediaUrl."))
                    } else {
                        // Prefix the mediaUrl with "https:" unless it already starts with "https"
                        var correctedMediaUrl = mediaUrl
                        val secure = mediaUrl.substring(0, 5)
                        if (secure != "https") {
                            correctedMediaUrl = "https:$mediaUrl"
                        }

                        // If there's an ima ad object, retrieve the adBreak array. Otherwise, instantiate an empty one;
                        val adBreaks: ArrayList<AdBreak> = config.ima?.adBreaks ?: ArrayList()

                        // Put together a MediaMetadata object with config data
                        val metadata = MediaMetadata(config.metadata?.title, config.metadata?.subtitle, config.posterImage)

                        val externalMedia =
                            ExternalMedia(
                                correctedMediaUrl,
                                adBreaks,
                                config.drmConfig,
                                metadata,
                                if (subtitleList.isEmpty()) null else subtitleList,
                                media.maxVideoBitrate
                            )

                        // This calls the ExternalMedia overload, which stores the built media, so
                        // a later reload skips the config fetch and only validates the token
                        // again.
                        prepare(externalMedia, autoStart)

                        // Fire the OVP metadata event if the config has metadata
                        config.metadata?.let { metadata ->
                            eventHandler.onOvpMetadata(OvpMetadataEvent(metadata))
                        }
                    }
                },
                {
                    // Any fetch failure is reported as the same ConfigException, and the original
                    // throwable is not passed on.
                    handleError(ConfigException("Failed to fetch Ixrilio config."))
                }
            )
    }

    override fun reload() {
        // Without prepared media this does nothing. The controls are re-added and shown again in
        // case an earlier error removed or hid them.
        media?.let {
            if (useControls) {
                controlView.visibility = VISIBLE
                addControls()
            }
            prepare(it, autoStart)
        }
    }

    override fun removeEventListener(listener: EventListener) {
        eventHandler.removeListener(listener)
    }

    override fun seek(position: Long) {
        currentPlayer.seek(position)
    }

    override fun setAudioTrack(id: Int) {
        currentPlayer.setAudioTrack(id)
    }

    /**
     * Setting the player while a session is already up switches playback immediately. Otherwise
     * the switch waits for onChromecastSessionStateChange.
     */
    override fun setChromecastMediaPlayer(chromecastMediaPlayer: ChromecastMediaPlayer) {
        FlowLog.d("IxrilioView", "Set Chromecast player")

        this.chromecastPlayer = chromecastMediaPlayer
        this.chromecastPlayer?.addChromecastSessionEventListener(this)

        // If Chromecast session available already, let's prepare for it
        if (chromecastMediaPlayer.isChromecastSessionAvailable) {
            FlowLog.d("IxrilioView", "Chromecast session is already available")
            chromecastPlayer?.let {
                setCurrentPlayer(it)
            }
        }
    }

    override fun setControlConfig(config: PlayerControlConfig) {
        this.controlConfig = config
        // Controls already added were loaded with the earlier config, so they load again.
        if (controlView.parent != null) {
            loadControls()
        }
    }

    /**
     * Example: entering fullscreen with orientation control on requests SENSOR_LANDSCAPE, and
     * leaving requests PORTRAIT. With control off, null leaves the orientation untouched.
     */
    override fun setFullscreen(isFullscreen: Boolean) {
        if (this.isFullscreen != isFullscreen) {
            setFullscreen(isFullscreen, if (isFullscreenControlOrientation) {
                if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                null
            })
        }
    }

    override fun setFullscreen(isFullscreen: Boolean, screenOrientation: Int?) {
        // When nothing changes or no activity is known, the method returns without firing a
        // FullscreenEvent.
        if (this.isFullscreen == isFullscreen || currentActivity == null) return

        this.isFullscreen = isFullscreen

        screenOrientation?.let {
            currentActivity?.requestedOrientation = it
        }

        if (isFullscreen) {
            fullscreenManager?.enterFullscreen()
        } else {
            fullscreenManager?.exitFullscreen()
        }

        // The event reports the flag after the manager has entered or exited fullscreen.
        eventHandler.onFullscreen(FullscreenEvent(this.isFullscreen))
    }

    override fun setFullscreenControlOrientation(controlOrientation: Boolean) {
        this.isFullscreenControlOrientation = controlOrientation
    }

    /**
     * The given manager is not applied to the current fullscreen state until the next
     * setFullscreen change.
     */
    override fun setFullscreenManager(manager: FullscreenManager) {
        this.fullscreenManager = manager
    }

    /**
     * IMA settings and video scaling always go to the native player, even while casting.
     */
    override fun setImaSettings(imaSettings: ImaSettings) {
        nativePlayer.setImaSettings(imaSettings)
    }

    override fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
        // The listener is also kept in onKeyListener, which other code in the package can read.
        super.setOnKeyListener(onKeyListener)
    }

    /**
     * The resize mode applies only to the local PlayerView, not to the Chromecast player.
     */
    override fun setResizeMode(resizeMode: Int) {
        playerView.resizeMode = resizeMode
    }

    override fun setSpeed(speed: Float) {
        currentPlayer.setSpeed(speed)
        // A SpeedEvent fires whichever player is current, after the speed is passed to it.
        eventHandler.onSpeed(SpeedEvent(speed))
    }

    override fun setSubtitleTrack(id: String) {
        currentPlayer.setSubtitleTrack(id)
    }

    /**
     * The flag is also read on attach, resume, pause and reload, so it governs later control
     * handling as well as this call.
     */
    override fun setUseControls(useControls: Boolean) {
        this.useControls = useControls
        if (useControls) {
            addControls()
        } else {
            removeControls()
        }
    }

    override fun setVideoScalingMode(mode: Int) {
        nativePlayer.setVideoScalingMode(mode)
    }

    override fun setVideoTrack(id: Int) {
        currentPlayer.setVideoTrack(id)
    }

    /**
     * While casting, the volume is ignored and no VolumeEvent fires.
     */
    override fun setVolume(volume: Float) {
        if (isPlayingLocally()) {
            nativePlayer.setVolume(volume)
            eventHandler.onVolume(VolumeEvent(volume))
        }
    }

    override fun stop() {
        // Stop goes only to the current player. Any state change it causes arrives through
        // onStateChange.
        currentPlayer.stop()
    }
}
