/*
 * Maps wire strings onto the kinds of text room message.
 */
package com.meldarex.video.sdk.plugins.textroom.model

import java.io.IOException

enum class TextRoomType(val type: String) {
    SUCCESS("success"),
    ERROR("error"),
    JOIN("join"),
    LEAVE("leave"),
    MESSAGE("message");

    companion object {
        /**
         * Matches the type string exactly and case-sensitively; an unknown value throws
         * IOException instead of returning null.
         */
        fun from(type: String) =
            values().find { it.type == type } ?: throw IOException("TextRoomType doesn't exist.")
    }
}
