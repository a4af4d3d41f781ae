/*
 * Maps the publisher and subscriber roles to their lowercase ptype strings.
 */
package com.meldarex.video.sdk.webSocket.model.send

enum class PTypeAction(val ptype: String) {
    PUBLISHER("publisher"), SUBSCRIBER("subscriber");
}
