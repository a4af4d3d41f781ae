/*
 * Only participantId is required; the telephony flag, external, stream and message flag default to
 * null.
 */
package com.meldarex.video.sdk.webSocket.model.send

internal data class DisplayParameters(
    val participantId: String,
    val telephonyEngineParticipant: Boolean? = null,
    val external: String? = null,
    val stream: StreamData? = null,
    val canReceiveMessages: Boolean? = null
)
