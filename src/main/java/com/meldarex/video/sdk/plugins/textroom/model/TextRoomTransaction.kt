/*
 * Mutable holder that pairs a transaction id with optional success and error callbacks.
 */
package com.meldarex.video.sdk.plugins.textroom.model

class TextRoomTransaction {
    var transactionId: String? = null
    var success: TextRoomTransactionSuccess? = null
    var error: TextRoomTransactionError? = null
}
