package com.meldarex.video.sdk.webSocket.model.ui

/**
 * The media a subscription asks the server to start.
 */
data class StreamConfig(
    val audioEnabled: Boolean,
    val videoEnabled: Boolean
)
