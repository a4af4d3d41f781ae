/*
 * Sealed parent for message bodies, so its subclasses must share its module and package.
 */
package com.meldarex.video.sdk.webSocket.model.send

sealed class SendMessageBody
