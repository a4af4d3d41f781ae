/*
 * Callbacks that an audio bridge plugin handler makes to the object that owns it. One reports that
 * it has joined its room, one reports a publisher's stream data, and one reports room status.
 */
package com.meldarex.video.sdk.plugins.audiobridge

import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.send.Stream

/**
 * updateStreamData and updateRoomStatus have the same signatures as in VideoPluginHandlerListener
 * and SessionListener, so one implementation can serve all of them.
 */
interface AudioBridgePluginHandlerListener {
    fun onJoinedAudioBridgeRoom(event: PluginDataBody.AudioBridgeEvent)
    fun updateStreamData(publisherId: Long, stream: Stream)
    fun updateRoomStatus(status: Status)
}
