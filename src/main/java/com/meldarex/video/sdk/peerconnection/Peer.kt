/*
 * Wraps one peer connection for a plugin handle. Construction sets up WebRTC, a factory whose
 * codecs use this peer's EGL context, and a connection with STUN and TURN servers. A caller then
 * adds transceivers with one of the init calls, optionally a data channel, and negotiates through
 * createOfferForSdp or onRemoteSessionReceived and answer. Local media is sent by placing tracks
 * on the transceivers' senders. The EGL context is shared by the codecs, the camera's texture
 * helper and every renderer set up here.
 */
package com.meldarex.video.sdk.peerconnection

import android.content.Context
import com.meldarex.video.sdk.utilities.Config
import com.meldarex.video.sdk.utilities.PublishConfigHelper
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

/**
 * One WebRTC PeerConnection (unified plan) with its own factory and EGL context. Loading the
 * factory needs WebRTC's native library, so a Peer cannot be built on the JVM; the plugin handlers
 * skip it while BuildConfig.IS_SDK_TESTING is set.
 */
class Peer(context: Context, observer: PeerConnectionObserver) {
    /**
     * One EGL context per Peer, used by the codecs, the camera helper and the renderers, so they
     * all work in the same GL context.
     */
    private val rootEglBase: EglBase = EglBase.create()
    private val peerConnectionFactory: PeerConnectionFactory
    private val peerConnection: PeerConnection

    /**
     * Send transceivers added by the init calls. Tracks are set on and cleared from their senders,
     * so publishing and unpublishing need no new offer.
     */
    private var audioTransceiver: RtpTransceiver? = null
    private var videoTransceiver: RtpTransceiver? = null

    /**
     * The channel created by initDataChannel; null until then.
     */
    var dataChannel: DataChannel? = null
        private set

    private var participant: Participant? = null

    init {
        // WebRTC must be initialized before the factory builder is used, and this runs for every
        // Peer.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(rootEglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        // Servers and credentials come from Config.
        val iceServers = listOf(
            PeerConnection.IceServer.builder(Config.DEFAULT_STUN).createIceServer(),
            PeerConnection.IceServer.builder(Config.DEFAULT_TURN)
                .setUsername(Config.USERNAME)
                .setPassword(Config.PASSWORD)
                .createIceServer()
        )
        val rtcConfiguration = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // A null connection throws, so a constructed Peer always holds a connection.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, observer)
            ?: throw IllegalStateException("PeerConnection could not be created")
    }

    /**
     * Video room handles send and receive both audio and video.
     */
    fun initVideoRoomAVStreamPublisher() {
        // Each call adds new transceivers, and the fields keep only the latest ones.
        audioTransceiver = addSendReceiveTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
        videoTransceiver = addSendReceiveTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
    }

    /**
     * The audio bridge carries audio only.
     */
    fun initAudioBridgeAVStreamPublisher() {
        // The video transceiver stays null, so video capture and removeVideoTrack find no sender
        // here.
        audioTransceiver = addSendReceiveTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
    }

    private fun addSendReceiveTransceiver(mediaType: MediaStreamTrack.MediaType) =
        peerConnection.addTransceiver(
            mediaType,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        )

    fun initDataChannel(dataChannelObserver: DataChannel.Observer) {
        // Only a channel created before the offer is negotiated in it. The observer is registered
        // right away so no state change is missed.
        dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, DataChannel.Init())
        dataChannel?.registerObserver(dataChannelObserver)
    }

    /**
     * audio and video say whether the offer asks to receive them. The created offer is set as the
     * local description before sdpObserver hears of it.
     */
    fun createOfferForSdp(sdpObserver: SdpObserver, audio: Boolean, video: Boolean) {
        val constraints = MediaConstraints().apply {
            // For example, audio true and video false gives OfferToReceiveAudio "true" and
            // OfferToReceiveVideo "false".
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", audio.toString()))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
        }
        peerConnection.createOffer(settingLocalDescription(sdpObserver), constraints)
    }

    /**
     * Answers the remote offer, which onRemoteSessionReceived must have been given first.
     */
    fun answer(sdpObserver: SdpObserver) {
        peerConnection.createAnswer(settingLocalDescription(sdpObserver), MediaConstraints())
    }

    /**
     * Every callback except onCreateSuccess passes straight to sdpObserver. sdpObserver is also
     * the observer of setLocalDescription, so its onSetSuccess or onSetFailure reports that
     * asynchronous step after onCreateSuccess has been forwarded.
     */
    private fun settingLocalDescription(sdpObserver: SdpObserver) = object : SdpObserver by sdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            peerConnection.setLocalDescription(sdpObserver, sessionDescription)
            sdpObserver.onCreateSuccess(sessionDescription)
        }
    }

    /**
     * tag names the caller in the log lines.
     */
    fun onRemoteSessionReceived(sessionDescription: SessionDescription, tag: String) {
        // setRemoteDescription never calls the create callbacks, so they are empty. The result is
        // only logged, and the caller is not told.
        peerConnection.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit
            override fun onCreateFailure(error: String?) = Unit

            override fun onSetSuccess() {
                Timber.tag(tag).d("Remote ${sessionDescription.type} set")
            }

            override fun onSetFailure(error: String?) {
                Timber.tag(tag).e("Remote ${sessionDescription.type} not set: $error")
            }
        }, sessionDescription)
    }

    fun startUnifiedPlanLocalAudioCapture(audioTrack: AudioTrack) {
        // With takeOwnership false the sender will not dispose the track. Without an init call
        // there is no transceiver, and nothing happens.
        audioTransceiver?.sender?.setTrack(audioTrack, false)
    }

    /**
     * Starts the helper's camera into its video source on first use, then sends its video track.
     * Does nothing while the helper has no video track.
     */
    fun startUnifiedPlanLocalVideoCapture(publishConfigHelper: PublishConfigHelper) {
        val videoTrack = publishConfigHelper.videoTrack ?: return
        with(publishConfigHelper) {
            // The helper is stored on publishConfigHelper, so the camera starts once per helper.
            // Later calls, even from another Peer, only set the track.
            if (surfaceTextureHelper == null) {
                surfaceTextureHelper = SurfaceTextureHelper.create(streamId, rootEglBase.eglBaseContext)
                videoCapturer.initialize(surfaceTextureHelper, context, localVideoSource.capturerObserver)
                videoCapturer.startCapture(
                    videoCaptureConstraints.width,
                    videoCaptureConstraints.height,
                    videoCaptureConstraints.frames
                )
            }
        }
        videoTransceiver?.sender?.setTrack(videoTrack, false)
    }

    fun removeAudioTrack() {
        // Clearing the sender stops sending without a new offer, and the track itself is left
        // alone.
        audioTransceiver?.sender?.setTrack(null, false)
    }

    fun removeVideoTrack() {
        videoTransceiver?.sender?.setTrack(null, false)
    }

    fun initSurfaceView(surfaceViewRenderer: SurfaceViewRenderer) {
        // Renderers share this peer's EGL context. Null config attributes take the library's
        // defaults.
        surfaceViewRenderer.init(rootEglBase.eglBaseContext, null)
    }

    fun releaseSurfaceView(surfaceViewRenderer: SurfaceViewRenderer) {
        surfaceViewRenderer.release()
    }

    /**
     * Records the local participant whose tracks this peer sends.
     */
    fun assignParticipantDetails(participant: Participant) {
        this.participant = participant
        Timber.tag(TAG).d("Peer assigned to ${participant.participantId}")
    }

    private companion object {
        const val TAG = "Peer"
        /**
         * The label createDataChannel uses.
         */
        const val DATA_CHANNEL_LABEL = "JanusDataChannel"
    }
}
