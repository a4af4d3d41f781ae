/*
 * Inbound error with a numeric code, error text and a transaction id.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class TextRoomError(
        override val textroom : String,
        val error_code : Int,
        val error : String,
        val transaction : String
) : TextRoomDataIn()
