/*
 * Callbacks for text room events: joining, receiving messages, delivery success or failure, and
 * participants leaving.
 */
package com.meldarex.video.sdk.plugins.textroom

import com.meldarex.video.sdk.webSocket.model.ui.Message

interface TextRoomPluginListener {
	/**
	 * on Text room participant joins the room.
	 */
	fun textRoomSuccessfullyJoined()

	/**
	 * Message arguments here and below may be null.
	 */
	fun onMessageReceived(from: String, messageReceived: Message?)
	fun onMessageDelivered(messageDelivered: Message?)
	fun onMessageDeliveryFailed(messageNotDelivered: Message?)
	fun onTextRoomParticipantLeave(textRoomUserName: String)
}
