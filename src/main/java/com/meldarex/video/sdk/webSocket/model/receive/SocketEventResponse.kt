/*
 * ParamResponse subtype where plugindata, jsep and transaction may be null and need checks before
 * use, while session_id and sender are always present.
 */
package com.meldarex.video.sdk.webSocket.model.receive

import com.meldarex.video.sdk.webSocket.model.send.JsepBody

data class SocketEventResponse(
    override val janus: String,
    val plugindata: PluginData?,
    val jsep: JsepBody?,
    val transaction: String?,
    val session_id: Long,
    val sender: Long
): ParamResponse()
