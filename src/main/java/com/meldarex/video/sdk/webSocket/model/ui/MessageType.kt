/*
 * Message type constants that each hold their string form, and TEXT is the only one.
 */
package com.meldarex.video.sdk.webSocket.model.ui

enum class MessageType(val type: String) {
    TEXT("text")
}
