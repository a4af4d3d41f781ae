/*
 * Holds default STUN and TURN server URIs as constants, plus TURN credentials that are mutable and
 * can be replaced at runtime.
 */
package com.meldarex.video.sdk.utilities

class Config {
    companion object {
        const val DEFAULT_STUN = "stun:stun.media-relay.example:3843"
        const val DEFAULT_TURN = "turn:turn.media-relay.example:3478?transport=tcp"
        var USERNAME = "YOUR_TURN_USERNAME"
        var PASSWORD = "YOUR_TURN_PASSWORD"
    }
}
