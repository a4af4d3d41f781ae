package com.meldarex.video.sdk.utilities

import androidx.lifecycle.MutableLiveData
import java.util.LinkedList

/**
 * Queues posted values so each one reaches setValue in order instead of being coalesced. Each
 * setValue drops the head and posts the next queued value.
 */
class QueuedMutableLiveData<T> : MutableLiveData<T>() {
    private val queue: LinkedList<T> = LinkedList()
    override fun setValue(value: T) {
        super.setValue(value)
        synchronized(queue) {
            queue.pollFirst()
            // Checked by size, not by a null head, so a queued null is posted too.
            if (queue.isNotEmpty()) {
                super.postValue(queue.peekFirst())
            }
        }
    }

    override fun postValue(value: T) {
        synchronized(queue) {
            queue.add(value)
            if (queue.size == 1) {
                super.postValue(value)
            }
        }
    }
}
