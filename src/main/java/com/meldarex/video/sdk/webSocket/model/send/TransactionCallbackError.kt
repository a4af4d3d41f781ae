/*
 * Single-method callback that receives a SocketError for a transaction.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.meldarex.video.sdk.webSocket.model.receive.SocketError

interface TransactionCallbackError {
    fun error(socketError: SocketError)
}
