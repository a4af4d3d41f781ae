package com.meldarex.video.sdk.plugins.textroom.model

/**
 * Text Room Participant Action
 */
data class TextRoomParticipantAction(
	override val textroom: String,
	val room: Long,
	val display: String?,
	val username: String
) : TextRoomDataIn()
