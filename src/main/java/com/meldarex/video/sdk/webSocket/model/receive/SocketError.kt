/*
 * ParamResponse subtype that combines an ErrorCode with session_id and transaction, all of them
 * non-null.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class SocketError(
    val error: ErrorCode,
    override val janus: String,
    val session_id: Long,
    val transaction: String
): ParamResponse()
