/*
 * Models the bodies of plugin data messages received over the WebSocket as Kotlin data classes
 * that Gson can fill from JSON. Each subclass of the sealed class matches one message shape, so
 * callers can branch exhaustively with when over PluginDataBody. DisplayContainer, Publisher and
 * AudioBridgeParticipant do not extend the sealed class and appear only as fields or list elements
 * of other bodies. The two enums pair each constant with a string value.
 */
package com.meldarex.video.sdk.webSocket.model.receive

import com.google.gson.annotations.SerializedName

sealed class PluginDataBody {
    /**
     * This is not a PluginDataBody; it is the type of the joining field and of the attendees list
     * elements.
     */
    data class DisplayContainer(val display: String, val id: Long)

    /**
     * This is the element type of AttendeesDataBody.publishers, and its codecs and audio_moderated
     * may be null.
     */
    data class Publisher(
        val audio_codec: String?,
        val video_codec: String?,
        val display: String,
        val id: Long,
        val talking: Boolean,
        val audio_moderated: Boolean?,
    )

    data class CodecBody(
        val audio_codec: String?,
        val video_codec: String?,
        val configured: String,
        val room: String,
        val videoroom: String,
    ) : PluginDataBody()

    data class DisplayDataBody(val display: String, val id: Long, val room: String?, val videoroom: String) : PluginDataBody()

    data class TextRoomDataBody(val result: String, val textroom: String, val janus_room_id: Long? = null) : PluginDataBody()

    data class VideoRoomDataBody(val room: String?, val started: String?, val paused: String?, val videoroom: String) : PluginDataBody()

    data class JoiningDataBody(val joining: DisplayContainer, val room: String, val videoroom: String) : PluginDataBody()

    data class LeavingDataBody(val leaving: Long, val room: String, val videoroom: String) : PluginDataBody()

    /**
     * SerializedName maps the hyphenated JSON key to this field, since the key is not a legal
     * Kotlin name.
     */
    data class AudioLevelDataBody(
        @SerializedName("audio-level-dBov-avg")
        val audioLevel_dBov_average: Double,
        val id: Long,
        val room: String,
        val videoroom: String?,
    ) : PluginDataBody()

    data class AttendeesDataBody(
        val attendees: List<DisplayContainer>,
        val description: String,
        val id: Long,
        val private_id: Long,
        val publishers: List<Publisher>,
        val room: String,
        val videoroom: String,
    ) : PluginDataBody()

    /**
     * Here leaving is a String, while LeavingDataBody holds leaving as a Long.
     */
    data class SelfKickEvent(val videoroom: String, val room: String, val reason: String, val leaving: String) : PluginDataBody()

    data class VideoRoomKickedEvent(val videoroom: String, val kicked: Long, val room: String) : PluginDataBody()

    data class UnpublishedDataBody(val unpublished: Long, val room: String, val videoroom: String) : PluginDataBody()

    data class PluginDataBodyError(val videoroom: String?, val error_code: Int, val error: String) : PluginDataBody()

    /**
     * Each constant carries its readable text in reason.
     */
    enum class LeftReason(val reason: String) {
        LEFT("Left"),
        KICKED("Kicked"),
        DESTROYED("Session Destroyed"),
    }

    data class AudioBridgeParticipant(val display: String, val id: Long, val muted: Boolean, val setup: Boolean)

    data class AudioBridgeEvent(
        val audiobridge: String,
        val description: String?,
        val id: Long,
        val participants: List<AudioBridgeParticipant>,
        val kicked: Long?,
        val leaving: Long?,
        val room: String,
    ) : PluginDataBody()

    data class AudioBridgeDestroyedEvent(val audiobridge: String, val room: String) : PluginDataBody()

    data class AudioModerationEvent(
        @SerializedName("audio-moderation")
        val audio_moderation: String,
        val id: Long,
        val room: String,
        val videoroom: String?,
    ) : PluginDataBody()

    /**
     * type holds the string form of each audiobridge value, so STOPPED_TALKING has the type
     * stopped-talking. Compare against type, not the constant name.
     */
    enum class AudioBridgeType(val type: String) {
        EVENT("event"),
        SUCCESS("success"),
        JOINED("joined"),
        TALKING("talking"),
        STOPPED_TALKING("stopped-talking"),
        LEAVING("leaving"),
        DESTROYED("destroyed"),
    }
}
