/*
 * Inbound event naming a participant, room and action; display may be null.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class ParticipantAction(val display : String?, val room : Long, override val textroom: String, val username : String) : TextRoomDataIn()
