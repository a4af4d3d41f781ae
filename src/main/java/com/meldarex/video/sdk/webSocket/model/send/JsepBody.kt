/*
 * Holds a type string and SDP text, both required and non-null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class JsepBody(
    val type: String,
    val sdp: String
)
