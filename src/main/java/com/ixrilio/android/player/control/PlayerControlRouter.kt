package com.ixrilio.android.player.control

import android.os.Handler
import android.os.Looper
import com.ixrilio.android.player.Ixrilio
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
import com.ixrilio.android.player.event.listener.OnAudioTrackSelectListener
import com.ixrilio.android.player.event.listener.OnAudioTracksListener
import com.ixrilio.android.player.event.listener.OnBufferListener
import com.ixrilio.android.player.event.listener.OnChromecastSessionAvailableListener
import com.ixrilio.android.player.event.listener.OnChromecastSessionUnavailableListener
import com.ixrilio.android.player.event.listener.OnCompleteListener
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.event.listener.OnFullscreenListener
import com.ixrilio.android.player.event.listener.OnIdleListener
import com.ixrilio.android.player.event.listener.OnMuteListener
import com.ixrilio.android.player.event.listener.OnOvpMetadataListener
import com.ixrilio.android.player.event.listener.OnPauseListener
import com.ixrilio.android.player.event.listener.OnPlayListener
import com.ixrilio.android.player.event.listener.OnSpeedListener
import com.ixrilio.android.player.event.listener.OnSubtitleTrackSelectListener
import com.ixrilio.android.player.event.listener.OnSubtitleTracksListener
import com.ixrilio.android.player.event.listener.OnVideoTrackSelectListener
import com.ixrilio.android.player.event.listener.OnVideoTracksListener
import com.ixrilio.android.player.event.listener.OnVolumeListener
import com.ixrilio.android.player.http.json.JsonMapper

/**
 * Connects the built-in controls with the player both ways: control events become player calls,
 * and player events are sent to the controls, with the duration and progress every second while
 * playing.
 */
class PlayerControlRouter : PlayerControlView.PlayerControlListener,
    OnBufferListener, OnIdleListener, OnPlayListener, OnPauseListener, OnCompleteListener,
    OnErrorListener, OnFullscreenListener, OnMuteListener, OnVolumeListener, OnSpeedListener,
    OnVideoTracksListener, OnVideoTrackSelectListener, OnAudioTracksListener,
    OnAudioTrackSelectListener, OnSubtitleTracksListener, OnSubtitleTrackSelectListener,
    OnChromecastSessionAvailableListener, OnChromecastSessionUnavailableListener,
    OnOvpMetadataListener {

    private companion object {
        const val PROGRESS_INTERVAL_MS = 1000L
    }

    private var player: Ixrilio? = null
    private var controlView: PlayerControlView? = null
    private val handler = Handler(Looper.getMainLooper())

    private val progressUpdate = object : Runnable {
        override fun run() {
            player?.let {
                notify(BridgeEvents.Player.Type.DURATION, it.getDuration().toString())
                notify(BridgeEvents.Player.Type.PROGRESS, it.getCurrentPosition().toString())
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    /**
     * A router attached again first lets go of the player and control view it had.
     */
    fun attach(player: Ixrilio, controlView: PlayerControlView) {
        detach()
        this.player = player
        this.controlView = controlView
        controlView.setListener(this)
        player.addEventListener(this)
        if (player.getPlaybackState() == Ixrilio.State.PLAYING) {
            startProgressUpdates()
        }
    }

    fun detach() {
        stopProgressUpdates()
        controlView?.removeListener()
        player?.removeEventListener(this)
        controlView = null
        player = null
    }

    private fun notify(type: BridgeEvents.Player.Type, arg1: String? = null) {
        controlView?.notifyPlayerEvent(BridgeEvents.Player(type, arg1))
    }

    private fun startProgressUpdates() {
        handler.removeCallbacks(progressUpdate)
        handler.post(progressUpdate)
    }

    private fun stopProgressUpdates() {
        handler.removeCallbacks(progressUpdate)
    }

    // Control events from the page

    override fun onPlay() {
        player?.play()
    }

    override fun onPause() {
        player?.pause()
    }

    override fun onSeek(posSec: Double) {
        player?.seek(posSec.toLong())
    }

    override fun onReload() {
        player?.reload()
    }

    override fun onPlaybackRateChange(rate: Float) {
        player?.setSpeed(rate)
    }

    override fun onFullscreenChange(fullscreen: Boolean) {
        player?.setFullscreen(fullscreen)
    }

    override fun onMuteChange(muted: Boolean) {
        player?.mute(muted)
    }

    override fun onVolumeChange(volume: Float) {
        player?.setVolume(volume)
    }

    override fun onQualityChange(level: Int) {
        player?.setVideoTrack(level)
    }

    override fun onAudioChange(id: Int) {
        player?.setAudioTrack(id)
    }

    override fun onSubtitleChange(id: String) {
        player?.setSubtitleTrack(id)
    }

    // Player events to the page

    override fun onBuffer(event: BufferEvent) {
        stopProgressUpdates()
        notify(BridgeEvents.Player.Type.BUFFERING)
    }

    override fun onIdle(event: IdleEvent) {
        stopProgressUpdates()
        notify(BridgeEvents.Player.Type.IDLE)
    }

    override fun onPlay(event: PlayEvent) {
        notify(BridgeEvents.Player.Type.PLAYING)
        startProgressUpdates()
    }

    override fun onPause(event: PauseEvent) {
        stopProgressUpdates()
        notify(BridgeEvents.Player.Type.PAUSED)
    }

    override fun onComplete(event: CompleteEvent) {
        stopProgressUpdates()
        notify(BridgeEvents.Player.Type.COMPLETED)
    }

    override fun onError(event: ErrorEvent) {
        stopProgressUpdates()
        notify(BridgeEvents.Player.Type.ERROR, event.message)
    }

    override fun onFullscreen(event: FullscreenEvent) {
        notify(BridgeEvents.Player.Type.FULLSCREEN, event.isFullscreen.toString())
    }

    override fun onMute(event: MuteEvent) {
        notify(BridgeEvents.Player.Type.MUTED, event.isMuted.toString())
    }

    override fun onVolume(event: VolumeEvent) {
        notify(BridgeEvents.Player.Type.VOLUME, event.volume.toString())
    }

    override fun onSpeed(event: SpeedEvent) {
        notify(BridgeEvents.Player.Type.PLAYBACK_RATE, event.speed.toString())
    }

    override fun onVideoTracks(event: VideoTracksEvent) {
        notify(BridgeEvents.Player.Type.QUALITIES, JsonMapper.toJson(event.tracks))
    }

    override fun onVideoTrackSelect(event: VideoTrackSelectEvent) {
        notify(BridgeEvents.Player.Type.SET_QUALITY, event.track.level.toString())
    }

    override fun onAudioTracks(event: AudioTracksEvent) {
        notify(BridgeEvents.Player.Type.AUDIO_TRACKS, JsonMapper.toJson(event.tracks))
    }

    override fun onAudioTrackSelect(event: AudioTrackSelectEvent) {
        notify(BridgeEvents.Player.Type.SET_AUDIO, event.track.id.toString())
    }

    override fun onSubtitleTracks(event: SubtitleTracksEvent) {
        notify(BridgeEvents.Player.Type.SUBTITLE_TRACKS, JsonMapper.toJson(event.tracks))
    }

    override fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent) {
        notify(BridgeEvents.Player.Type.SET_SUBTITLE, event.track.id)
    }

    override fun onChromecastSessionAvailable(event: ChromecastSessionAvailableEvent) {
        notify(BridgeEvents.Player.Type.CAST_STATE, true.toString())
    }

    override fun onChromecastSessionUnavailable(event: ChromecastSessionUnavailableEvent) {
        notify(BridgeEvents.Player.Type.CAST_STATE, false.toString())
    }

    override fun onOvpMetadata(event: OvpMetadataEvent) {
        notify(BridgeEvents.Player.Type.OVP_METADATA, JsonMapper.toJson(event.metadata))
    }
}
