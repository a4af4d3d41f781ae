/*
 * Each constant carries its lowercase request string, and SWITCH is the only constant.
 */
package com.meldarex.video.sdk.webSocket.model.send

enum class SwitchRequestAction(val request: String) {
    SWITCH("switch"),
}
