/*
 * Describes one media stream of a participant, pairing its WebRTC audio and video tracks with
 * their status.
 */
package com.meldarex.video.sdk.webSocket.model.ui

import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * Both statuses start as UNKNOWN and both tracks start as null until they are set.
 */
data class ParticipantStream(
    val publishingId: Long? = null,
    var streamKey: String? = null,
    var audioEnabled: StreamStatus = StreamStatus.UNKNOWN,
    var videoEnabled: StreamStatus = StreamStatus.UNKNOWN,
    var audioTrack: AudioTrack? = null,
    var videoTrack: VideoTrack? = null
)
