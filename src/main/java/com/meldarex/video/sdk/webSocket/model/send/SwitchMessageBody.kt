/*
 * Request body that names a request and a numeric feed, with optional video, audio and data flags.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SwitchMessageBody(
    val request: String,
    val feed: Long,
    val video: Boolean? = null,
    val audio: Boolean? = null,
    val data: Boolean? = null,
)
