/*
 * Three states, so that unreported can be told apart from disabled.
 */
package com.meldarex.video.sdk.webSocket.model.ui

/**
 * UNKNOWN until the state of the audio or video is reported.
 */
enum class StreamStatus {
    UNKNOWN,
    ENABLED,
    DISABLED
}
