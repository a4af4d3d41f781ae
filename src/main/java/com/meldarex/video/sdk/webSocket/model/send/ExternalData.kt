/*
 * Pairs a numeric id with a username; both are required and non-null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class ExternalData(
    val id: Int,
    val username: String
)
