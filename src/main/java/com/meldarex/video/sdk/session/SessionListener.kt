/*
 * Callbacks a session uses to report session creation, the local participant id, publishers,
 * remote SDP that needs an answer on a given handle, room status, talking, joins, leaves, kicks,
 * audio moderation and room destruction.
 */
package com.meldarex.video.sdk.session

import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody

interface SessionListener {
    fun sessionCreated()
    fun setSelfParticipantId(id: String)
    fun processPublishers(publishers: MutableList<PluginDataBody.Publisher>)
    fun canAnswerWithLocalSDP(sdpRemote: String, handleId :Long)
    fun updateRoomStatus(status: Status)
    fun onSetParticipantTalking(participantId: Long, action: String)
    fun onParticipantJoined(displayContainer: PluginDataBody.DisplayContainer)
    /**
     * Kotlin overrides cannot redeclare these defaults, so wasKicked is false unless the caller
     * passes it explicitly.
     */
    fun onPublisherLeaving(id: Long, wasKicked: Boolean = false)
    fun onDestroyedReceived()
    fun onVideoRoomUpdateDisplayData(
        participantID: Long,
        participantIDAsString: String,
        streamKey: String,
        updatedVideoEnabled: Boolean? = null,
        updatedAudioEnabled: Boolean? = null
    )
    fun onAudioModerationReceived(userId: Long, censored: Boolean)
    fun onParticipantKick(userId: Long)
}
