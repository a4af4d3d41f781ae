/*
 * Carries an error message and a status code as a subtype of the sealed ExternalResponse.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class ErrorMessage(
    val error_message: String,
    val status_code: Int
): ExternalResponse()
