/*
 * Pairs a plugin name string with its PluginDataBody payload, which SocketEventResponse holds as
 * nullable.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class PluginData(
    val plugin: String,
    val data: PluginDataBody
)
