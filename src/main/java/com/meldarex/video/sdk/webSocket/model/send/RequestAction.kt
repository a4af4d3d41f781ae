/*
 * Gives the join, setup and leave actions their lowercase request strings.
 */
package com.meldarex.video.sdk.webSocket.model.send

enum class RequestAction(val request: String) {
    JOIN("join"), SETUP("setup"), LEAVE("leave");

}
