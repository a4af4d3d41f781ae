/*
 * Holds the SDK's switches in one object. The host and port are vars that start from system
 * properties read when the object is first used. Room reads them when it is constructed.
 */
package com.meldarex.video.meldarex_video

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's build settings. IS_SDK_TESTING keeps WebRTC (native libraries) out of the SDK's paths
 * when it runs on the JVM. The signalling server's host and port are read from the system
 * properties meldarex.host and meldarex.port.
 */
object BuildConfig {
    @JvmField
    val IS_SDK_TESTING = AtomicBoolean(false)

    @JvmField
    var SIGNALLING_HOST: String = System.getProperty("meldarex.host", "localhost")

    @JvmField
    var SIGNALLING_PORT: Int = Integer.getInteger("meldarex.port", 8989)
}
