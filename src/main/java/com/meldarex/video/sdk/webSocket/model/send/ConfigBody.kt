/*
 * Audio and video default to false; request, display, bitrate and room default to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

internal data class ConfigBody(
    val request: String? = null,
    val display: String? = null,
    val audio: Boolean? = false,
    val video: Boolean? = false,
    val bitrate: Int? = null,
    val room: String? = null
)
