/*
 * Immutable room snapshot with a nullable id, a nullable description and a joined flag.
 */
package com.meldarex.video.sdk.webSocket.model.ui

data class RoomUI(
    val roomId: String?,
    val roomDescription: String?,
    val joined: Boolean
)
