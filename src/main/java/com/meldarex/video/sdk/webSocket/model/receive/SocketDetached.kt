/*
 * ParamResponse subtype that gives the sender and session_id as non-null Long values.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class SocketDetached(
    override val janus:String,
    val sender: Long,
    val session_id: Long
): ParamResponse()
