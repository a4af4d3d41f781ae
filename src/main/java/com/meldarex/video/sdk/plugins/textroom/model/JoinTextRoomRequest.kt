/*
 * Outbound request to join a numbered room with a username and display name.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class JoinTextRoomRequest(
        override val transaction: String, val username : String, val display : String, val room : Long
) : TextRoomDataOut() {

        /**
         * The value is set in the body, so data class equals and copy ignore it.
         */
        private val textroom = "join"

}
