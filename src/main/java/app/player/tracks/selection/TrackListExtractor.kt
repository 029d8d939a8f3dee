/*
 * Builds the audio, subtitle and video choices to show the user from the track groups that the
 * ExoPlayer track selector has mapped to renderers. Each public method asks findRendererGroups for
 * the first renderer of the wanted type that has track groups. It then walks every group and every
 * track in that renderer, and records the renderer, group and track indices so a later selection
 * can point back at the track. Lists that would offer no real choice are returned empty.
 */
package app.player.tracks.selection

import android.content.Context
import com.ixrilio.android.common.R
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider

class TrackListExtractor(private val context: Context) {
    /**
     * Gives a readable name from the format's properties when a track has no label of its own.
     */
    private val trackNameProvider = DefaultTrackNameProvider(context.resources)

    /**
     * Pairs a renderer's track groups with that renderer's index, so each built track can carry
     * the index.
     */
    private data class TrackGroupContainer(
        val trackGroupArray: TrackGroupArray,
        val rendererIndex: Int
    )

    private fun findRendererGroups(
        player: Player,
        trackSelector: DefaultTrackSelector,
        rendererType: Int
    ): TrackGroupContainer? {
        // The mapped info is null until the selector has mapped tracks, for example before media
        // is prepared, and then every list comes back empty.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return null
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            // Only the first renderer of the type that has groups is used. With renderers [video,
            // audio with no groups, audio with two groups], index 2 is returned and any later
            // audio renderer is ignored.
            if (trackGroups.length != 0 && mappedTrackInfo.getRendererType(rendererIndex) == rendererType) {
                return TrackGroupContainer(trackGroups, rendererIndex)
            }
        }
        return null
    }

    fun getAudioTracks(player: Player, trackSelector: DefaultTrackSelector): ArrayList<AudioTrack> {
        val audioTracks = ArrayList<AudioTrack>()
        findRendererGroups(player, trackSelector, C.TRACK_TYPE_AUDIO)?.let { container ->
            val trackGroupArray = container.trackGroupArray
            for (groupIndex in 0 until trackGroupArray.length) {
                val group = trackGroupArray[groupIndex]
                for (trackIndex in 0 until group.length) {
                    val format = group.getFormat(trackIndex)
                    val language = format.language
                    // Audio formats with no language are skipped entirely, even if they have a
                    // label.
                    if (language != null) {
                        // An explicit label wins, and the generated name is used only when the
                        // label is null.
                        val trackName = format.label ?: trackNameProvider.getTrackName(format)
                        // The first argument repeats groupIndex, so two tracks from the same group
                        // get equal values there.
                        audioTracks.add(
                            AudioTrack(
                                groupIndex,
                                trackName,
                                language,
                                container.rendererIndex,
                                groupIndex,
                                trackIndex
                            )
                        )
                    }
                }
            }
            // A single audio track offers no choice, so none is reported
            if (audioTracks.size <= 1) audioTracks.clear()
        }
        return audioTracks
    }

    fun getSubtitleTracks(player: Player, trackSelector: DefaultTrackSelector): ArrayList<SubtitleTrack> {
        val subtitleTracks = ArrayList<SubtitleTrack>()
        findRendererGroups(player, trackSelector, C.TRACK_TYPE_TEXT)?.let { container ->
            val trackGroupArray = container.trackGroupArray
            for (groupIndex in 0 until trackGroupArray.length) {
                val group = trackGroupArray[groupIndex]
                for (trackIndex in 0 until group.length) {
                    val format = group.getFormat(trackIndex)
                    val language = format.language
                    // Subtitle formats with no language are skipped.
                    if (language != null) {
                        subtitleTracks.add(
                            SubtitleTrack(
                                format.id ?: language,
                                format.label ?: language,
                                language,
                                container.rendererIndex,
                                groupIndex,
                                trackIndex
                            )
                        )
                    }
                }
            }
            // An "off" entry goes at the end with group and track index -1, so even a single
            // subtitle track gives two choices.
            if (subtitleTracks.isNotEmpty()) {
                subtitleTracks.add(
                    SubtitleTrack(SubtitleTrack.SUBTITLES_OFF, SubtitleTrack.SUBTITLES_OFF, SubtitleTrack.SUBTITLES_OFF, container.rendererIndex, -1, -1)
                )
            } else {
                subtitleTracks.clear()
            }
        }
        return subtitleTracks
    }

    fun getVideoTracks(
        player: Player,
        trackSelector: DefaultTrackSelector,
        maxVideoBitrate: Int
    ): ArrayList<VideoTrack> {
        val videoTracks = ArrayList<VideoTrack>()
        findRendererGroups(player, trackSelector, C.TRACK_TYPE_VIDEO)?.let { container ->
            val trackGroupArray = container.trackGroupArray
            for (groupIndex in 0 until trackGroupArray.length) {
                val group = trackGroupArray[groupIndex]
                for (trackIndex in 0 until group.length) {
                    val format = group.getFormat(trackIndex)
                    // Tracks above the bitrate cap, or with unknown width or height, are dropped.
                    // With a cap of 2000000, a track at 1500000 is kept and one at 3000000 is not.
                    // An unknown bitrate (C.NO_VALUE, -1) always passes.
                    if (format.bitrate <= maxVideoBitrate && format.width > 0 && format.height > 0) {
                        videoTracks.add(
                            VideoTrack(
                                trackIndex,
                                trackNameProvider.getTrackName(format),
                                format.width,
                                format.height,
                                container.rendererIndex,
                                groupIndex,
                                trackIndex
                            )
                        )
                    }
                }
            }
            // Several kept tracks get an "auto" entry at position 0 with null size and indices -1.
            // Three tracks yield four entries, while a single track is cleared.
            if (videoTracks.size > 1) {
                val autoString = context.getString(R.string.ixrilio_option_auto)
                videoTracks.add(
                    0,
                    VideoTrack(
                        VideoTrack.LEVEL_AUTO,
                        autoString,
                        null,
                        null,
                        container.rendererIndex,
                        -1,
                        -1
                    )
                )
            } else {
                videoTracks.clear()
            }
        }
        return videoTracks
    }
}
