/*
 * The states of a subscriber handle's subscription.
 */
package com.meldarex.video.sdk.webSocket.model.ui

/**
 * PENDING lasts from a START request until its reply.
 */
enum class SubscriptionStatus {
    NEVER_REQUESTED,
    PENDING,
    STARTED,
    PAUSED
}
