/*
 * Callback that receives a SocketEventResponse, and @Throws lets Java callers catch the
 * InterruptedException it may raise.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse

interface TransactionCallbackEvent {
    @Throws(InterruptedException::class)
    fun event(socketEventResponse: SocketEventResponse)
}
