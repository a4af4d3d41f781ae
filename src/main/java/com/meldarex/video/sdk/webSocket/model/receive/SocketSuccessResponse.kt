package com.meldarex.video.sdk.webSocket.model.receive

/**
 * data holds the id the server assigned: the session id for a create, the handle id for an
 * attach.
 */
data class SocketSuccessResponse(
    override val janus: String,
    val transaction: String,
    val data: DataBody
) : ParamResponse()
