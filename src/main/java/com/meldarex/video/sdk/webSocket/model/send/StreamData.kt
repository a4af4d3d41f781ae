/*
 * Holds a stream's id and key, plus optional audio and video flags that default to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class StreamData(
    val id: String,
    val key: String,
    val isAudioEnabled: Boolean? = null,
    val isVideoEnabled: Boolean? = null,
)
