package com.meldarex.video.sdk.webSocket.model.ui

/**
 * handleId is the subscriber handle the status belongs to.
 */
data class Subscription(
    val handleId: Long,
    val subscriptionStatus: SubscriptionStatus
)
