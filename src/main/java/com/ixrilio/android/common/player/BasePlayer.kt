/*
 * Wraps an ExoPlayer instance of type T and turns its callbacks and IMA ad events into MediaPlayer
 * listener calls, while exposing track choice through a DefaultTrackSelector. Subclasses must
 * assign `player` before any method that reads it runs, and isPlayerInitialized lets them check
 * that. onTracksChanged rebuilds the video, audio and subtitle lists, which setAudioTrack,
 * setSubtitleTrack and setVideoTrack then search; each selection edits the selector's parameters
 * and notifies event listeners. During an ad break, the reported position and duration stay frozen
 * until content resumes. Times cross the MediaPlayer interface in whole seconds, while the player
 * works in milliseconds.
 */
package com.ixrilio.android.common.player

import android.content.Context
import app.player.tracks.selection.TrackListExtractor
import com.ixrilio.android.common.utils.ExoPlayerUtils
import com.ixrilio.android.common.utils.FlowLog
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.BaseTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
open class BasePlayer<T : Player>(context: Context) : MediaPlayer,
    Player.EventListener,
    AdEvent.AdEventListener,
    AdErrorEvent.AdErrorListener {
    /**
     * Nothing in this class assigns it, so reading it before a subclass does throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var player: T
    protected val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context)
    /**
     * Only read in onTracksChanged, where it is handed to the extractor when video tracks are
     * built.
     */
    protected var maxVideoBitrate = Int.MAX_VALUE

    /**
     * A CopyOnWriteArraySet drops duplicate registrations and iterates over a snapshot, so a
     * listener can add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private val eventListeners: CopyOnWriteArraySet<MediaPlayer.EventListener> = CopyOnWriteArraySet()
    private val adEventListeners: CopyOnWriteArraySet<MediaPlayer.AdEventListener> =
        CopyOnWriteArraySet()
    private val trackInfoProvider = TrackListExtractor(context)

    private var lastPlaybackParameters: PlaybackParameters = PlaybackParameters.DEFAULT

    /**
     * These hold the lists last sent to listeners. onTracksChanged compares against them so
     * listeners hear only real changes, and the set*Track methods look up ids and levels in them.
     */
    private var videoTracks: ArrayList<VideoTrack> = ArrayList()
    private var audioTracks: ArrayList<AudioTrack> = ArrayList()
    private var subtitleTracks: ArrayList<SubtitleTrack> = ArrayList()

    /**
     * This is true between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED. While it is true,
     * getCurrentPosition and getDuration return the two snapshots below instead of the player's
     * live values.
     */
    private var isPlayingAds = false
    private var positionBeforeAdsStarted: Long = 0
    private var durationBeforeAdsStarted: Long = 0

    /**
     * Applies a one-format override for the track's renderer, then commits the builder.
     */
    private fun setTrack(
        track: BaseTrack,
        selector: DefaultTrackSelector.ParametersBuilder
    ) {
        val info = trackSelector.currentMappedTrackInfo
        // If no track info is mapped yet, or the renderer index is out of range, the override is
        // skipped. The builder is still committed, so earlier edits on it, such as re-enabling a
        // renderer, still take effect.
        if (info != null && info.rendererCount > track.rendererIndex) {
            val groups = info.getTrackGroups(track.rendererIndex)
            selector.setSelectionOverride(
                track.rendererIndex,
                groups,
                DefaultTrackSelector.SelectionOverride(track.trackGroupIndex, track.formatIndex)
            )
        }
        trackSelector.setParameters(selector)
    }

    override fun addAdEventListener(listener: MediaPlayer.AdEventListener) {
        adEventListeners.add(listener)
    }

    override fun addEventListener(listener: MediaPlayer.EventListener) {
        eventListeners.add(listener)
    }

    override fun getCurrentPosition(): Long {
        return if (isPlayingAds) {
            positionBeforeAdsStarted
        } else {
            // The conversion truncates, so 12,999 ms is reported as 12 s.
            TimeUnit.MILLISECONDS.toSeconds(player.currentPosition)
        }
    }

    /**
     * Truncated to seconds like the position. An unknown duration, before the media's length is
     * known or during a live stream, stays C.TIME_UNSET.
     */
    override fun getDuration(): Long {
        return if (isPlayingAds) {
            durationBeforeAdsStarted
        } else {
            player.duration.let { if (it == C.TIME_UNSET) it else TimeUnit.MILLISECONDS.toSeconds(it) }
        }
    }

    override fun getPlaybackState(): Int {
        // Uses the same conversion as onPlayerStateChanged, so a polled state and a pushed state
        // agree.
        return ExoPlayerUtils.convertState(player.playWhenReady, player.playbackState)
    }

    protected fun isPlayerInitialized(): Boolean {
        return this::player.isInitialized
    }

    override fun onAdError(event: AdErrorEvent) {
        adEventListeners.forEach { listener ->
            listener.onAdError(event.error)
        }
    }

    override fun onAdEvent(event: AdEvent) {
        when (event.type) {
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                // The snapshots are taken before isPlayingAds becomes true, so they read the
                // content values from the player. Reversing the order would store the previous
                // snapshot instead.
                positionBeforeAdsStarted = getCurrentPosition()
                durationBeforeAdsStarted = getDuration()
                isPlayingAds = true
                adEventListeners.forEach { listener ->
                    listener.onAdBreakStart()
                }
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                // The zeroed values are not read again until the next break sets them, because
                // isPlayingAds is false by then.
                positionBeforeAdsStarted = 0
                durationBeforeAdsStarted = 0
                isPlayingAds = false
                adEventListeners.forEach { listener ->
                    listener.onAdBreakComplete()
                }
            }
            AdEvent.AdEventType.STARTED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdStart()
                }
            }
            AdEvent.AdEventType.PAUSED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdPause()
                }
            }
            AdEvent.AdEventType.RESUMED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdResume()
                }
            }
            AdEvent.AdEventType.COMPLETED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdComplete()
                }
            }
            AdEvent.AdEventType.CLICKED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdClick()
                }
            }
            AdEvent.AdEventType.SKIPPED -> {
                adEventListeners.forEach { listener ->
                    listener.onAdSkip()
                }
            }
            else -> {
                // No-op.
            }
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Do nothing.
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        lastPlaybackParameters = playbackParameters
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        eventListeners.forEach { listener ->
            listener.onPlaybackError(error)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        eventListeners.forEach { listener ->
            listener.onStateChange(ExoPlayerUtils.convertState(playWhenReady, playbackState))
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // Do nothing.
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        // Do nothing.
    }

    override fun onSeekProcessed() {
        // Do nothing.
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        // Do nothing.
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        // All three lists are rebuilt on every track change. Each new list is compared by equality
        // with the previous one, and ArrayList equality is element by element in order, so a
        // reordered list also counts as a change.
        val newVideoTracks = trackInfoProvider.getVideoTracks(player, trackSelector, maxVideoBitrate)
        val newAudioTracks = trackInfoProvider.getAudioTracks(player, trackSelector)
        val newSubtitleTracks = trackInfoProvider.getSubtitleTracks(player, trackSelector)

        if (newVideoTracks != videoTracks) {
            FlowLog.d(TAG, "New video tracks")
            videoTracks = newVideoTracks
            eventListeners.forEach { listener ->
                listener.onVideoTracks(videoTracks)
            }
        }
        if (newAudioTracks != audioTracks) {
            FlowLog.d(TAG, "New audio tracks")
            audioTracks = newAudioTracks
            eventListeners.forEach { listener ->
                listener.onAudioTracks(audioTracks)
            }
        }
        if (newSubtitleTracks != subtitleTracks) {
            FlowLog.d(TAG, "New subtitle tracks")
            // disable subtitle renderer
            if (newSubtitleTracks.size > 0) {
                // Each time a changed, non-empty subtitle list arrives, the renderer taken from
                // its first entry is disabled, so subtitles stay off until setSubtitleTrack turns
                // them on.
                val rendererIndex = newSubtitleTracks[0].rendererIndex
                trackSelector.setParameters(
                    trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, true)
                )
            }

            subtitleTracks = newSubtitleTracks
            eventListeners.forEach { listener ->
                listener.onSubtitleTracks(subtitleTracks)
            }
        }
    }

    override fun pause() {
        player.playWhenReady = false
    }

    override fun play() {
        // playWhenReady alone does not restart media that has ended, so playback first seeks back
        // to the start.
        if (player.playbackState == Player.STATE_ENDED) {
            seek(0)
        }
        player.playWhenReady = true
    }

    override fun release() {
        player.release()
    }

    override fun removeAdEventListener(listener: MediaPlayer.AdEventListener) {
        adEventListeners.remove(listener)
    }

    override fun removeListener(listener: MediaPlayer.EventListener) {
        eventListeners.remove(listener)
    }

    override fun seek(position: Long) {
        // The position arrives in seconds, matching what getCurrentPosition reports, and is
        // converted to milliseconds for the player.
        player.seekTo(TimeUnit.SECONDS.toMillis(position))
    }

    override fun setAudioTrack(id: Int) {
        // The lookup uses the list last reported to listeners. If no id matches, nothing changes
        // and no listener is called. The return inside the inline forEach exits setAudioTrack
        // after the first match.
        audioTracks.forEach { track ->
            if (track.id == id) {
                val builder = trackSelector.buildUponParameters()
                setTrack(track, builder)
                eventListeners.forEach { listener ->
                    listener.onAudioTrackSelect(track)
                }
                return
            }
        }
    }

    override fun setSpeed(speed: Float) {
        val playbackParameters: PlaybackParameters = player.playbackParameters
        // An unchanged speed is skipped; otherwise the current pitch is kept.
        if (playbackParameters.speed != speed) {
            player.playbackParameters = PlaybackParameters(speed, playbackParameters.pitch)
        }
    }

    override fun setSubtitleTrack(id: String) {
        subtitleTracks.forEach { subtitleTrack ->
            if (subtitleTrack.id == id) {
                val builder = trackSelector.buildUponParameters()
                // The SUBTITLES_OFF entry only disables the renderer. Any other entry re-enables
                // it, undoing the disable from onTracksChanged, and then applies its override.
                if (subtitleTrack.lang == SubtitleTrack.SUBTITLES_OFF) {
                    builder.setRendererDisabled(subtitleTrack.rendererIndex, true)
                    trackSelector.setParameters(builder)
                } else {
                    builder.setRendererDisabled(subtitleTrack.rendererIndex, false)
                    setTrack(subtitleTrack, builder)
                }

                eventListeners.forEach { listener ->
                    listener.onSubtitleTrackSelect(subtitleTrack)
                }
                return
            }
        }
    }

    override fun setVideoTrack(level: Int) {
        videoTracks.forEach { videoTrack ->
            if (videoTrack.level == level) {
                val builder = trackSelector.buildUponParameters()
                // Choosing LEVEL_AUTO drops the overrides for the video renderer, so the selector
                // picks tracks on its own again.
                if (videoTrack.level == VideoTrack.LEVEL_AUTO) {
                    // Clear selection override
                    builder.clearSelectionOverrides(videoTrack.rendererIndex)
                    trackSelector.setParameters(builder)
                } else {
                    setTrack(videoTrack, builder)
                }

                eventListeners.forEach { listener ->
                    listener.onVideoTrackSelect(videoTrack)
                }
                return
            }
        }
    }

    override fun stop() {
        // Clearing the media items after stopping leaves the player with an empty playlist.
        player.stop()
        // clear the media queue
        player.clearMediaItems()
    }

    companion object {
        private const val TAG = "BasePlayer"
    }
}
