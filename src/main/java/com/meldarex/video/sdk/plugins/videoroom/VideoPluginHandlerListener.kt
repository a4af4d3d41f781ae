/*
 * Callbacks through which a video room handler reports to its owner: publisher lists, stream and
 * subscription changes, room state actions, whether audio should be enabled for the audio bridge,
 * each participant's audio and video status, and newly received WebRTC tracks.
 */
package com.meldarex.video.sdk.plugins.videoroom

import com.meldarex.video.sdk.utilities.PublishConfigHelper
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.send.Stream
import com.meldarex.video.sdk.webSocket.model.ui.StreamStatus
import com.meldarex.video.sdk.webSocket.model.ui.Subscription
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

interface VideoPluginHandlerListener {
    fun processPublishersList(publishers: MutableList<PluginDataBody.Publisher>)
    fun updateStream(publishConfigHelper: PublishConfigHelper)
    fun updateSubscription(subscription: Subscription)
    fun updateStreamData(publisherId: Long, stream: Stream)
    fun updateRoomStateFromVideoRoom(action: String)
    fun sendAudioBridgeConfigFromVideo(audioEnabled: Boolean)
    /**
     * The Long id is nullable, so implementers must handle status updates that carry only the
     * String participant id and stream key.
     */
    fun onUpdateAudioState(
        participantId: String,
        id: Long?,
        updatedStatus: StreamStatus,
        streamKey: String
    )
    fun onUpdateVideoState(
        participantId: String,
        id: Long?,
        updatedStatus: StreamStatus,
        streamKey: String
    )
    fun onAddAudioTrack(participantId: String, streamKey: String, audioTrack: AudioTrack)
    fun onAddVideoTrack(participantId: String, streamKey: String, videoTrack: VideoTrack)
}
