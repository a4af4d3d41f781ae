/*
 * Callback that receives the TextRoomError when a text room transaction fails.
 */
package com.meldarex.video.sdk.plugins.textroom.model

interface TextRoomTransactionError {
    fun error(textRoomError: TextRoomError)
}
