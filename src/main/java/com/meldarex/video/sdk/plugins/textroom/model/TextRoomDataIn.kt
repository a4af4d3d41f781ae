package com.meldarex.video.sdk.plugins.textroom.model

/**
 * Class that represents data that comes from video room.
 * [textroom] - textroom param required for deciding what this message is.
 */
sealed class TextRoomDataIn {
	/**
	 * Every incoming subclass takes this value from its own constructor.
	 */
	abstract val textroom: String
}
