/*
 * Message body made of a type string and a payload, with an optional meta field that defaults to
 * null.
 */
package com.meldarex.video.sdk.webSocket.model.ui

data class MessageContent(
    val type: String,
    val payload: String,
    val meta: String? = null,
)
