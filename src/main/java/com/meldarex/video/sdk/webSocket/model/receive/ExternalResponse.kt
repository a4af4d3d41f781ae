/*
 * Sealed root, so its subclasses, such as ErrorMessage, must be declared in this module and
 * package.
 */
package com.meldarex.video.sdk.webSocket.model.receive

sealed class ExternalResponse
