/*
 * Wraps a single Long id as an immutable value that compares by content.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class DataBody(val id:Long)
