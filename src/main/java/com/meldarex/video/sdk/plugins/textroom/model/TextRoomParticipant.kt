/*
 * Display name and username pair, outside the inbound message hierarchy.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class TextRoomParticipant(
	val display: String,
	val username: String
)
