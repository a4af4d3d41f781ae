/*
 * Inbound chat message; whisper defaults to false, and tos is the only field that can be
 * reassigned.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class TextRoomMessageReceived(
	val date: String,
	val from: String,
	val room: Long,
	val text: String,
	override val textroom: String,
	val whisper: Boolean? = false,
	var tos: List<String>? = null
) : TextRoomDataIn()
