/*
 * Camera facing choices, each carrying its lowercase string form.
 */
package com.meldarex.video.sdk.utilities

enum class CameraDirection(val direction: String) {
    FRONT("front"),
    REAR("rear")
}
