/*
 * Pairs each mute state with its lowercase string value.
 */
package com.meldarex.video.sdk.webSocket.model.send

enum class MuteRequestType(val type: String) {
    MUTE("mute"), UNMUTE("unmute");

}
