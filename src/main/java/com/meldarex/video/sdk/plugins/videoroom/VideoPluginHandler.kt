/*
 * Drives one participant's link to the server's video room plugin over the session's WebSocket,
 * either as the local publisher or as a subscriber to a remote feed. Each request gets a fresh
 * 12-character transaction id and success, event or error callbacks, and it is sent only when the
 * session has both an id and a stored client token. Publishing runs attachVideoRoomForStreaming,
 * joinVideoRoomForStreaming, onReadyToOfferSDP, sendWebSocketSdpOffer and onSdpAnswerReceived, and
 * then sends configure messages. Subscribing runs attachToSubscribe, joinToSubscribe,
 * canAnswerWithLocalSDP and socketSdpAnswer, and then START and PAUSE requests. Handle ids,
 * publishingId, streamKey and subscriptionStatus are shared mutable state that later callbacks
 * read, and results go out through VideoPluginHandlerListener.
 */
package com.meldarex.video.sdk.plugins.videoroom

import android.content.Context

import com.google.gson.Gson
import com.meldarex.video.sdk.peerconnection.Peer
import com.meldarex.video.sdk.peerconnection.PeerConnectionObserver
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.utilities.PublishConfigHelper
import com.meldarex.video.sdk.utilities.StateAction
import com.meldarex.video.sdk.utilities.decodeBase64
import com.meldarex.video.sdk.utilities.encodeBase64
import com.meldarex.video.sdk.utilities.randomString
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.SocketError
import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse
import com.meldarex.video.sdk.webSocket.model.send.Candidate
import com.meldarex.video.sdk.webSocket.model.send.ConfigBody
import com.meldarex.video.sdk.webSocket.model.send.ConfigRequestType
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.JsepBody
import com.meldarex.video.sdk.webSocket.model.send.PTypeAction
import com.meldarex.video.sdk.webSocket.model.send.RequestAction
import com.meldarex.video.sdk.webSocket.model.send.SdpType
import com.meldarex.video.sdk.webSocket.model.send.SendVideoRoomMessageBody
import com.meldarex.video.sdk.webSocket.model.send.SocketAttach
import com.meldarex.video.sdk.webSocket.model.send.SocketConfig
import com.meldarex.video.sdk.webSocket.model.send.SocketConfigOffer
import com.meldarex.video.sdk.webSocket.model.send.SocketMessage
import com.meldarex.video.sdk.webSocket.model.send.SocketTrickle
import com.meldarex.video.sdk.webSocket.model.send.Stream
import com.meldarex.video.sdk.webSocket.model.send.StreamData
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackError
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackEvent
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackSuccess
import com.meldarex.video.sdk.webSocket.model.send.WebSocketTransaction
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.StreamConfig
import com.meldarex.video.sdk.webSocket.model.ui.StreamStatus
import com.meldarex.video.sdk.webSocket.model.ui.Subscription
import com.meldarex.video.sdk.webSocket.model.ui.SubscriptionStatus
import com.meldarex.video.meldarex_video.BuildConfig

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

import timber.log.Timber

/**
 * As a data class, equals and hashCode are built from the seven constructor properties. Several of
 * these are var (participantId, isSelf, publishingId, streamKey), and some methods below reassign
 * publishingId and streamKey, so an instance's hash can change while it is in use.
 */
data class VideoPluginHandler(
    val context: Context,
    val session: Session,
    val videoPluginHandlerListener: VideoPluginHandlerListener,
    var participantId: String,
    var isSelf: Boolean,
    var publishingId: Long? = null,
    var streamKey: String? = null
) {
    /**
     * One Gson instance serializes DisplayParameters before base64 encoding, and in
     * joinToSubscribe it parses the remote display string back into DisplayParameters.
     */
    private val gson = Gson()

    /**
     * Each publish or unpublish call flips only its own flag and passes both flags to the
     * configure message, so an audio change keeps the current video state and a video change keeps
     * the audio state.
     */
    internal var audioEnabled = false
    internal var videoEnabled = false
    /**
     * Assigned only by publishVideo and publishVideoRoomAudio. Any method that builds StreamData
     * or Stream while streamKey is non-null reads it, so streamKey given in the constructor
     * without a prior publish call makes that read throw UninitializedPropertyAccessException.
     */
    lateinit var streamId: String
    /**
     * Created in init unless the SDK testing flag is set. It is replaced each time
     * createNewPeerConnection runs, and while it is null every peerConnection?. call below does
     * nothing.
     */
    var peerConnection: Peer? = null
    /**
     * Used on subscriber handlers. It stays NEVER_REQUESTED until the first START or PAUSE
     * succeeds, is set to PENDING while requestSubscriptionStart waits for a reply, and becomes
     * STARTED or PAUSED through updatePublisherStatus or the START failure paths.
     */
    var subscriptionStatus = SubscriptionStatus.NEVER_REQUESTED

    // Available only for publishers
    var videoRoomStreamingHandleId: Long? = null

    /**
     * The handle that the peer connection negotiates on. On the publishing path it is the
     * streaming handle, and on the subscribing path it is the handle from attachToSubscribe. ICE
     * trickles, the SDP offer and subscriber START/PAUSE requests all go to it.
     */
    var handleId: Long? = null
    /**
     * A handle separate from the streaming one, used only to join the room and receive the
     * publishers list.
     */
    private var videoRoomUpdatesHandleId: Long? = null
    /**
     * Holds the last DisplayParameters JSON. Each join or configure builder overwrites it before
     * base64 encoding, so it always reflects the most recent request built.
     */
    private lateinit var mDisplayString: String
    /**
     * Kept from attachVideoRoomForStreaming so that the configure reply after the SDP answer can
     * pass it back through listener.updateStream.
     */
    private var publishConfigHelper: PublishConfigHelper? = null

    /**
     * Local ICE candidates are trickled only while this is true.
     */
    var firstInit = true
    var stream: MediaStream? = null
    var surfaceViewRenderer: SurfaceViewRenderer? = null
    /**
     * Becomes true on the first onTrack callback, whether or not that callback carried a track.
     */
    var providesStats = false

    init {
        // When the SDK testing flag is set, no Peer is created, so all peer operations are skipped
        // until createNewPeerConnection is called explicitly.
        if (!BuildConfig.IS_SDK_TESTING.get()) createNewPeerConnection()
    }

    internal companion object VideoPluginHandlerConstants {
        /**
         * All three attach methods send this plugin name, so each one gets its own handle on the
         * same plugin inside the session.
         */
        private const val VIDEOROOM_PLUGIN = "janus.plugin.videoroom"
    }

    /**
     * Builds an observer whose callbacks read handleId, participantId and streamKey at the moment
     * each event arrives, not when the observer is created. It then creates a new Peer with that
     * observer. initVideoRoomAVStreamPublisher is called without checking isSelf, so subscriber
     * handlers run it too.
     */
    fun createNewPeerConnection() {
        val peerConnectionObserver = object : PeerConnectionObserver() {
            override fun onIceCandidate(iceCandidate: IceCandidate?) {
                super.onIceCandidate(iceCandidate)
                // sendTrickleVideoRoom drops the candidate when handleId is still null, so
                // candidates gathered before an attach succeeds are never sent.
                if (firstInit && iceCandidate != null) sendTrickleVideoRoom(iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, handleId)
            }

            override fun onAddStream(stream: MediaStream?) {
                // IMPLEMENT if needed
                Timber.tag("VideoPluginHandler").d("onAddStream")
                super.onAddStream(stream)
            }

            override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                super.onAddTrack(rtpReceiver, mediaStreams)
                Timber.tag("VideoPluginHandler").d("onAddTrack ${mediaStreams?.size}")
            }

            override fun onRemoveStream(stream: MediaStream?) {
                // IMPLEMENT if needed
                super.onRemoveStream(stream)
                Timber.tag("VideoPluginHandler").d("onRemoveStream(): $stream")
            }

            override fun onTrack(peerConnectionTransceiver: RtpTransceiver?) {
                super.onTrack(peerConnectionTransceiver)
                Timber.tag("VideoPluginHandler").d("onTrack(): $peerConnectionTransceiver")

                // A remote track reaches the UI only when streamKey is known. Video tracks are
                // enabled first, and audio tracks are handed over with setEnabled(false).
                val mediaStreamTrack = peerConnectionTransceiver?.receiver?.track()
                if (mediaStreamTrack != null) {
                    if (mediaStreamTrack.kind() == MediaStreamTrack.VIDEO_TRACK_KIND) {
                        mediaStreamTrack.setEnabled(true)
                        Timber.tag("VideoPluginHandler").d("Adding regular video track for $participantId")
                        // The kind check just above makes the VideoTrack cast hold.
                        streamKey?.let { videoPluginHandlerListener.onAddVideoTrack(participantId, it, mediaStreamTrack as VideoTrack) }
                    }
                }
                // The safe-call comparison is true only for a non-null audio track, so the
                // AudioTrack cast below never sees null.
                if (mediaStreamTrack?.kind() == MediaStreamTrack.AUDIO_TRACK_KIND) {
                    Timber.tag("VideoPluginHandler").d("Adding audio track $mediaStreamTrack to $participantId")
                    (mediaStreamTrack as AudioTrack).setEnabled(false)
                    streamKey?.let { videoPluginHandlerListener.onAddAudioTrack(participantId, it, mediaStreamTrack) }
                }
                providesStats = true
            }

            override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
                super.onSignalingChange(signalingState)
                signalingState?.let { Timber.tag("VideoPluginHandler").d("onSignalingChange $signalingState") }
            }

            override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                super.onIceConnectionChange(iceConnectionState)
                Timber.tag("VideoPluginHandler").d("onIceConnectionChange $iceConnectionState")
            }

            override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                super.onIceGatheringChange(iceGatheringState)
                Timber.tag("VideoPluginHandler").d("onIceGatheringChange $iceGatheringState")
                // When gathering reaches COMPLETE, the end-of-candidates trickle goes to the
                // current handleId and is dropped if that handle is null.
                if (iceGatheringState!! == PeerConnection.IceGatheringState.COMPLETE) sendTrickleCompleteVideoRoom(handleId)
            }

            override fun onRenegotiationNeeded() {
                super.onRenegotiationNeeded()
                Timber.tag("VideoPluginHandler").d("onRenegotiation needed")
            }
        }

        // Replaces any previous Peer reference. The old instance is not closed here.
        peerConnection = Peer(context, peerConnectionObserver)
        peerConnection!!.initVideoRoomAVStreamPublisher()
    }

    private fun removeCurrentAudioTrack() {
        peerConnection?.removeAudioTrack()
    }

    private fun updateLocalAudioCapture(mediaStreamTrack: AudioTrack) {
        peerConnection?.startUnifiedPlanLocalAudioCapture(mediaStreamTrack)
    }

    /**
     * Stores the renderer and then switches to the main dispatcher to rebind it. Exceptions thrown
     * inside the launched block are caught by the handler and only logged.
     */
    internal fun initSurface(surface: SurfaceViewRenderer) {
        this.surfaceViewRenderer = surface
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Timber.tag("VideoPluginHandler").d("CoroutineExceptionHandler: $throwable")
        }
        CoroutineScope(Dispatchers.Main).launch(exceptionHandler) {
            peerConnection?.let { peerConnection ->
                Timber.tag("VideoPluginHandler").d("Init tile surface ${surface.hashCode()} on $peerConnection. ParticipantId ${this@VideoPluginHandler.participantId.substring(31)}")
                // The surface is released before it is initialised, so calling initSurface again
                // on the same renderer first goes through release.
                peerConnection.releaseSurfaceView(surface)
                peerConnection.initSurfaceView(surface)
                delay(100)
            }
        }
    }

    /**
     * First step of the updates path. On success the handle is stored both here and on the
     * session, and then the room join follows. Without a session id or token nothing is sent, so
     * neither callback runs.
     */
    internal fun attachVideoRoomForUpdates() {
        val transactionId = randomString(12)

        val attachTransaction = WebSocketTransaction()
        attachTransaction.transactionId = transactionId
        attachTransaction.success = object : TransactionCallbackSuccess {
            override fun success(socketResponse: SocketSuccessResponse) {
                videoRoomUpdatesHandleId = socketResponse.data.id
                session.videoRoomUpdatesHandleId = socketResponse.data.id
                if (videoRoomUpdatesHandleId != null) {
                    joinVideoRoomForUpdates()
                } else {
                    Timber.tag("VideoPluginHandler").d("Socket Error :: mHandleId not available")
                }
            }
        }
        attachTransaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketAttach = SocketAttach(storedClientToken, transactionId, VIDEOROOM_PLUGIN, sessionId)
            session.send(socketAttach, attachTransaction)
        }
    }

    /**
     * Joins as a publisher on the updates handle, sending only the participant's display and no
     * stream data. The event reply gives this handler its publishingId and the list of current
     * publishers, which goes to the listener. An error tells the listener to apply the UNPUBLISH
     * state action.
     */
    internal fun joinVideoRoomForUpdates() {
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                Timber.tag("VideoPluginHandler").d("Socket Message :: $socketEventResponse")
                // A reply with no plugindata, or with another body type, makes this cast throw
                // inside the callback.
                val data = socketEventResponse.plugindata?.data as PluginDataBody.AttendeesDataBody
                publishingId = data.id
                videoPluginHandlerListener.processPublishersList(data.publishers as MutableList)
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                videoPluginHandlerListener.updateRoomStateFromVideoRoom(StateAction.UNPUBLISH.action)
            }
        }

        // The display is the session participant id serialized to JSON and then base64 encoded.
        // With no stream data it carries no media flags.
        val displayParameters = DisplayParameters(session.mParticipantId.toString())
        mDisplayString = gson.toJson(displayParameters)
        val sendMessageBody = SendVideoRoomMessageBody(
            null,
            mDisplayString.encodeBase64(),
            PTypeAction.PUBLISHER.ptype,
            RequestAction.JOIN.request,
            session.mRoomId.toString()
        )

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        // videoRoomUpdatesHandleId is set by the attach success just before this call, so calling
        // the join directly before any attach sends nothing.
        if (sessionId != null && storedClientToken != null && videoRoomUpdatesHandleId != null) {
            val socketMessage = SocketMessage(storedClientToken, transactionId, sessionId, videoRoomUpdatesHandleId!!, sendMessageBody)
            session.send(socketMessage, transaction)
        }
    }

    /**
     * On attach success the same id is written to videoRoomStreamingHandleId, to the session and
     * to handleId. This lets configure messages (streaming id) and the SDP offer and ICE trickles
     * (handleId) reach one handle. The join runs even if the id is null, but it then sends
     * nothing.
     */
    internal fun attachVideoRoomForStreaming(publishConfigHelper: PublishConfigHelper) {
        this.publishConfigHelper = publishConfigHelper
        val transactionId = randomString(12)

        val attachTransaction = WebSocketTransaction()
        attachTransaction.transactionId = transactionId
        attachTransaction.success = object : TransactionCallbackSuccess {
            override fun success(socketResponse: SocketSuccessResponse) {
                videoRoomStreamingHandleId = socketResponse.data.id
                session.videoRoomStreamingHandleId = socketResponse.data.id
                handleId = socketResponse.data.id
                joinVideoRoomForStreaming()
            }
        }
        attachTransaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketAttach = SocketAttach(storedClientToken, transactionId, VIDEOROOM_PLUGIN, sessionId)
            session.send(socketAttach, attachTransaction)
        }
    }

    /**
     * Joins the room as a publisher on the streaming handle. The event reply stores publishingId
     * and starts the SDP offer, so that offer always comes after a successful join.
     */
    internal fun joinVideoRoomForStreaming() {
        val transactionId = randomString(12)

        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        // The join announces the stream with audio and video both false. The real flags go out
        // later with the offer and the configure messages.
        val streamData = if (streamKey != null) StreamData(streamId, streamKey!!, false, false) else null
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                Timber.tag("VideoPluginHandler").d("Join videoroom success: $socketEventResponse")
                val data = socketEventResponse.plugindata?.data as PluginDataBody.AttendeesDataBody
                publishingId = data.id
                onReadyToOfferSDP()
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        val displayParameters = DisplayParameters(session.mParticipantId.toString(), stream = streamData)
        mDisplayString = gson.toJson(displayParameters)
        val sendMessageBody = SendVideoRoomMessageBody(
            null,
            mDisplayString.encodeBase64(),
            PTypeAction.PUBLISHER.ptype,
            RequestAction.JOIN.request,
            session.mRoomId.toString()
        )

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null && videoRoomStreamingHandleId != null) {
            val socketMessage = SocketMessage(storedClientToken, transactionId, sessionId, videoRoomStreamingHandleId!!, sendMessageBody)
            session.send(socketMessage, transaction)
        }
    }

    /**
     * Example: with audio already on, publishVideo sets videoEnabled=true and sends
     * configure(video=true, audio=true) with the audio bridge follow-up. When the helper has a
     * video track, an update first removes the current track, and then the new one goes to the
     * listener. Local capture starts even if the helper has no video track.
     */
    fun publishVideo(publishConfigHelper: PublishConfigHelper, selfParticipant: Participant?, isUpdate: Boolean) {
        streamId = publishConfigHelper.streamId
        streamKey = publishConfigHelper.streamKey
        videoEnabled = true
        publishConfigHelper.videoTrack?.let { videoTrack ->
            if (isUpdate) peerConnection?.removeVideoTrack()
            streamKey?.let { videoPluginHandlerListener.onAddVideoTrack(participantId, it, videoTrack) }
        }
        peerConnection?.startUnifiedPlanLocalVideoCapture(publishConfigHelper)
        sendWebSocketVideoRoomConfigMessage(videoEnabled, audioEnabled, sendAudioBridgeConfig = true)
        selfParticipant?.let { peerConnection?.assignParticipantDetails(it) }
    }

    /**
     * Only the video flag changes, so the configure message still announces the current audio
     * state. The audio bridge follow-up is requested here as well.
     */
    fun unpublishVideo() {
        videoEnabled = false
        peerConnection?.removeVideoTrack()
        sendWebSocketVideoRoomConfigMessage(videoEnabled, audioEnabled, sendAudioBridgeConfig = true)
    }

    /**
     * When updating, the old audio track is removed before the new one is captured, so two audio
     * tracks are never added together. Unlike the video methods, this does not request the audio
     * bridge follow-up.
     */
    fun publishVideoRoomAudio(publishConfigHelper: PublishConfigHelper, selfParticipant: Participant?, updating: Boolean) {
        streamId = publishConfigHelper.streamId
        streamKey = publishConfigHelper.streamKey
        audioEnabled = true
        if (updating) removeCurrentAudioTrack()
        publishConfigHelper.audioTrack?.let { audioTrack ->
            updateLocalAudioCapture(audioTrack)
            streamKey?.let { videoPluginHandlerListener.onAddAudioTrack(participantId, it, audioTrack) }
        }
        sendWebSocketVideoRoomConfigMessage(videoEnabled, audioEnabled)
        selfParticipant?.let { peerConnection?.assignParticipantDetails(it) }
    }

    /**
     * Clears only the audio flag and removes the track. The configure message keeps announcing the
     * current video state.
     */
    fun unpublishVideoRoomAudio() {
        audioEnabled = false
        removeCurrentAudioTrack()
        sendWebSocketVideoRoomConfigMessage(videoEnabled, audioEnabled)
    }

    /**
     * Creates an offer through the Peer. On success it sends the SDP together with the current
     * enabled fields. Set and create failures are only logged, so publishing stops there without
     * any retry.
     */
    internal fun onReadyToOfferSDP() {
        peerConnection?.createOfferForSdp(object : SdpObserver {
            override fun onSetFailure(error: String?) {
                Timber.tag("VideoPluginHandler").d("onSetFailure [%s]", error)
            }

            override fun onSetSuccess() {
                Timber.tag("VideoPluginHandler").d("onSetSuccess")
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                Timber.tag("VideoPluginHandler").d("onCreateSuccess")
                sendWebSocketSdpOffer(audioEnabled, videoEnabled, sessionDescription!!.description)
            }

            override fun onCreateFailure(error: String?) {
                Timber.tag("VideoPluginHandler").d("onCreateFailure [%s]", error)
            }
        }, true, true)
    }

    /**
     * The audioEnabled and videoEnabled parameters shadow the fields. onReadyToOfferSDP passes the
     * field values. The configure body and the display both carry the same flags, and the offer is
     * sent on handleId.
     */
    internal fun sendWebSocketSdpOffer(audioEnabled: Boolean, videoEnabled: Boolean, sdp: String) {
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId

        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                Timber.tag("VideoPluginHandler").d("First Config Answer Received :: $socketEventResponse ")
                // The reply has to carry a jsep. If it has none, the !! throws inside the callback
                // and no answer is applied.
                onSdpAnswerReceived(socketEventResponse.jsep!!.sdp)
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        val streamData = if (streamKey != null) StreamData(streamId, streamKey!!, audioEnabled, videoEnabled) else null
        val displayParameters = DisplayParameters(session.mParticipantId.toString(), stream = streamData)
        mDisplayString = gson.toJson(displayParameters)
        val sendJsep = JsepBody(
            SdpType.OFFER.type,
            sdp
        )
        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null && handleId != null) {
            val socketConfigOffer = SocketConfigOffer(
                storedClientToken,
                transactionId,
                sessionId,
                handleId!!,
                ConfigBody(

                    ConfigRequestType.CONFIGURE.type,
                    mDisplayString.encodeBase64(),
                    audioEnabled,
                    videoEnabled
                ),
                sendJsep
            )
            session.send(socketConfigOffer, transaction)
        }
    }

    /**
     * Applies the server's answer and then sends configure with both flags false and
     * publishRemainingTracks=true. That reply passes the stored helper to listener.updateStream.
     * These false arguments do not change the audioEnabled or videoEnabled fields.
     */
    fun onSdpAnswerReceived(sdp: String) {
        val description = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        peerConnection?.onRemoteSessionReceived(description, "VideoPluginHandler")
        sendWebSocketVideoRoomConfigMessage(false, false, publishRemainingTracks = true)
    }

    /**
     * The parameter order here is video first and then audio, while StreamData, Stream and
     * ConfigBody take audio first. The listener's stream data is updated before the server replies
     * and is not reverted if the request fails. A failure tells the listener to apply the
     * ADD_PARTICIPANT state action.
     */
    internal fun sendWebSocketVideoRoomConfigMessage(
        videoEnabled: Boolean,
        audioEnabled: Boolean,
        sendAudioBridgeConfig: Boolean = false,
        publishRemainingTracks: Boolean = false
    ) {
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId

        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                // Uses the audio flag of this message. Only publishVideo and unpublishVideo set
                // sendAudioBridgeConfig.
                if (sendAudioBridgeConfig) {
                    Timber.tag("VideoPluginHandler").d("Send AudioBridge config if needed")
                    videoPluginHandlerListener.sendAudioBridgeConfigFromVideo(audioEnabled)
                }
                // Only onSdpAnswerReceived sets publishRemainingTracks, and it has an effect only
                // after attachVideoRoomForStreaming has stored a helper.
                if (publishRemainingTracks && publishConfigHelper != null) videoPluginHandlerListener.updateStream(publishConfigHelper!!)
            }
        }

        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                videoPluginHandlerListener.updateRoomStateFromVideoRoom(StateAction.ADD_PARTICIPANT.action)
            }
        }

        val streamData = if (streamKey != null) StreamData(streamId, streamKey!!, audioEnabled, videoEnabled) else null
        // The local Stream is built only when streamKey is known. It is labelled "local" and
        // carries the session participant id.
        val stream = streamKey?.let { Stream(streamId, it, session.mParticipantId.toString(), "local", audioEnabled, videoEnabled) }

        // The listener is updated only after a join has supplied publishingId. Before that, the
        // local stream state is not reported.
        publishingId?.let { publishingId ->
            stream?.let { videoPluginHandlerListener.updateStreamData(publishingId, it) }
        }

        val displayParameters = DisplayParameters(session.mParticipantId.toString(), stream = streamData)
        mDisplayString = gson.toJson(displayParameters)

        val storedClientToken = session.storedClientToken
        // Configure messages always go to the streaming handle, even on subscriber handlers. If
        // that handle was never set, nothing is sent, but the listener update above has already
        // happened.
        val videoRoomHandleId = videoRoomStreamingHandleId
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null && videoRoomHandleId != null) {
            val socketConfig = SocketConfig(
                storedClientToken,
                transactionId,
                sessionId,
                videoRoomHandleId,
                ConfigBody(

                    ConfigRequestType.CONFIGURE.type,
                    mDisplayString.encodeBase64(),
                    audioEnabled,
                    videoEnabled
                )
            )
            session.send(socketConfig, transaction)
        }
    }

    /**
     * Starts the subscriber path. The new id goes into handleId, not into the streaming handle,
     * and the join follows only when it is non-null. publishingId must already hold the remote
     * feed id, because joinToSubscribe sends it as the feed.
     */
    internal fun attachToSubscribe() {
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.success = object : TransactionCallbackSuccess {
            override fun success(socketResponse: SocketSuccessResponse) {
                handleId = socketResponse.data.id
                Timber.tag("VideoPluginHandler").d("newPublisherTransmitting(): attachToSubscribe $publishingId $handleId")
                if (handleId != null) {
                    joinToSubscribe()
                }
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketAttach = SocketAttach(storedClientToken, transactionId, VIDEOROOM_PLUGIN, sessionId)
            session.send(socketAttach, transaction)
        }
    }

    /**
     * Joins as a subscriber to the publishingId feed with no display. The reply carries the
     * server's offer and the publisher's base64 display. That display is parsed for the remote
     * audio and video flags, which go on to the answer and to the later pause.
     */
    internal fun joinToSubscribe() {
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                Timber.tag("VideoPluginHandler").d("newPublisherTransmitting(): joinToSubscribe $publishingId $handleId")
                Timber.tag("VideoPluginHandler").d("Socket Message :: $socketEventResponse")
                val data = socketEventResponse.plugindata?.data as PluginDataBody.DisplayDataBody
                val displayParameters = gson.fromJson(data.display.decodeBase64(), DisplayParameters::class.java)
                // Example: a remote display with stream audio=true and video=false passes true and
                // false on. A display with no stream passes null for both, and socketSdpAnswer
                // treats that as no media.
                canAnswerWithLocalSDP(socketEventResponse.jsep!!.sdp, handleId!!, displayParameters.stream?.isAudioEnabled, displayParameters.stream?.isVideoEnabled)
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }
        val body = SendVideoRoomMessageBody(
            publishingId,
            null,
            PTypeAction.SUBSCRIBER.ptype,
            RequestAction.JOIN.request,
            session.mRoomId.toString()
        )

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null && handleId != null) {
            val socketMessage = SocketMessage(storedClientToken, transactionId, sessionId, handleId!!, body)
            session.send(socketMessage, transaction)
        }
    }

    /**
     * Sets the remote offer and then asks the Peer for an answer. It does not wait for
     * onSetSuccess. The handleId parameter is captured, so the answer goes to the handle the offer
     * came from even if the field changes later.
     */
    internal fun canAnswerWithLocalSDP(sdp: String, handleId: Long, remoteAudioEnabled: Boolean?, remoteVideoEnabled: Boolean?) {
        peerConnection?.onRemoteSessionReceived(SessionDescription(SessionDescription.Type.OFFER, sdp), "VideoPluginHandler")
        peerConnection?.answer(object : SdpObserver {
            override fun onSetFailure(error: String?) {
                Timber.tag("VideoPluginHandler").d("onSetFailure [%s]", error)
            }

            override fun onSetSuccess() {
                Timber.tag("VideoPluginHandler").d("onSetSuccess")
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                Timber.tag("VideoPluginHandler").d("onCreateSuccess subscription status= $subscriptionStatus")
                socketSdpAnswer(sessionDescription!!.description, handleId, remoteAudioEnabled, remoteVideoEnabled)
            }

            override fun onCreateFailure(error: String?) {
                Timber.tag("VideoPluginHandler").d("onCreateFailure [%s]", error)
            }
        })
    }

    /**
     * Sends START with the local answer. On an "ok" reply, a feed that has any media and has never
     * been requested by the UI is paused right away, so no media flows until
     * requestSubscriptionStart. The START error path only logs, and the status stays unchanged.
     */
    internal fun socketSdpAnswer(sdp: String, handleId: Long, audioEnabled: Boolean?, videoEnabled: Boolean?) {
        Timber.tag("VideoPluginHandler").d("sdpAnswer request to start")
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                Timber.tag("VideoPluginHandler").d("Handling joining started request $handleId")
                val data = socketEventResponse.plugindata?.data as PluginDataBody.VideoRoomDataBody
                if (data.started == "ok") {
                    // The == true comparisons count null as false. Example: audio=null and
                    // video=true leads to a pause, while false and false, or null and null, leave
                    // the status at NEVER_REQUESTED.
                    if (audioEnabled == true || videoEnabled == true) {
                        if (subscriptionStatus == SubscriptionStatus.NEVER_REQUESTED) {
                            Timber.tag("VideoPluginHandler").d("Start successfuly, now pause until UI subscribes to it")
                            pauseStream(handleId, audioEnabled, videoEnabled)
                        }
                    } else {
                        Timber.tag("VideoPluginHandler").d("Video and audio are not enabled for this remote. Nothing to be done")
                    }
                }
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Paused request failed")
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketAnswer = SocketConfigOffer(
                storedClientToken,
                transactionId,
                sessionId,
                handleId,
                ConfigBody(

                    ConfigRequestType.START.type,
                    room = session.mRoomId.toString()

                ),
                JsepBody(
                    SdpType.ANSWER.type,
                    sdp
                )
            )
            session.send(socketAnswer, transaction)
        }
    }

    /**
     * Both NEVER_REQUESTED and PAUSED let a START through. The flags in streamConfig become the
     * requested audio and video and are later reported back through updatePublisherStatus.
     */
    internal fun requestSubscriptionStart(streamConfig: StreamConfig) {
        // Setting PENDING before sending means a second call is ignored while a START is in
        // flight. An "ok" reply moves the status on to STARTED; an error or a non-ok reply puts it
        // back to PAUSED, so a later call asks again. With no handleId, nothing is sent and the
        // status is unchanged.
        if (subscriptionStatus != SubscriptionStatus.STARTED && subscriptionStatus != SubscriptionStatus.PENDING) {
            handleId?.let { handleId ->
                Timber.tag("VideoPluginHandler").d("subscribe() issuing START")
                subscriptionStatus = SubscriptionStatus.PENDING
                startStream(handleId, requestAudio = streamConfig.audioEnabled, requestVideo = streamConfig.videoEnabled)
            }
        }
    }

    /**
     * Only a STARTED subscription is paused. No in-flight state is set, so two quick calls each
     * send a PAUSE. Because no flags are passed, the pause reply produces only the subscription
     * update and no audio or video state callbacks.
     */
    internal fun requestSubscriptionPause() {
        if (subscriptionStatus == SubscriptionStatus.STARTED) {
            handleId?.let { handleId ->
                Timber.tag("VideoPluginHandler").d("unsubscribe() issuing PAUSE")
                pauseStream(handleId)
            }
        }
    }

    /**
     * Sends START on the given subscriber handle with a null display, the requested audio and
     * video flags, and the room id. On "ok" the same requested flags go to updatePublisherStatus.
     */
    internal fun startStream(handleId: Long, requestAudio: Boolean, requestVideo: Boolean) {
        Timber.tag("VideoPluginHandler").d("Requesting Start")
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                val data = socketEventResponse.plugindata?.data as PluginDataBody.VideoRoomDataBody
                Timber.tag("VideoPluginHandler").d("Handling start request $data")
                // The status moves to STARTED only on an "ok" reply.
                if (data.started == "ok") updatePublisherStatus(handleId, SubscriptionStatus.STARTED, requestAudio, requestVideo)
                else subscriptionStatus = SubscriptionStatus.PAUSED
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Started request failed")
                subscriptionStatus = SubscriptionStatus.PAUSED
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketConfig = SocketConfig(
                storedClientToken,
                transactionId,
                sessionId,
                handleId,
                ConfigBody(

                    ConfigRequestType.START.type,
                    null,
                    requestAudio,
                    requestVideo,
                    null,
                    session.mRoomId.toString()
                )
            )
            session.send(socketConfig, transaction)
        }
    }

    /**
     * The flags are optional. socketSdpAnswer passes the remote's flags so the UI learns its media
     * state, and requestSubscriptionPause passes none. Only an "ok" reply changes state. Any other
     * reply, or an error, leaves subscriptionStatus as it was.
     */
    internal fun pauseStream(handleId: Long, audioEnabled: Boolean? = null, videoEnabled: Boolean? = null) {
        Timber.tag("VideoPluginHandler").d("Requesting Pause")
        val transactionId = randomString(12)
        val transaction = WebSocketTransaction()
        transaction.transactionId = transactionId
        transaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                val data = socketEventResponse.plugindata?.data as PluginDataBody.VideoRoomDataBody
                Timber.tag("VideoPluginHandler").d("Handling pause request $data")
                if (data.paused == "ok") updatePublisherStatus(handleId, SubscriptionStatus.PAUSED, audioEnabled, videoEnabled)
            }
        }
        transaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag("VideoPluginHandler").d("Started request failed")
            }
        }

        val storedClientToken = session.storedClientToken
        val sessionId = session.sessionId
        if (sessionId != null && storedClientToken != null) {
            val socketConfig = SocketConfig(
                storedClientToken,
                transactionId,
                sessionId,
                handleId,
                ConfigBody(

                    ConfigRequestType.PAUSE.type,
                    room = session.mRoomId.toString()
                )
            )
            session.send(socketConfig, transaction)
        }
    }

    /**
     * The subscriptionStatus parameter shadows the field, so this.subscriptionStatus is needed.
     * Example: STARTED with audio=true, video=false and a set streamKey leads to
     * onUpdateVideoState(DISABLED), then onUpdateAudioState(ENABLED), then
     * updateSubscription(Subscription(handleId, STARTED)).
     */
    internal fun updatePublisherStatus(handleId: Long, subscriptionStatus: SubscriptionStatus, audioEnabled: Boolean?, videoEnabled: Boolean?) {
        Timber.tag("VideoPluginHandler").d("updatedPublisherStatus() $handleId $subscriptionStatus")
        this.subscriptionStatus = subscriptionStatus
        // A null flag or streamKey skips that state callback. The subscription update below is
        // always sent.
        videoEnabled?.let { enabled ->
            val streamStatus = if (enabled) StreamStatus.ENABLED else StreamStatus.DISABLED
            streamKey?.let { videoPluginHandlerListener.onUpdateVideoState(participantId, publishingId, streamStatus, it) }
        }
        audioEnabled?.let { enabled ->
            val streamStatus = if (enabled) StreamStatus.ENABLED else StreamStatus.DISABLED
            streamKey?.let { videoPluginHandlerListener.onUpdateAudioState(participantId, publishingId, streamStatus, it) }
        }

        videoPluginHandlerListener.updateSubscription(Subscription(handleId, subscriptionStatus))
    }

    /**
     * Sent without a transaction, so any reply or error for a trickle is not handled here. A null
     * handle drops the candidate silently.
     */
    internal fun sendTrickleVideoRoom(candidateInfo: String, sdpMid: String, sdpMLineIndex: Int, handleId: Long?) {
        handleId?.let {
            val transactionId = randomString(12)
            val storedClientToken = session.storedClientToken
            val sessionId = session.sessionId
            if (sessionId != null && storedClientToken != null) {
                val socketTrickle = SocketTrickle(
                    storedClientToken,
                    transactionId,
                    sessionId,
                    it,
                    Candidate(candidateInfo, sdpMid, sdpMLineIndex)
                )
                session.send(socketTrickle)
            }
        }
    }

    /**
     * The candidate has a null line, mid and index and the trailing flag set to true. It is sent
     * without a transaction and only when a handle is present.
     */
    internal fun sendTrickleCompleteVideoRoom(handleId: Long? = null) {
        handleId?.let {
            val transactionId = randomString(12)
            val storedClientToken = session.storedClientToken
            val sessionId = session.sessionId
            if (sessionId != null && storedClientToken != null) {
                val socketTrickle = SocketTrickle(
                    storedClientToken,
                    transactionId,
                    sessionId,
                    it,
                    Candidate(null, null, null, true)
                )
                session.send(socketTrickle)
            }
        }
    }
}
