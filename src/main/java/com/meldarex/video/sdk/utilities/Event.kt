/*
 * Single-use wrapper: hasBeenHandled only ever turns true, on the first read. If T is nullable,
 * null content looks the same as content already handled.
 */
package com.meldarex.video.sdk.utilities

/**
 * Wraps a value posted through LiveData so that it is acted on once: the first
 * getContentIfNotHandled returns the content, every later call returns null.
 */
class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
