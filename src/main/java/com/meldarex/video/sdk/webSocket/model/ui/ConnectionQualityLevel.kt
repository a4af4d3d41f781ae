/*
 * Maps connection quality to a level from 0 to 5 and a display icon, and each step from
 * BAD_NETWORK up to EXELENT_NETWORK adds one bar to the icon string.
 */
package com.meldarex.video.sdk.webSocket.model.ui

enum class ConnectionQualityLevel(val level: Int, val icon: String) {
    EXELENT_NETWORK(level = 5, icon = "▃▄▅▆▇"),
    GOOD_NETWORK(level = 4, icon = "▃▄▅▆"),
    AVERAGE_NETWORK(level = 3, icon = "▃▄▅"),
    BELOW_AVERAGE_NETWORK(level = 2, icon = "▃▄"),
    BAD_NETWORK(level = 1, icon = "▃"),
    NETWORK_BROKEN(level = 0, icon = "\ua2ca")
}
