/*
 * Connects the local participant to a server-side audio bridge over the session's socket and a
 * WebRTC peer used for mixed audio. The steps run in a fixed chain: attach to the plugin, store
 * the returned handle id, join the room, create an SDP offer, send it with the display data, and
 * apply the answer. After an answer is applied, the current mute state is sent again. ICE
 * candidates from the peer observer are trickled on the same handle, and gathering completion
 * sends an end marker. All outgoing messages need the session id, the stored client token and the
 * handle id, and are silently skipped while any of them is null.
 */
package com.meldarex.video.sdk.plugins.audiobridge

import android.content.Context
import com.google.gson.Gson
import com.meldarex.video.sdk.peerconnection.Peer
import com.meldarex.video.sdk.peerconnection.PeerConnectionObserver
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.utilities.encodeBase64
import com.meldarex.video.sdk.utilities.randomString
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.SocketError
import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse
import com.meldarex.video.sdk.webSocket.model.send.AudioBridgeConfigBody
import com.meldarex.video.sdk.webSocket.model.send.Candidate
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.JoinAudioBridgeMessageBody
import com.meldarex.video.sdk.webSocket.model.send.JsepBody
import com.meldarex.video.sdk.webSocket.model.send.MixedAudioMuteConfig
import com.meldarex.video.sdk.webSocket.model.send.RequestAction
import com.meldarex.video.sdk.webSocket.model.send.SdpType
import com.meldarex.video.sdk.webSocket.model.send.SocketAttach
import com.meldarex.video.sdk.webSocket.model.send.SocketAudioBridgeConfig
import com.meldarex.video.sdk.webSocket.model.send.SocketAudioBridgeMessage
import com.meldarex.video.sdk.webSocket.model.send.SocketTrickle
import com.meldarex.video.sdk.webSocket.model.send.Stream
import com.meldarex.video.sdk.webSocket.model.send.StreamData
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackError
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackEvent
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackSuccess
import com.meldarex.video.sdk.webSocket.model.send.WebSocketTransaction
import com.meldarex.video.meldarex_video.BuildConfig
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * This class is responsible for control of Audio Bridge
 */
data class AudioBridgePluginHandler(
    val context: Context,
    val session: Session,
    val audioBridgeListener: AudioBridgePluginHandlerListener,
    var audioBridgePeerConnection: Peer? = null
) {

    /**
     * Member attributes
     */
    private val streamId = UUID.randomUUID().toString()
    /**
     * Null until the attach reply arrives; every config, join, offer and trickle message is gated
     * on it, so nothing reaches the handle before attach succeeds.
     */
    private var audioBridgeHandleId: Long? = null
    /**
     * Built during join and serialized again for the offer, so the join step must run before
     * sendAudioBridgeOffer to carry real display data.
     */
    private var audioBridgeDisplayParams: DisplayParameters? = null
    private val gson = Gson()
    /**
     * Last publish state, set by publishMixedAudio and unpublishMixedAudio and re-sent as the mute
     * state after every applied answer.
     */
    internal var audioEnabled = false

    init {
        // With the testing flag set no peer is created, and audioBridgePeerConnection stays as
        // passed in (null by default), so every ?. call on it becomes a no-op.
        if (!BuildConfig.IS_SDK_TESTING.get()) {
            createNewPeerConnection()
        }
    }

    private fun createNewPeerConnection() {
        Timber.tag("AudioBridgeHandle").d("Init self audio Peer")

        // Observer for the audio bridge peer; only ICE candidates, gathering completion and
        // incoming audio tracks change state, the rest only log.
        val peerConnectionObserver = object : PeerConnectionObserver() {
            override fun onIceCandidate(iceCandidate: IceCandidate?) {
                super.onIceCandidate(iceCandidate)
                Timber.tag("AudioBridgeHandle").d("onIceCandidate: $iceCandidate")
                // Send Ice candidate to the server through the existing socket
                iceCandidate?.apply {
                    // Each gathered candidate is forwarded with its sdp, sdpMid and sdpMLineIndex;
                    // a null candidate sends nothing.
                    sendTrickleAudioBridge(
                        candidateInfo = sdp,
                        sdpMid = sdpMid,
                        sdpMLineIndex = sdpMLineIndex
                    )
                }
            }

            override fun onAddStream(mediaStream: MediaStream?) {
                super.onAddStream(mediaStream)
                Timber.tag("AudioBridgeHandle").d("onAddStream(): $mediaStream")
            }

            override fun onTrack(transceiver: RtpTransceiver?) {
                super.onTrack(transceiver)
                Timber.tag("AudioBridgeHandle").d("onTrack(): $transceiver")

                val track: MediaStreamTrack? = transceiver?.receiver?.track()
                // Only audio tracks are enabled; the kind check is what makes the AudioTrack cast
                // below hold, and video or null tracks are left untouched.
                if (track?.kind() == MediaStreamTrack.AUDIO_TRACK_KIND) {
                    (track as AudioTrack).setEnabled(true)
                }
            }

            override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                Timber.tag("AudioBridgeHandle").d("onAddTrack [%s] [%s]", rtpReceiver, mediaStreams)
            }

            override fun onRemoveStream(mediaStream: MediaStream?) {
                Timber.tag("AudioBridgeHandle").d("onRemoveStream [%s]", mediaStream)
            }

            override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                super.onIceGatheringChange(iceGatheringState)
                Timber.tag("AudioBridgeHandle").d("onIceGatheringChange: $iceGatheringState")
                // Gathering reaching COMPLETE triggers the end-of-candidates trickle; earlier
                // states only log.
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    sendTrickleCompleteAudiobridge()
                }
            }

            override fun onRenegotiationNeeded() {
                super.onRenegotiationNeeded()
                Timber.tag("AudioBridgeHandle").d("onRenegotiationNeeded")
            }
        }

        // The peer is built with the observer above and then set up through
        // initAudioBridgeAVStreamPublisher before being stored.
        audioBridgePeerConnection = Peer(context, peerConnectionObserver).apply {
            initAudioBridgeAVStreamPublisher()
        }
    }

    /**
     * Sends the mute state for the handle: muted is the inverse of isAudioEnabled, so publishing
     * (true) sends muted = false and unpublishing sends muted = true. A reply that carries a jsep
     * answer is applied through onSdpAnswerReceived unless isFromVideo is set.
     */
    fun audioBridgeConfig(isAudioEnabled: Boolean, isFromVideo: Boolean = false) {
        // The same id is set on the WebSocketTransaction and in the message's transaction field.
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction().apply {
            this.transactionId = transactionId
            event = object : TransactionCallbackEvent {
                override fun event(socketEventResponse: SocketEventResponse) {
                    Timber.tag("TxSocket").d("Audio bridge answer received")
                    // Callers passing isFromVideo get only the log; any jsep in the reply is
                    // ignored.
                    if (isFromVideo) {
                        Timber.tag("TxSocket").d("isFromVideo, no further config required")
                        return
                    }
                    socketEventResponse.jsep?.sdp?.let { sdp ->
                        onSdpAnswerReceived(sdp)
                    }
                }
            }
            error = object : TransactionCallbackError {
                override fun error(socketError: SocketError) {
                    Timber.tag("TxSocket")
                        .d("Socket Audio Bridge Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                }
            }
        }

        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId
        val pluginHandleId = audioBridgeHandleId

        // If the session id, token or handle id is missing, no message is sent and the callbacks
        // are never registered.
        if (sessionId != null && sessionToken != null && pluginHandleId != null) {
            val socketAudioBridgeConfig = MixedAudioMuteConfig(
                client_token = sessionToken,
                transaction = transactionId,
                session_id = sessionId,
                handle_id = pluginHandleId,
                body = AudioBridgeConfigBody(muted = !isAudioEnabled)
            )
            session.send(socketAudioBridgeConfig, transaction)
        }
    }

    /**
     * Marks audio as enabled, attaches the given track to the peer and tells the bridge to unmute.
     * When updating is true, the current track is removed first so the new one takes its place.
     */
    fun publishMixedAudio(audioTrack: AudioTrack, updating: Boolean) {
        audioEnabled = true
        if (updating) {
            audioBridgePeerConnection?.removeAudioTrack()
        }
        audioBridgePeerConnection?.startUnifiedPlanLocalAudioCapture(audioTrack)
        audioBridgeConfig(audioEnabled)
    }

    /**
     * Reverse of publishMixedAudio: clears the flag, removes the track from the peer and sends
     * muted = true.
     */
    fun unpublishMixedAudio() {
        audioEnabled = false
        audioBridgePeerConnection?.removeAudioTrack()
        audioBridgeConfig(audioEnabled)
    }

    /**
     * First step of the chain: asks the server to attach the audio bridge plugin for this session.
     * Join is started only from the success callback, because the join message needs the handle id
     * it returns.
     */
    internal fun attachAudioBridge() {
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction().apply {
            this.transactionId = transactionId
            success = object : TransactionCallbackSuccess {
                override fun success(socketResponse: SocketSuccessResponse) {
                    // The returned data id becomes the plugin handle id, mirrored into the session
                    // so other code can address the same handle.
                    audioBridgeHandleId = socketResponse.data.id

                    session.mAudioBridgeHandleId = audioBridgeHandleId

                    joinMessageAudioBridge()
                }
            }
            error = object : TransactionCallbackError {
                override fun error(socketError: SocketError) {
                    Timber.tag("TxSocket")
                        .d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                }
            }
        }

        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId

        if (sessionId != null && sessionToken != null) {
            val socketAttach = SocketAttach(
                client_token = sessionToken,
                transaction = transactionId,
                plugin = AUDIOBRIDGE_PLUGIN,
                session_id = sessionId
            )
            session.send(socketAttach, transaction)
        }
    }

    /**
     * Joins the room from session.mRoomId unmuted, with base64-encoded JSON display parameters
     * naming the participant and a fixed audio-only stream. A reply event reports the stream and
     * room status to the listener and then starts the offer.
     */
    internal fun joinMessageAudioBridge() {
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction().apply {
            this.transactionId = transactionId
        }

        // Fixed stream description: key "audiobridge", audio on, video off, id taken from the
        // per-handler streamId.
        val streamData = StreamData(
            id = streamId,
            key = "audiobridge",
            isAudioEnabled = true,
            isVideoEnabled = false
        )

        // Stored in the field so sendAudioBridgeOffer can send the same display data with the
        // offer.
        audioBridgeDisplayParams = DisplayParameters(
            participantId = session.mParticipantId.toString(),
            stream = streamData
        )

        transaction.apply {
            this.transactionId = transactionId
            event = object : TransactionCallbackEvent {
                override fun event(socketEventResponse: SocketEventResponse) {
                    Timber.tag("TxSocket").d("Audio bridge answer received")
                    // The plugin data of the reply is cast to AudioBridgeEvent before its fields
                    // are read.
                    val event = socketEventResponse.plugindata?.data as PluginDataBody.AudioBridgeEvent
                    // Only a "joined" reply notifies onJoinedAudioBridgeRoom and records the self
                    // id; the stream update, CONNECTED status and offer below run for every event
                    // reply.
                    if (event.audiobridge == "joined") {
                        audioBridgeListener.onJoinedAudioBridgeRoom(event)
                        session.mSelfAudioBridgeId = event.id
                    }
                    // Report the local audio bridge stream
                    val stream = Stream(
                        id = streamData.id,
                        key = streamData.key,
                        participantId = session.mParticipantId.toString(),
                        origin = "local",
                        isAudioEnabled = streamData.isAudioEnabled,
                        isVideoEnabled = streamData.isVideoEnabled
                    )

                    audioBridgeListener.updateStreamData(event.id, stream)

                    audioBridgeListener.updateRoomStatus(Status.CONNECTED)

                    // The offer is created only after the join reply, when the handle id and
                    // display parameters are both set.
                    onReadyToOfferSDP()
                }
            }
            error = object : TransactionCallbackError {
                override fun error(socketError: SocketError) {
                    Timber.tag("TxSocket")
                        .d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                }
            }
        }

        // Display parameters travel as JSON encoded to base64 rather than as a nested object.
        val displayParams = gson.toJson(audioBridgeDisplayParams)
        val encodedDisplayParams = displayParams.encodeBase64()

        val joinContent = JoinAudioBridgeMessageBody(
            muted = false,
            display = encodedDisplayParams,
            request = RequestAction.JOIN.request,
            room = session.mRoomId.toString()
        )

        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId
        val pluginHandleId = audioBridgeHandleId

        if (sessionId != null && sessionToken != null && pluginHandleId != null) {
            val socketAudioBridgeMessage = SocketAudioBridgeMessage(
                client_token = sessionToken,
                transaction = transactionId,
                session_id = sessionId,
                handle_id = pluginHandleId,
                body = joinContent
            )
            session.send(socketAudioBridgeMessage, transaction)
        }
    }

    /**
     * Asks the peer to create an offer; on success the SDP text goes to sendAudioBridgeOffer,
     * while creation and set failures are only logged and leave the chain stopped.
     */
    internal fun onReadyToOfferSDP() {
        Timber.tag("AudioBridgeHandle").d("onReadyToOfferSDP()")
        audioBridgePeerConnection?.createOfferForSdp(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                Timber.tag("AudioBridgeHandle").d("onCreateSuccess")
                sendAudioBridgeOffer(description.description)
            }

            override fun onSetSuccess() {
                Timber.tag("AudioBridgeHandle").d("onSetSuccess")
            }

            override fun onCreateFailure(err: String?) {
                Timber.tag("AudioBridgeHandle").d("onCreateFailure [%s]", err)
            }

            override fun onSetFailure(err: String?) {
                Timber.tag("AudioBridgeHandle").d("onSetFailure [%s]", err)
            }
        }, true, false)
    }

    /**
     * Applies the server's SDP as the remote answer, then re-sends the current mute state so the
     * bridge matches audioEnabled. runBlocking holds the calling thread until the block finishes,
     * so the answer is applied before the config is sent.
     */
    fun onSdpAnswerReceived(sdp: String) {
        val description = SessionDescription(SessionDescription.Type.ANSWER, sdp)

        runBlocking {
            audioBridgePeerConnection?.onRemoteSessionReceived(description, "AudioBridgePluginHandler")
        }

        // This config's event callback applies any jsep answer it carries, the same way the
        // offer's callback does. It keeps the server's mute state on the published flag.
        audioBridgeConfig(audioEnabled)
    }

    /**
     * Sends the local offer as a jsep of type offer, together with the display parameters, in one
     * config message on the handle. A reply carrying a jsep answer is passed to
     * onSdpAnswerReceived.
     */
    private fun sendAudioBridgeOffer(sdp: String) {
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction().apply {
            this.transactionId = transactionId
            event = object : TransactionCallbackEvent {
                override fun event(socketEventResponse: SocketEventResponse) {
                    Timber.tag("TxSocket").d("Audio bridge answer received")
                    socketEventResponse.jsep?.sdp?.let { sdp ->
                        onSdpAnswerReceived(sdp)
                    }
                }
            }
            error = object : TransactionCallbackError {
                override fun error(socketError: SocketError) {
                    Timber.tag("TxSocket")
                        .d("Socket Audio Bridge Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                }
            }
        }

        val jsep = JsepBody(
            type = SdpType.OFFER.type,
            sdp = sdp
        )
        // Serialized before the null checks, but base64-encoded and sent only when the session id,
        // token and handle id are all present.
        val displayParams = gson.toJson(audioBridgeDisplayParams)

        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId
        val pluginHandleId = audioBridgeHandleId

        if (sessionId != null && sessionToken != null && pluginHandleId != null) {
            val encodedDisplayParams = displayParams.encodeBase64()

            val socketAudioBridgeConfig = SocketAudioBridgeConfig(
                client_token = sessionToken,
                transaction = transactionId,
                session_id = sessionId,
                handle_id = pluginHandleId,
                body = AudioBridgeConfigBody(display = encodedDisplayParams),
                jsep = jsep
            )
            session.send(socketAudioBridgeConfig, transaction)
        }
    }

    /**
     * Sends one candidate per call as a trickle on the handle; no transaction callbacks are
     * attached, so replies are not handled here.
     */
    internal fun sendTrickleAudioBridge(
        candidateInfo: String,
        sdpMid: String,
        sdpMLineIndex: Int
    ) {
        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId
        val pluginHandleId = audioBridgeHandleId

        if (sessionId != null && sessionToken != null && pluginHandleId != null) {
            val transactionId = randomString(12)
            val socketTrickle = SocketTrickle(
                client_token = sessionToken,
                transaction = transactionId,
                session_id = sessionId,
                handle_id = pluginHandleId,
                candidate = Candidate(
                    candidate = candidateInfo,
                    sdpMid = sdpMid,
                    sdpMLineIndex = sdpMLineIndex
                )
            )
            session.send(socketTrickle)
        }
    }

    /**
     * Signals that ICE gathering has finished: candidate, sdpMid and sdpMLineIndex are null and
     * completed is true. It is sent only under the same session, token and handle checks as single
     * candidates.
     */
    internal fun sendTrickleCompleteAudiobridge() {
        val sessionToken = session.storedClientToken
        val sessionId = session.sessionId
        val pluginHandleId = audioBridgeHandleId

        if (sessionId != null && sessionToken != null && pluginHandleId != null) {
            val transactionId = randomString(12)
            val socketTrickle = SocketTrickle(
                client_token = sessionToken,
                transaction = transactionId,
                session_id = sessionId,
                handle_id = pluginHandleId,
                candidate = Candidate(
                    candidate = null,
                    sdpMid = null,
                    sdpMLineIndex = null,
                    completed = true
                )
            )
            session.send(socketTrickle)
        }
    }

    companion object AudioBridgePluginHandlerConstants {
        /**
         * Plugin name sent in the attach request; the handle id returned for it addresses every
         * later message.
         */
        private const val AUDIOBRIDGE_PLUGIN = "janus.plugin.audiobridge"
    }
}
