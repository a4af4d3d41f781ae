/*
 * The connection states that listeners receive through updateRoomStatus.
 */
package com.meldarex.video.sdk.utilities

/**
 * Room connection status, in the order a session goes through it.
 */
enum class Status {
    INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
