/*
 * Describes one participant's stream, with four optional flags that default to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

/**
 * The flags are var constructor properties, so changing one also changes equals and hashCode.
 */
data class Stream(
    val id: String,
    val key: String,
    val participantId: String,
    val origin: String,
    var isAudioEnabled: Boolean? = null,
    var isVideoEnabled: Boolean? = null,
    var isAudioCensored: Boolean? = null,
    var isVideoCensored: Boolean? = null,
)
