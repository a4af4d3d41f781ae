/*
 * Holds the mutable state of one participant: its identity, whether it is the local user, its
 * media streams, and its talking, audio, messaging and connection-quality status.
 */
package com.meldarex.video.sdk.webSocket.model.ui

import java.io.Serializable

/**
 * Data-class equality and hashCode compare all ten constructor fields, including the streams list.
 */
data class Participant(
    var id: Long,
    val participantId: String,
    var externalUsername: String? = null,
    val isSelf: Boolean,
    var streams: MutableList<ParticipantStream> = mutableListOf(),
    var isTalking: String?,
    var isAudioCensored: Boolean? = false,
    var audioBridgeId: Long? = null,
    var canReceiveMessages: Boolean = false,
    var connectionQualityLevel: ConnectionQualityLevel? = null
) : Serializable
