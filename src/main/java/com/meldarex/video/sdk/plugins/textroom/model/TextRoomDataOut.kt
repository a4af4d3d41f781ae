package com.meldarex.video.sdk.plugins.textroom.model

/**
 * Class that represents data that is send to the server.
 * [transaction] - transaction id.
 */
sealed class TextRoomDataOut {
	/**
	 * Each outgoing subclass sets this in its constructor, so equals compares it.
	 */
	abstract val transaction: String
}
