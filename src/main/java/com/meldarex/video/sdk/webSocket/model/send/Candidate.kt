/*
 * Carries ICE candidate fields; completed defaults to false, the other three have no default.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class Candidate(
    val candidate: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int?,
    val completed: Boolean? = false
)
