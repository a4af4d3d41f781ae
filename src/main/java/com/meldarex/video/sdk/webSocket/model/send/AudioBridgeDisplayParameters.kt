/*
 * Wraps a single required participant ID, with no other display fields.
 */
package com.meldarex.video.sdk.webSocket.model.send

internal data class AudioBridgeDisplayParameters(
    val participantId: String
)
