package com.ixrilio.android.player.event.dispatcher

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
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.event.listener.OnAdBreakCompleteListener
import com.ixrilio.android.player.event.listener.OnAdBreakStartListener
import com.ixrilio.android.player.event.listener.OnAdClickListener
import com.ixrilio.android.player.event.listener.OnAdCompleteListener
import com.ixrilio.android.player.event.listener.OnAdErrorListener
import com.ixrilio.android.player.event.listener.OnAdPauseListener
import com.ixrilio.android.player.event.listener.OnAdResumeListener
import com.ixrilio.android.player.event.listener.OnAdSkipListener
import com.ixrilio.android.player.event.listener.OnAdStartListener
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
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the registered listeners and hands each event to those implementing its listener type.
 */
class EventDispatcher {
    private val listeners = CopyOnWriteArraySet<EventListener>()

    fun addListener(listener: EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EventListener) {
        listeners.remove(listener)
    }

    private inline fun <reified T : EventListener> dispatch(call: (T) -> Unit) {
        listeners.filterIsInstance<T>().forEach(call)
    }

    fun onAdBreakComplete(event: AdBreakCompleteEvent) = dispatch<OnAdBreakCompleteListener> { it.onAdBreakComplete(event) }

    fun onAdBreakStart(event: AdBreakStartEvent) = dispatch<OnAdBreakStartListener> { it.onAdBreakStart(event) }

    fun onAdClick(event: AdClickEvent) = dispatch<OnAdClickListener> { it.onAdClick(event) }

    fun onAdComplete(event: AdCompleteEvent) = dispatch<OnAdCompleteListener> { it.onAdComplete(event) }

    fun onAdError(event: AdErrorEvent) = dispatch<OnAdErrorListener> { it.onAdError(event) }

    fun onAdPause(event: AdPauseEvent) = dispatch<OnAdPauseListener> { it.onAdPause(event) }

    fun onAdResume(event: AdResumeEvent) = dispatch<OnAdResumeListener> { it.onAdResume(event) }

    fun onAdSkip(event: AdSkipEvent) = dispatch<OnAdSkipListener> { it.onAdSkip(event) }

    fun onAdStart(event: AdStartEvent) = dispatch<OnAdStartListener> { it.onAdStart(event) }

    fun onAudioTrackSelect(event: AudioTrackSelectEvent) = dispatch<OnAudioTrackSelectListener> { it.onAudioTrackSelect(event) }

    fun onAudioTracks(event: AudioTracksEvent) = dispatch<OnAudioTracksListener> { it.onAudioTracks(event) }

    fun onBuffer(event: BufferEvent) = dispatch<OnBufferListener> { it.onBuffer(event) }

    fun onChromecastSessionAvailable(event: ChromecastSessionAvailableEvent) = dispatch<OnChromecastSessionAvailableListener> { it.onChromecastSessionAvailable(event) }

    fun onChromecastSessionUnavailable(event: ChromecastSessionUnavailableEvent) = dispatch<OnChromecastSessionUnavailableListener> { it.onChromecastSessionUnavailable(event) }

    fun onComplete(event: CompleteEvent) = dispatch<OnCompleteListener> { it.onComplete(event) }

    fun onError(event: ErrorEvent) = dispatch<OnErrorListener> { it.onError(event) }

    fun onFullscreen(event: FullscreenEvent) = dispatch<OnFullscreenListener> { it.onFullscreen(event) }

    fun onIdle(event: IdleEvent) = dispatch<OnIdleListener> { it.onIdle(event) }

    fun onMute(event: MuteEvent) = dispatch<OnMuteListener> { it.onMute(event) }

    fun onOvpMetadata(event: OvpMetadataEvent) = dispatch<OnOvpMetadataListener> { it.onOvpMetadata(event) }

    fun onPause(event: PauseEvent) = dispatch<OnPauseListener> { it.onPause(event) }

    fun onPlay(event: PlayEvent) = dispatch<OnPlayListener> { it.onPlay(event) }

    fun onSpeed(event: SpeedEvent) = dispatch<OnSpeedListener> { it.onSpeed(event) }

    fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent) = dispatch<OnSubtitleTrackSelectListener> { it.onSubtitleTrackSelect(event) }

    fun onSubtitleTracks(event: SubtitleTracksEvent) = dispatch<OnSubtitleTracksListener> { it.onSubtitleTracks(event) }

    fun onVideoTrackSelect(event: VideoTrackSelectEvent) = dispatch<OnVideoTrackSelectListener> { it.onVideoTrackSelect(event) }

    fun onVideoTracks(event: VideoTracksEvent) = dispatch<OnVideoTracksListener> { it.onVideoTracks(event) }

    fun onVolume(event: VolumeEvent) = dispatch<OnVolumeListener> { it.onVolume(event) }
}
