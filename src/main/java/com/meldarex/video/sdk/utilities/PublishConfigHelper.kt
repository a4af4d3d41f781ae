/*
 * Builds the local WebRTC media pipeline for publishing one stream: construction creates the EGL
 * context and runs the process-wide factory initialization, then the factory, video source and
 * camera capturer are built lazily on first use. Callers create the video and audio tracks, which
 * store the tracks and their names here; the enable, disable and is-enabled members then act on
 * those stored tracks. rootEglBase must be set before the factory is first touched, so when
 * IS_SDK_TESTING is set, any access that builds the factory throws. The CapturerObserver callbacks
 * only log.
 */
package com.meldarex.video.sdk.utilities

import android.content.Context
import com.meldarex.video.meldarex_video.BuildConfig
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber

@Suppress("DEPRECATION")
class PublishConfigHelper(
    val context: Context,
    private val direction: CameraDirection,
    val streamKey: String,
    val streamId: String
) : CapturerObserver {
    /**
     * Readable from outside but written only by createAudioTrack and disposeAudio.
     */
    var audioTrack: AudioTrack? = null
        private set

    var videoTrack: VideoTrack? = null
        private set

    /**
     * Assigned only in init; buildPeerConnectionFactory reads it, so in testing mode the first
     * factory access throws UninitializedPropertyAccessException.
     */
    internal lateinit var rootEglBase: EglBase

    /**
     * Built on the first access from any create method or from localVideoSource, after
     * PeerConnectionFactory.initialize has run in init.
     */
    internal val peerConnectionFactory: PeerConnectionFactory by lazy { buildPeerConnectionFactory() }
    /**
     * False marks the source as camera video rather than a screencast.
     */
    internal val localVideoSource: VideoSource by lazy { peerConnectionFactory.createVideoSource(false) }
    /**
     * The camera is picked from direction once, on first access; later direction changes go
     * through switchCamera.
     */
    internal val videoCapturer: CameraVideoCapturer by lazy { getVideoCapturer(context) }

    internal var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * setMirror throws if it is called before setSurfaceView.
     */
    internal lateinit var assignedSurface: SurfaceViewRenderer

    internal lateinit var videoCaptureConstraints: VideoCaptureConstraints

    /**
     * A second track, built alongside audioTrack with the same name and toggled together with it.
     */
    private var mixedAudioTrack: AudioTrack? = null

    // Video and audio track names
    private var videoTrackName: String? = null
    private var audioTrackName: String? = null

    init {
        if (!BuildConfig.IS_SDK_TESTING.get()) {
            rootEglBase = EglBase.create()
            initPeerConnectionFactory(context)
        }
    }

    private fun initPeerConnectionFactory(context: Context) {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(true)
            // Field trials are one string; a second setFieldTrials call would replace the first.
            .setFieldTrials("WebRTC-H264HighProfile/Enabled/WebRTC-IntelVP8/Enabled/")
            .createInitializationOptions()
        // Static and process-wide, so it runs again for every helper that is built outside testing
        // mode.
        PeerConnectionFactory.initialize(options)
    }

    private fun buildPeerConnectionFactory(): PeerConnectionFactory {
        // Decoder and encoder share the one EGL context; the two true flags turn on the Intel VP8
        // encoder and H.264 High Profile.
        val builder = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(rootEglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true))
        val options = PeerConnectionFactory.Options().apply {
            disableEncryption = false
            // Stops WebRTC from watching network changes on its own.
            disableNetworkMonitor = true
        }
        return builder.setOptions(options)
            .createPeerConnectionFactory()
    }

    fun setSurfaceView(view: SurfaceViewRenderer) {
        assignedSurface = view
    }

    /**
     * Acts on the view passed in, not on assignedSurface.
     */
    fun releaseSurfaceView(view: SurfaceViewRenderer) {
        view.release()
        view.clearImage()
    }

    /**
     * Takes the first camera whose facing matches; any direction other than FRONT uses a back
     * camera, and no match throws IllegalStateException.
     */
    private fun getVideoCapturer(context: Context) = Camera2Enumerator(context).run {
        when (direction) {
            CameraDirection.FRONT ->
                deviceNames.find { isFrontFacing(it) }?.let { device ->
                    createCapturer(device, null)
                } ?: throw IllegalStateException()
            else ->
                deviceNames.find { isBackFacing(it) }?.let { device ->
                    createCapturer(device, null)
                } ?: throw IllegalStateException()
        }
    }

    fun stopCapture() {
        // Release the capture.
        videoCapturer.stopCapture()
        // Stop comes before dispose, and the lazy property keeps the disposed instance; called
        // before any capture, it builds a capturer only to stop it.
        videoCapturer.dispose()
        videoTrack = null
    }

    // Switch between the cameras
    fun changeCameraDirection() {
        // The null handler means no callback reports whether the switch worked.
        videoCapturer.switchCamera(null)
    }

    fun setMirror(enabled: Boolean) {
        assignedSurface.setMirror(enabled)
    }

    fun createVideoTrack(width: Int, height: Int, frames: Int, isEnabled: Boolean, name: String): VideoTrack? {
        // Asks the source to scale or drop frames to fit, e.g. 1280, 720, 30 gives at most
        // 1280x720 at 30 fps.
        localVideoSource.adaptOutputFormat(width, height, frames)
        videoCaptureConstraints = VideoCaptureConstraints(width, height, frames)
        videoTrackName = name
        // Each call replaces the stored track with a new one from the same shared source.
        videoTrack = peerConnectionFactory.createVideoTrack(name, localVideoSource)
        videoTrack?.setEnabled(isEnabled)
        return videoTrack
    }

    fun getLocalVideoSource(): VideoSource = localVideoSource

    fun getSurfaceTextureHelper(): SurfaceTextureHelper? {
        return surfaceTextureHelper
    }

    fun createAudioTrack(isEnabled: Boolean, name: String): AudioTrack? {
        audioTrackName = name
        // The main and the mixed track each get their own audio source.
        val audioSource = peerConnectionFactory.createAudioSource(MediaConstraints())
        audioTrack = peerConnectionFactory.createAudioTrack(name, audioSource)
        audioTrack?.setEnabled(isEnabled)
        audioTrack?.setVolume(1.0)

        // Create mixed audio track
        createMixedAudioTrack(isEnabled, name)

        return audioTrack
    }

    private fun createMixedAudioTrack(isEnabled: Boolean, name: String) {
        audioTrackName = name
        val audioSource = peerConnectionFactory.createAudioSource(MediaConstraints())
        mixedAudioTrack = peerConnectionFactory.createAudioTrack(name, audioSource)
        mixedAudioTrack?.setEnabled(isEnabled)
        mixedAudioTrack?.setVolume(1.0)
    }

    fun getVideoTrackName(): String {
        // Returns "undefined" until a create method has recorded a name.
        return videoTrackName ?: "undefined"
    }

    fun getAudioTrackName(): String {
        return audioTrackName ?: "undefined"
    }

    internal fun getMixedAudioTrack(): AudioTrack? {
        return mixedAudioTrack
    }

    // Published audio control
    fun enableAudioTrack() {
        // Both tracks are switched, so they stay in the same state.
        audioTrack?.setEnabled(true)
        mixedAudioTrack?.setEnabled(true)
    }

    fun disableAudioTrack() {
        audioTrack?.setEnabled(false)
        mixedAudioTrack?.setEnabled(false)
    }

    // Published video control
    fun enableVideoTrack() {
        videoTrack?.setEnabled(true)
    }

    fun disableVideoTrack() {
        videoTrack?.setEnabled(false)
    }

    val isVideoEnabled: Boolean
        get() = videoTrack?.enabled() ?: false
    val isAudioEnabled: Boolean
        get() = audioTrack?.enabled() ?: false

    override fun onCapturerStarted(isCapturing: Boolean) {
        Timber.tag("PublishConfigHelper").i("$streamKey Capturer has started :: $isCapturing")
    }

    override fun onCapturerStopped() {
        Timber.tag("PublishConfigHelper").i("$streamKey Capturer has stopped")
    }

    override fun onFrameCaptured(videoFrame: VideoFrame) {
        Timber.tag("PublishConfigHelper").i("$streamKey Frame captured :: $videoFrame")
    }

    fun disposeAudio() {
        // Only drops the references; afterwards isAudioEnabled reads false and the enable and
        // disable calls do nothing.
        audioTrack = null
        mixedAudioTrack = null
    }
}
