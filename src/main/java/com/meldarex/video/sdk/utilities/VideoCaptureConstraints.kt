/*
 * Holds a capture width, height and frame count as one immutable value with data-class equality.
 */
package com.meldarex.video.sdk.utilities

data class VideoCaptureConstraints(
    val width: Int,
    val height: Int,
    val frames: Int,
)
