/*
 * Success reply to a text room transaction, carrying a participants list that may be null.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class TextRoomSuccessResponse(
    override val textroom: String,
    val participants: List<TextRoomParticipant>?,
    val transaction: String,
) : TextRoomDataIn()
