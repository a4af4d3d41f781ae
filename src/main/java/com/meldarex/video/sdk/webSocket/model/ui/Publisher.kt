/*
 * Links a participant id and its mutable feed number to that publisher's StreamData.
 */
package com.meldarex.video.sdk.webSocket.model.ui

import com.meldarex.video.sdk.webSocket.model.send.StreamData

data class Publisher(
    val participantId: String,
    var feed: Long,
    var streamData: StreamData
)
