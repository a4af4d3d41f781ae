/*
 * An immutable snapshot of a room: an action label, a status, the participants, publishers and
 * subscriptions, and streams keyed by a Long id; copy() is shallow, so copies share the same
 * mutable streams map.
 */
package com.meldarex.video.sdk.utilities

import com.meldarex.video.sdk.webSocket.model.send.Stream
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.Publisher
import com.meldarex.video.sdk.webSocket.model.ui.Subscription

data class State (
    val action: String,
    val status: String,
    val participants: List<Participant>,
    val streams: HashMap<Long, Stream>,
    val publishers: List<Publisher>,                        // List of publishers
    val subscriptions: List<Subscription>                   // Subscriptions
)
