/*
 * Callbacks that a participants handler uses to report the joined room and the participant list,
 * and to signal when to attach the remaining plugin handlers.
 */
package com.meldarex.video.sdk.plugins.participants

import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.RoomUI

interface ParticipantsPluginHandlerListener {

    fun onRoomParticipantsReceived(participants: MutableList<Participant>)
    fun onAttachRemainingPluginHandlers()
    fun onJoinedARoom(roomUI: RoomUI)
}
