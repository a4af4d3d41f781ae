package com.meldarex.video.sdk.webSocket.model.send

/**
 * request defaults to the CONFIGURE wire string, so callers typically pass only display or muted.
 * A null field is left out of the JSON.
 */
data class AudioBridgeConfigBody(
    val request: String = ConfigRequestType.CONFIGURE.type,
    val display: String? = null,
    val muted: Boolean? = null
)
