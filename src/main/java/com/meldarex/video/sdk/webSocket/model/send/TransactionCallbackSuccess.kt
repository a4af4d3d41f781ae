/*
 * Single-method callback that receives a SocketSuccessResponse for a transaction.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse

interface TransactionCallbackSuccess {
    fun success(socketResponse: SocketSuccessResponse)
}
