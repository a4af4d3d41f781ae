/*
 * Keeps one client connection to a media server over a WebSocket, sending JSON requests and
 * routing each incoming frame either to a waiting transaction callback or to the SessionListener.
 * connect builds the OkHttp client and socket; when the socket opens and a client token is already
 * stored, createSession asks for a session, and its success callback records sessionId and starts
 * a keep-alive loop on the main looper. Each frame is classified first by its "janus" field in
 * parseSocketResponseFromJson, then by the keys inside plugindata.data in parsePluginData. Replies
 * carrying a known transaction id go to the matching callback in the transactions map, while
 * events without one go to handleEventGlobally, which filters most of them by the handle id fields
 * the caller sets. Closing or failure ends in destroy, which closes the socket, shuts down the
 * client and stops the keep-alive.
 */
package com.meldarex.video.sdk.session

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.utilities.decodeBase64
import com.meldarex.video.sdk.utilities.randomString
import com.meldarex.video.sdk.webSocket.model.receive.ErrorCode
import com.meldarex.video.sdk.webSocket.model.receive.ErrorMessage
import com.meldarex.video.sdk.webSocket.model.receive.ParamResponse
import com.meldarex.video.sdk.webSocket.model.receive.PluginData
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.SocketAckResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketDetached
import com.meldarex.video.sdk.webSocket.model.receive.SocketError
import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketHangupResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketMediaResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSlowlinkResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketWebRtcUpResponse
import com.meldarex.video.sdk.webSocket.model.receive.WebSocketMessageType
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.ExternalData
import com.meldarex.video.sdk.webSocket.model.send.JsepBody
import com.meldarex.video.sdk.webSocket.model.send.SocketCreate
import com.meldarex.video.sdk.webSocket.model.send.SocketDetach
import com.meldarex.video.sdk.webSocket.model.send.SocketHangup
import com.meldarex.video.sdk.webSocket.model.send.SocketInfo
import com.meldarex.video.sdk.webSocket.model.send.SocketKeepAlive
import com.meldarex.video.sdk.webSocket.model.send.SocketSwitch
import com.meldarex.video.sdk.webSocket.model.send.SwitchMessageBody
import com.meldarex.video.sdk.webSocket.model.send.SwitchRequestAction
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackError
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackEvent
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackSuccess
import com.meldarex.video.sdk.webSocket.model.send.WebSocketTransaction
import com.meldarex.video.meldarex_video.BuildConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

/**
 * host_address and port form the wss URL together with the room id. sessionListener receives every
 * status change and room event. As a CoroutineScope, the class runs connect's launch on the
 * coroutineContext declared below.
 */
class Session internal constructor(
    private val host_address: String,
    private val port: Int,
    private val sessionListener: SessionListener
) : CoroutineScope {

    /**
     * Included in every outgoing request. While it is null, each sender below skips its send
     * entirely, and onOpen does not create a session.
     */
    internal var storedClientToken: String? = null

    private val gson = Gson()

    /**
     * Cancelled in destroy. coroutineContext below holds only the dispatcher, so coroutines
     * started by connect are not children of this job.
     */
    private var job: Job = SupervisorJob()

    /**
     * Assigned inside connect's coroutine. destroy checks socket before touching either field.
     * send reads socket directly, so calling it before connect has assigned the socket throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var client: OkHttpClient

    private lateinit var socket: WebSocket

    /**
     * Dispatchers.Default, so the body of connect runs on a background thread pool rather than on
     * the caller's thread.
     */
    override var coroutineContext: CoroutineDispatcher = Dispatchers.Default
    /**
     * Set from the data id of the create reply in createSession. Until then, keepAlive,
     * socketHangup, socketDetach and socketSwitchUser send nothing.
     */
    internal var sessionId: Long? = null
    /**
     * The AudioBridge "joined" and "event" branches of handleEventGlobally accept only frames
     * whose sender equals this id.
     */
    var participantsHandleId: Long? = null
    /**
     * The handle that socketHangup and socketDetach address. Both send nothing while it is null.
     */
    var videoRoomStreamingHandleId: Long? = null
    /**
     * Publisher lists, display updates, leaving and audio moderation events are accepted only when
     * their sender equals this id. Any other sender, or any frame that arrives before this is set,
     * is dropped.
     */
    var videoRoomUpdatesHandleId: Long? = null
    /**
     * Set from a joining event whose decoded display carries this client's own mParticipantId.
     */
    internal var mLocalIdentifier: Long? = null
    /**
     * Only talking updates from this handle are reported. Talking updates arriving while it is
     * null are dropped.
     */
    internal var mAudioBridgeHandleId: Long? = null
    /**
     * A leaving notice for this id is logged and not reported as a publisher leaving.
     */
    internal var mSelfAudioBridgeId: Long? = null
    /**
     * Keyed by transaction string. Entries are added on the calling thread in createSession,
     * socketSwitchUser and send, then read and removed on the socket listener's thread.
     */
    private val transactions: ConcurrentHashMap<String, WebSocketTransaction> = ConcurrentHashMap()
    /**
     * Assigned in connect before the URL is built, and used as the path segment before "/janus".
     */
    lateinit var mRoomId: UUID
    var mExternalData: ExternalData? = null

    /**
     * Bound to the main looper, so fireKeepAlive, and the blocking send inside keepAlive, both run
     * on the main thread.
     */
    private var mHandler = Handler(Looper.getMainLooper())
    /**
     * The first read generates a random UUID and reports it to the listener once; later reads
     * return the same value. This first read can happen inside handleEventGlobally, when a joining
     * event is compared against it.
     */
    val mParticipantId by lazy {
        UUID.randomUUID().also {
            sessionListener.setSelfParticipantId(it.toString())
        }
    }
    /**
     * Read only by socketScreenShareDetach, which sends nothing while it is null.
     */
    private var mShareScreenHandleId: Long? = null

    /**
     * The initial room status is not reported while the SDK is under test
     */
    init {
        if (!BuildConfig.IS_SDK_TESTING.get())
            sessionListener.updateRoomStatus(Status.INITIALIZED)
    }

    /**
     * Returns the launched Job. CONNECTING is reported before anything else. newWebSocket returns
     * at once, and the listener's callbacks then arrive on OkHttp's own threads.
     */
    fun connect(roomID: UUID) = launch {
        sessionListener.updateRoomStatus(Status.CONNECTING)
        // The network interceptor logs headers and bodies at BODY level. The application
        // interceptor below adds the subprotocol header to the upgrade request.
        client = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .addInterceptor {
                val request = it.request().newBuilder()
                request.addHeader("Sec-WebSocket-Protocol", "janus-protocol")
                it.proceed(request.build())
            }
            .build()
        mRoomId = roomID
        val request: Request = Request.Builder()
            .url("wss://$host_address:$port/${mRoomId}/janus")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Timber.tag(TAG).i("Connected! $response")
                // A session is requested on open only when a token is already stored. Without one,
                // the socket stays open and no session id is ever set.
                if (storedClientToken != null) {
                    createSession()
                }
            }

            // Frames are handled one at a time on OkHttp's thread. Each branch either logs the
            // frame or settles a transaction, so a slow callback delays every later frame.
            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)
                Timber.tag(TAG).i("Message received! $text")

                // This is a substring test on the raw text. Any frame containing "error_message"
                // anywhere is logged as an ErrorMessage and then dropped before parsing, so no
                // transaction callback runs for it.
                if (text.contains("error_message")) {
                    val message = gson.fromJson(text, ErrorMessage::class.java)
                    Timber.tag(TAG).e("Error Message: $message")
                    return
                }

                val socketResponse = parseSocketResponseFromJson(text)
                Timber.tag(TAG).i("Socket response: $socketResponse")
                when (socketResponse) {
                    is SocketSuccessResponse -> {
                        Timber.tag(TAG).i("Socket success response: $socketResponse")
                        // The callback runs first and the entry is then removed. A transaction
                        // registered without a success callback stays in the map.
                        val transactionID: String = socketResponse.transaction
                        transactions[transactionID]?.let { transaction ->
                            transaction.success?.let { successMethod ->
                                successMethod.success(socketResponse)
                                transactions.remove(transactionID)
                            }
                        }
                    }

                    // A request the server refused ends its transaction with the error callback.
                    // Gson leaves transaction null on a frame without one, which reaches none.
                    is SocketError -> {
                        Timber.tag(TAG).i("Socket error response: $socketResponse")
                        socketResponse.transaction?.let { transactions.remove(it)?.error?.error(socketResponse) }
                    }

                    is SocketAckResponse -> {
                        Timber.tag(TAG).i("Socket has acknowledged $socketResponse")
                    }
                    is SocketWebRtcUpResponse -> {
                        Timber.tag(TAG).i("Socket has WebRTC $socketResponse")
                    }
                    is SocketMediaResponse -> {
                        Timber.tag(TAG).i("Socket has MediaReponse $socketResponse")
                    }
                    is SocketHangupResponse -> {
                        Timber.tag(TAG).i("Socket has Hangup $socketResponse")

                    }
                    is SocketSlowlinkResponse -> {
                        Timber.tag(TAG).i("Socket has SLOWLINK $socketResponse")
                    }
                    is SocketDetached -> {
                        Timber.tag(TAG).i("Socket has detached $socketResponse")
                    }
                    is SocketEventResponse -> {
                        Timber.tag(TAG).i("Socket event response: $socketResponse")
                        // Events that carry a transaction id settle that transaction. If the id is
                        // not in the map, for example because it was already removed, transaction
                        // is null and nothing runs.
                        val transactionID: String? = socketResponse.transaction
                        if (transactionID != null) {
                            Timber.tag(TAG).i("Event handled within transaction")
                            val transaction = transactions[transactionID]
                            if (socketResponse.plugindata?.data is PluginDataBody.PluginDataBodyError) {
                                //There was an error when sending the message
                                val pluginDataBodyError = socketResponse.plugindata.data
                                // The plugin's error_code and error text are wrapped in a
                                // SocketError, so callers handle plugin and server errors through
                                // one callback. The return skips the event callback. When no error
                                // callback exists, the entry stays in the map.
                                transaction?.error?.let { errorMethod ->
                                    val socketError = SocketError(
                                        ErrorCode(
                                            pluginDataBodyError.error_code,
                                            pluginDataBodyError.error
                                        ),
                                        janus = socketResponse.janus,
                                        session_id = socketResponse.session_id,
                                        transaction = transactionID
                                    )
                                    errorMethod.error(socketError)
                                    transactions.remove(transactionID)
                                }
                                return
                            }
                            // The event callback runs once, and the entry is then removed. A
                            // second event with the same id is ignored.
                            transaction?.event?.let { eventMethod ->
                                eventMethod.event(socketResponse)
                                transactions.remove(transactionID)
                            }
                        } else {
                            Timber.tag(TAG).i("Event handled globally")
                            handleEventGlobally(socketResponse)
                        }
                    }
                    else -> {
                        Timber.tag(TAG).i("Socket message NOT MAPPED: $socketResponse")
                    }
                }
            }

            // The server's close is answered, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
                Timber.tag(TAG).i("Socket is closing: $code :: $reason")
                // DISCONNECTING is reported before the close reply, and DISCONNECTED follows in
                // onClosed.
                sessionListener.updateRoomStatus(Status.DISCONNECTING)
                webSocket.close(WS_CLOSE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                Timber.tag(TAG).i("Socket is closed: $code :: $reason")
                sessionListener.updateRoomStatus(Status.DISCONNECTED)
                // destroy closes the already closed socket again and shuts down the client's
                // dispatcher, so this Session cannot reconnect through the same client.
                destroy()
            }

            // Like onClosed, a failed socket ends with destroy.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Timber.tag(TAG).i("Socket is closed: $response $t")
                sessionListener.updateRoomStatus(Status.DISCONNECTED)
                destroy()
            }
        })
    }

    /**
     * Dispatches on the concrete PluginDataBody subtype. Most branches check the frame's sender
     * against a handle id field, but the audio level, videoroom kick, codec and destroyed branches
     * do not.
     */
    internal fun handleEventGlobally(socketParamResponse: SocketEventResponse) {
        when (val data = socketParamResponse.plugindata?.data) {
            is PluginDataBody.JoiningDataBody -> {
                // The display value is base64 text holding DisplayParameters JSON; it is decoded
                // and then parsed.
                val participantDisplay = data.joining.display
                val participantDisplayData: DisplayParameters =
                    gson.fromJson(
                        participantDisplay.decodeBase64(),
                        DisplayParameters::class.java
                    )
                // When this client's own joining event arrives, its server-side id is kept as
                // mLocalIdentifier.
                if (participantDisplayData.participantId == mParticipantId.toString()) {
                    mLocalIdentifier = data.joining.id
                }
            }

            is PluginDataBody.AttendeesDataBody -> {
                Timber.tag(TAG).i("Attendees branch will handle publishers")
                val senderId: Long = socketParamResponse.sender
                if (videoRoomUpdatesHandleId == null || senderId != videoRoomUpdatesHandleId) {
                    return
                }
                //videoroom handles updates from publishers
                sessionListener.processPublishers(data.publishers as MutableList)
            }

            is PluginDataBody.AudioModerationEvent -> {
                val senderId: Long = socketParamResponse.sender
                if (videoRoomUpdatesHandleId == null || senderId != videoRoomUpdatesHandleId) {
                    return
                }
                Timber.tag(TAG).i("AudioModerationEvent received")
                // Only the exact value "muted" maps to true; every other value, including a
                // missing one, maps to false.
                sessionListener.onAudioModerationReceived(data.id, data.audio_moderation == "muted")
            }

            is PluginDataBody.DisplayDataBody -> {
                // The display data is decoded and parsed before the sender check. A frame from
                // another sender is therefore parsed and then dropped.
                val participantDisplay = data.display
                val participantDisplayData: DisplayParameters =
                    gson.fromJson(
                        participantDisplay.decodeBase64(),
                        DisplayParameters::class.java
                    )
                Timber.tag(TAG).i("We have received display related data, their ID is -> ${data.id}")
                val senderId = socketParamResponse.sender
                if (videoRoomUpdatesHandleId == null || senderId != videoRoomUpdatesHandleId) {
                    return
                }
                // Display updates without a stream object are not reported.
                participantDisplayData.stream?.let { stream ->
                    sessionListener.onVideoRoomUpdateDisplayData(
                        data.id,
                        participantDisplayData.participantId,
                        stream.key,
                        stream.isVideoEnabled,
                        stream.isAudioEnabled
                    )
                }
            }

            is PluginDataBody.LeavingDataBody -> {
                Timber.tag(TAG).i("Standard Leaving")
                val senderId: Long = socketParamResponse.sender
                if (videoRoomUpdatesHandleId == null || senderId != videoRoomUpdatesHandleId) {
                    return
                }
                sessionListener.onPublisherLeaving(data.leaving)
            }

            is PluginDataBody.CodecBody -> {
                Timber.tag(TAG).i("Socket event as CodecBody $socketParamResponse")
                // A CodecBody is a body with a "configured" key. When it carries a jsep SDP, the
                // listener is asked to answer it on the sending handle; without jsep, nothing is
                // reported.
                socketParamResponse.jsep?.sdp?.let {
                    sessionListener.canAnswerWithLocalSDP(
                        sdpRemote = it,
                        handleId = socketParamResponse.sender
                    )
                }
            }

            is PluginDataBody.UnpublishedDataBody -> {
                Timber.tag(TAG).i("Received Socket Unpublished event")
            }

            is PluginDataBody.AudioLevelDataBody -> {
                // Reported as talking only when the videoroom field equals "talking"; every other
                // value is ignored.
                if (data.videoroom == "talking") {
                    sessionListener.onSetParticipantTalking(
                        data.id,
                        PluginDataBody.AudioBridgeType.TALKING.type
                    )
                }
            }

            is PluginDataBody.VideoRoomKickedEvent -> {
                Timber.tag(TAG).i("Videoroom Kick Event")
                sessionListener.onParticipantKick(data.kicked)
            }

            is PluginDataBody.SelfKickEvent -> {
                Timber.tag(TAG).i("Self Kick Event")
            }

            is PluginDataBody.AudioBridgeDestroyedEvent -> {
                Timber.tag(TAG).i("Session Destroyed Event")
                sessionListener.onDestroyedReceived()
            }

            is PluginDataBody.AudioBridgeEvent -> {
                when (data.audiobridge) {
                    PluginDataBody.AudioBridgeType.JOINED.type -> {
                        Timber.tag(TAG).i("AudioBridge global joining")
                        val sender = socketParamResponse.sender
                        if (participantsHandleId == null || sender != participantsHandleId) {
                            return
                        }
                        // This is a plain text match on the decoded display. A display such as
                        // {"participantId":"a","stream":{}} is dropped, {"participantId":"b"} is
                        // kept, and {"telephonyEngineParticipant":true,"stream":{}} is kept. A
                        // space after the colon, as in "telephonyEngineParticipant": true, does
                        // not match the first test.
                        val filteredParticipants =
                            data.participants.filter { (it.display.decodeBase64().contains("\"telephonyEngineParticipant\":true") || (!it.display.decodeBase64().contains("\"stream\":"))) }
                        filteredParticipants.forEach { participant ->
                            sessionListener.onParticipantJoined(
                                PluginDataBody.DisplayContainer(
                                    participant.display,
                                    participant.id
                                )
                            )
                        }
                    }

                    PluginDataBody.AudioBridgeType.EVENT.type -> {
                        Timber.tag(TAG).i("AudioBridge Event")
                        // A kick is reported before the sender check, so it is taken from any
                        // handle.
                        data.kicked?.let {
                            Timber.tag(TAG).i("AudioBridge Kick Event")
                            sessionListener.onParticipantKick(it)
                        }
                        val sender = socketParamResponse.sender
                        // Frames from another handle, and events with no leaving id, stop here.
                        if (participantsHandleId == null || sender != participantsHandleId || data.leaving == null) {
                            return
                        }
                        Timber.tag(TAG).i("AudioBridge global leaving")
                        val leavingId: Long? = data.leaving
                        leavingId?.let { id ->
                            if (id != mSelfAudioBridgeId)
                                sessionListener.onPublisherLeaving(id)
                            else
                                Timber.tag(TAG)
                                    .i("The leave request was for the local participant :: Ignore")
                        }
                    }

                    PluginDataBody.AudioBridgeType.TALKING.type -> {
                        Timber.tag(TAG).i("AudioBridge global talking")
                        val senderId = socketParamResponse.sender

                        // Talking updates are accepted only from the audio bridge handle.
                        if (mAudioBridgeHandleId == null || senderId != mAudioBridgeHandleId)
                            return

                        sessionListener.onSetParticipantTalking(
                            data.id,
                            PluginDataBody.AudioBridgeType.TALKING.type
                        )
                    }

                    else -> {
                        Timber.tag(TAG).i("AudioBridge uncaught message")
                    }
                }
            }

            else -> {
                Timber.tag(TAG)
                    .i("Socket event response not handled ${socketParamResponse.plugindata?.data}")
            }
        }
    }

    /**
     * Parses each frame twice: once into a JsonObject to read "janus", and once into the class
     * that value selects. The when is used as an expression over WebSocketMessageType with no else
     * branch, so a new entry in that type needs a branch here before this compiles.
     */
    internal fun parseSocketResponseFromJson(text: String): ParamResponse {
        val responseObject = gson.fromJson(text, JsonObject::class.java)
        responseObject?.let {
            val janus: String = it.get("janus").asString
            return when (WebSocketMessageType.from(janus)) {
                WebSocketMessageType.SUCCESS -> {
                    gson.fromJson(text, SocketSuccessResponse::class.java)
                }

                WebSocketMessageType.ERROR -> {
                    gson.fromJson(text, SocketError::class.java)
                }

                WebSocketMessageType.ACK -> {
                    gson.fromJson(text, SocketAckResponse::class.java)
                }
                WebSocketMessageType.HANGUP, WebSocketMessageType.EMPTY -> {
                    gson.fromJson(text, SocketHangupResponse::class.java)
                }
                WebSocketMessageType.DETACHED -> {
                    gson.fromJson(text, SocketDetached::class.java)
                }
                WebSocketMessageType.WEBRTCUP -> {
                    gson.fromJson(text, SocketWebRtcUpResponse::class.java)
                }
                WebSocketMessageType.MEDIA -> {
                    gson.fromJson(text, SocketMediaResponse::class.java)
                }
                WebSocketMessageType.SLOWLINK -> {
                    gson.fromJson(text, SocketSlowlinkResponse::class.java)
                }
                // Event frames are built field by field, because the plugin body class depends on
                // the keys inside it. JsonObject.get returns null for a missing sender or
                // session_id, and the asLong call then throws. jsep and transaction are optional.
                WebSocketMessageType.EVENT -> {
                    val pluginData = parsePluginData(it)
                    val jsepBody = if (it.has("jsep")) {
                        gson.fromJson(it.get("jsep").asJsonObject.toString(), JsepBody::class.java)
                    } else {
                        null
                    }
                    val sender = it.get("sender").asLong
                    val session_id = it.get("session_id").asLong
                    val transaction = if (it.has("transaction")) {
                        it.get("transaction").asString
                    } else {
                        null
                    }
                    SocketEventResponse(
                        janus = janus,
                        plugindata = pluginData,
                        jsep = jsepBody,
                        transaction = transaction,
                        session_id = session_id,
                        sender = sender
                    )
                }
            }
        } ?: run {
            // Used when Gson yields no object for the text; the same text is then parsed as a
            // SocketError.
            return gson.fromJson(text, SocketError::class.java)
        }
    }

    /**
     * Returns null when plugindata or its data object is missing. Otherwise the first matching key
     * decides the body class, so order matters. {"videoroom":"event","publishers":[]} becomes
     * AttendeesDataBody, {"audiobridge":"event","leaving":5} becomes AudioBridgeEvent,
     * {"videoroom":"event","leaving":7} becomes LeavingDataBody, and any body with "error" or
     * "error_code" becomes an error.
     */
    internal fun parsePluginData(jsonObject: JsonObject): PluginData? {
        val pluginDataObject =
            if (jsonObject.has(PLUGIN_DATA) && jsonObject[PLUGIN_DATA].asJsonObject.has(DATA)) {
                jsonObject[PLUGIN_DATA].asJsonObject[DATA].asJsonObject
            } else {
                return null
            }
        // The "plugin" field is required once data is present; without it, the asString call
        // throws.
        val pluginId = jsonObject[PLUGIN_DATA].asJsonObject["plugin"].asString
        val pluginDataBody: PluginDataBody =
            if (pluginDataObject.has("error") || pluginDataObject.has("error_code")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.PluginDataBodyError::class.java
                )
            } else if (pluginDataObject.has("audio-moderation")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.AudioModerationEvent::class.java
                )
            } else if (pluginDataObject.has("attendees") || pluginDataObject.has("publishers")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.AttendeesDataBody::class.java
                )
            } else if (pluginDataObject.has("joining")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.JoiningDataBody::class.java
                )
            } else if (pluginDataObject.has("audiobridge")) {
                // Only the exact value "destroyed" selects the destroyed event; every other
                // audiobridge value parses as AudioBridgeEvent.
                if (pluginDataObject["audiobridge"].asString == "destroyed") {
                    gson.fromJson(
                        pluginDataObject.toString(),
                        PluginDataBody.AudioBridgeDestroyedEvent::class.java
                    )
                } else {
                    gson.fromJson(
                        pluginDataObject.toString(),
                        PluginDataBody.AudioBridgeEvent::class.java
                    )
                }
            } else if (pluginDataObject.has("unpublished")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.UnpublishedDataBody::class.java
                )
            } else if (pluginDataObject.has("configured")) {
                gson.fromJson(pluginDataObject.toString(), PluginDataBody.CodecBody::class.java)
            } else if (pluginDataObject.has("display")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.DisplayDataBody::class.java
                )
            } else if (pluginDataObject.has("audio-level-dBov-avg")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.AudioLevelDataBody::class.java
                )
            } else if (pluginDataObject.has("reason")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.SelfKickEvent::class.java
                )
            } else if (pluginDataObject.has("leaving")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.LeavingDataBody::class.java
                )
            } else if (pluginDataObject.has("textroom")) {
                gson.fromJson(
                    pluginDataObject.toString(),
                    PluginDataBody.TextRoomDataBody::class.java
                )
            } else if (pluginDataObject.has("videoroom")) {
                if (pluginDataObject.has("kicked")) {
                    gson.fromJson(
                        pluginDataObject.toString(),
                        PluginDataBody.VideoRoomKickedEvent::class.java
                    )
                } else {
                    gson.fromJson(
                        pluginDataObject.toString(),
                        PluginDataBody.VideoRoomDataBody::class.java
                    )
                }
            } else {
                // An unrecognised body becomes an error with code 404. In a reply that carries a
                // transaction id, onMessage then sends it to that transaction's error callback.
                PluginDataBody.PluginDataBodyError("error", 404, "PluginDataBody not identified")
            }
        return PluginData(pluginId, pluginDataBody)
    }

    /**
     * Stops any running keep-alive first, so repeated calls never run two loops at once. The
     * transaction is stored before sending, so a reply can never arrive before its entry exists.
     * Nothing is sent when no token is stored, but the entry is still added.
     */
    internal fun createSession() {
        stopKeepAlive()
        val transactionID: String = randomString(12)
        val socketTransaction = WebSocketTransaction()
        socketTransaction.transactionId = transactionID
        socketTransaction.success = object : TransactionCallbackSuccess {
            override fun success(socketResponse: SocketSuccessResponse) {
                sessionId = socketResponse.data.id
                // Posted before the null check. The first keep-alive runs as soon as the main
                // looper reaches it, then every KEEP_ALIVE_INTERVAL; keepAlive sends nothing while
                // sessionId is null.
                mHandler.post(fireKeepAlive)
                if (sessionId != null) {
                    Timber.tag(TAG).d("sessionId: $sessionId")
                    sessionListener.sessionCreated()
                } else {
                    Timber.tag(TAG).d("WebSocket Error :: sessionId not available")
                }
            }
        }
        socketTransaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag(TAG).d("WebSocket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }
        transactions[transactionID] = socketTransaction
        this.storedClientToken?.let { token ->
            send(
                SocketCreate(
                    clientToken = token,
                    transaction = transactionID
                )
            )
        }
    }

    /**
     * Removes every pending post of fireKeepAlive from the main looper's queue.
     */
    private fun stopKeepAlive() {
        mHandler.removeCallbacks(fireKeepAlive)
    }

    /**
     * The transaction id is not stored in transactions, so the reply finds no entry and no
     * callback runs.
     */
    private fun keepAlive() {
        val mSessionId: Long? = sessionId
        val mStoredClientToken = this.storedClientToken
        if (mSessionId != null && mStoredClientToken != null) {
            val transactionID: String = randomString(12)
            send(
                SocketKeepAlive(
                    clientToken = mStoredClientToken,
                    transaction = transactionID,
                    session_id = mSessionId
                )
            )
        }
    }

    /**
     * Needs only the token, not a session id. Its reply is not tracked.
     */
    private fun socketInfo() {
        this.storedClientToken?.let { token ->
            val transactionID: String = randomString(12)
            send(
                SocketInfo(
                    clientToken = token,
                    transaction = transactionID,
                )
            )
        }
    }

    /**
     * Targets the streaming handle. When the session id, that handle id or the token is missing,
     * nothing is sent and the caller gets no signal.
     */
    internal fun socketHangup() {
        val transactionID: String = randomString(12)
        val mSessionID: Long? = sessionId
        val mVideoStreamingHandleID: Long? = videoRoomStreamingHandleId
        val mStoredClientToken = this.storedClientToken
        if (mSessionID != null && mVideoStreamingHandleID != null && mStoredClientToken != null) {
            send(
                dataObject = SocketHangup(
                    clientToken = mStoredClientToken,
                    transaction = transactionID,
                    session_id = mSessionID,
                    handle_id = mVideoStreamingHandleID
                )
            )
        }
    }

    /**
     * Same preconditions and handle as socketHangup, but sends a detach request instead of a
     * hangup.
     */
    internal fun socketDetach() {
        val transactionID: String = randomString(12)
        val mSessionID: Long? = sessionId
        val mVideoStreamingHandleID: Long? = videoRoomStreamingHandleId
        val mStoredClientToken = this.storedClientToken
        if (mSessionID != null && mVideoStreamingHandleID != null && mStoredClientToken != null) {
            send(
                dataObject = SocketDetach(
                    clientToken = mStoredClientToken,
                    transaction = transactionID,
                    session_id = mSessionID,
                    handle_id = mVideoStreamingHandleID
                )
            )
        }
    }

    /**
     * Like socketDetach, but addresses mShareScreenHandleId instead of the streaming handle.
     */
    internal fun socketScreenShareDetach() {
        val transactionID: String = randomString(12)
        val mSessionID: Long? = sessionId
        val mShareScreenHandleID: Long? = mShareScreenHandleId
        val mStoredClientToken = this.storedClientToken
        if (mSessionID != null && mShareScreenHandleID != null && mStoredClientToken != null) {
            send(
                dataObject = SocketDetach(
                    clientToken = mStoredClientToken,
                    transaction = transactionID,
                    session_id = mSessionID,
                    handle_id = mShareScreenHandleID
                )
            )
        }
    }

    /**
     * Asks the server to switch the handle fromHandleId over to publisherId. The reply arrives as
     * an event with this transaction id, and its event callback only logs it. When the token or
     * session id is missing, the entry is stored but nothing is sent.
     */
    private fun socketSwitchUser(fromHandleId: Long, publisherId: Long) {
        val transactionID: String = randomString(12)
        val socketTransaction = WebSocketTransaction()
        socketTransaction.transactionId = transactionID
        socketTransaction.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) {
                when (val eventData = socketEventResponse.plugindata?.data) {
                    is PluginDataBody.PluginDataBodyError -> {
                        Timber.tag(TAG).e("Socket Switching error: ${eventData.error}")
                    }

                    else -> {
                        Timber.tag(TAG).d("Socket Event on Switching: $socketEventResponse")
                    }
                }
            }
        }
        socketTransaction.error = object : TransactionCallbackError {
            override fun error(socketError: SocketError) {
                Timber.tag(TAG).d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }
        this.transactions[transactionID] = socketTransaction

        val switchRequest =
            SwitchMessageBody(SwitchRequestAction.SWITCH.request, publisherId, true)
        this.storedClientToken?.let { token ->
            this.sessionId?.let { session_id ->
                send(
                    SocketSwitch(
                        client_token = token,
                        transaction = transactionID,
                        session_id = session_id,
                        handle_id = fromHandleId,
                        body = switchRequest
                    )
                )
            }
        }
    }

    //region Collision State
    /**
     * Blocks the calling thread while the message is sent
     */
    internal fun send(dataObject: Any, webSocketTransaction: WebSocketTransaction? = null): Boolean =
        runBlocking {
            Timber.tag(TAG).i("Sending message :: $dataObject")
            webSocketTransaction?.let {
                it.transactionId?.let { transactionId ->
                    transactions[transactionId] = it
                }
            }
            return@runBlocking socket.send(gson.toJson(dataObject))
        }
    //endregion

    internal fun destroy() {
        // Closes with the normal-closure code 1000, shuts down the dispatcher's executor, evicts
        // pooled connections, closes any cache, then cancels job and stops the keep-alive. Without
        // an initialized socket, it only logs.
        if (this::socket.isInitialized) {
            socket.close(WS_CLOSE, "Websocket connection was asked to close")
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
            client.cache?.close()
            job.cancel()
            stopKeepAlive()
        } else {
            Timber.tag(TAG).i("Cannot disconnect - there is no active connection")
        }
    }

    /**
     * Must be called before the socket opens if onOpen is to create the session, since onOpen
     * checks for the token.
     */
    internal fun setClientToken(token: String) {
        storedClientToken = token
    }

    internal fun setExternalInfo(externalData: ExternalData) {
        mExternalData = externalData
    }

    /**
     * Each run sends one keep-alive and re-posts itself, so the loop continues until stopKeepAlive
     * removes the pending post.
     */
    private val fireKeepAlive = object : Runnable {
        override fun run() {
            keepAlive()
            mHandler.postDelayed(this, KEEP_ALIVE_INTERVAL)
        }
    }

    companion object {
        private const val TAG = "Session"
        private const val PLUGIN_DATA = "plugindata"
        private const val DATA = "data"
        /**
         * In milliseconds, so one keep-alive every 30 seconds. WS_CLOSE is the WebSocket
         * normal-closure code, 1000.
         */
        private const val KEEP_ALIVE_INTERVAL = 30000L
        private const val WS_CLOSE = 1000
    }
}
