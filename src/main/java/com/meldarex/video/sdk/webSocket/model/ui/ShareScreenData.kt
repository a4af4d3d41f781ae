/*
 * Pairs a participant id with its screen-share video track, which may be null.
 */
package com.meldarex.video.sdk.webSocket.model.ui

import org.webrtc.VideoTrack

data class ShareScreenData(var participantId: String, var videoTrack: VideoTrack?)
