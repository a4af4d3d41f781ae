/*
 * Mutable holder that ties a transaction id to event, success and error callbacks, all of which
 * start as null.
 */
package com.meldarex.video.sdk.webSocket.model.send

class WebSocketTransaction {
    var transactionId: String? = null
    var event: TransactionCallbackEvent? = null
    var success: TransactionCallbackSuccess? = null
    var error: TransactionCallbackError? = null
}
