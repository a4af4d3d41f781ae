/*
 * Callback that receives the parsed success response of a text room transaction.
 */
package com.meldarex.video.sdk.plugins.textroom.model

interface TextRoomTransactionSuccess {
    fun success(textRoomSuccessResponse: TextRoomSuccessResponse)
}
