/*
 * Sealed base: every subtype exposes a janus string, and a when over its subtypes can be
 * exhaustive.
 */
package com.meldarex.video.sdk.webSocket.model.receive

sealed class ParamResponse {
    abstract val janus: String
}
