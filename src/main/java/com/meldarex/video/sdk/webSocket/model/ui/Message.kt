/*
 * Pairs a message's content with the list of recipient identifiers it is addressed to.
 */
package com.meldarex.video.sdk.webSocket.model.ui

data class Message(
    val message: MessageContent,
    val recipients: List<String>
)
