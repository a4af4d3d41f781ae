/*
 * Connects to a chat room over a WebRTC data channel, signalling through the shared Session socket
 * to the "janus.plugin.textroom" plugin. Construction builds the peer and sends an attach request.
 * A successful attach stores the plugin handle id and sends a setup request. The setup event's
 * offer is answered, and the answer goes back on the socket. Local ICE candidates are trickled on
 * the socket while this happens. Once the locally created channel opens, a join is sent. Incoming
 * channel frames are parsed into chat, leave or reply events, and replies are matched to pending
 * requests by transaction id.
 */
package com.meldarex.video.sdk.plugins.textroom

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.meldarex.video.sdk.peerconnection.Peer
import com.meldarex.video.sdk.peerconnection.PeerConnectionObserver
import com.meldarex.video.sdk.plugins.textroom.model.JoinTextRoomRequest
import com.meldarex.video.sdk.plugins.textroom.model.SocketTextRoomMessage
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomDataOut
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomError
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomMessageReceived
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomParticipantAction
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomSuccessResponse
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomTransaction
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomTransactionError
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomTransactionSuccess
import com.meldarex.video.sdk.plugins.textroom.model.TextRoomType
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.utilities.randomString
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.SocketError
import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse
import com.meldarex.video.sdk.webSocket.model.send.Candidate
import com.meldarex.video.sdk.webSocket.model.send.ConfigRequestType
import com.meldarex.video.sdk.webSocket.model.send.JsepBody
import com.meldarex.video.sdk.webSocket.model.send.RequestAction
import com.meldarex.video.sdk.webSocket.model.send.SdpType
import com.meldarex.video.sdk.webSocket.model.send.SendMessageBody
import com.meldarex.video.sdk.webSocket.model.send.SetupTextRoomMessageBody
import com.meldarex.video.sdk.webSocket.model.send.SocketAttach
import com.meldarex.video.sdk.webSocket.model.send.SocketMessage
import com.meldarex.video.sdk.webSocket.model.send.SocketTextRoomConfig
import com.meldarex.video.sdk.webSocket.model.send.SocketTrickle
import com.meldarex.video.sdk.webSocket.model.send.TextRoomConfigBody
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackError
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackEvent
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackSuccess
import com.meldarex.video.sdk.webSocket.model.send.WebSocketTransaction
import com.meldarex.video.sdk.webSocket.model.ui.Message
import com.meldarex.video.meldarex_video.BuildConfig

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

import timber.log.Timber

/**
 * Building an instance has side effects: unless the testing flag is set, it opens a peer
 * connection and sends the attach request at once. Listener calls then arrive from socket and data
 * channel callbacks.
 */
internal class TextRoomPluginHandler(
    val context: Context,
    val textRoomPluginListener: TextRoomPluginListener,
    val session: Session
) {

    /**
     * The plugin handle id from the attach reply. It stays null until that reply arrives, and the
     * setup, answer and trickle senders all skip their work while it is null.
     */
    private var mTextRoomHandleId: Long? = null
    private val gson = Gson()
    /**
     * The room id taken from the setup event in canAnswerWithLocalSDPForTextRoom. While it is
     * null, the join is not sent and every text message fails at once.
     */
    private var roomId: Long? = null

    internal var peerConnection: Peer? = null

    /**
     * Read from the session once, at construction. It is the username sent in the join and is
     * compared with each chat sender to drop this client's own echoed messages.
     */
    private var selfParticipantId: String = session.mParticipantId.toString()
    /**
     * It holds the same value as selfParticipantId, but it is read from the session only when the
     * first join is built.
     */
    private val selfDisplayInfo: String by lazy {
        session.mParticipantId.toString()
    }

    /**
     * Holds data-channel requests still waiting for a reply, keyed by transaction id. An entry is
     * removed once its success or error reply is handled. A reply whose id is not here is ignored.
     */
    private val transactions = ConcurrentHashMap<String, TextRoomTransaction>()


    /**
     * Stays null until the locally created channel first reports a state change. Until then
     * sendTextRoomPluginMessage returns null and sends nothing.
     */
    private var sendDataChannel: DataChannel? = null

    /**
     * The channel opened by the remote side. Chat, leave and reply frames are read from it.
     */
    internal var receiveDataChannel: DataChannel? = null

    /**
     * The peer must exist before the attach starts, so that the later offer and answer steps have
     * a connection to work on. In testing mode both steps are skipped, and peerConnection stays
     * null.
     */
    init {
        if (!BuildConfig.IS_SDK_TESTING.get()) {
            createNewPeerConnection()
            attachTextRoom()
        }
    }

    private fun createNewPeerConnection() {
        this.peerConnection = Peer(
            context,
            object : PeerConnectionObserver() {
                // Each candidate is sent as a trickle as soon as it is found. A candidate found
                // before the attach reply sets the handle id is neither sent nor queued.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    super.onIceCandidate(candidate)
                    if (candidate != null) {
                        sendTrickleTextRoom(
                            candidate.sdp,
                            candidate.sdpMid,
                            candidate.sdpMLineIndex
                        )
                    }
                }

                override fun onDataChannel(dataChannel: DataChannel?) {
                    super.onDataChannel(dataChannel)
                    Timber.tag("TextRoomPluginHandler").d("onDataChannel received")
                    // Each channel the remote side opens replaces the previous reference, and only
                    // the newest one gets this observer.
                    receiveDataChannel = dataChannel
                    receiveDataChannel?.registerObserver(object : DataChannel.Observer {
                        override fun onBufferedAmountChange(previousAmount: Long) {
                            Timber.tag("TextRoomPluginHandler")
                                .d("ReceiveDataChannel onBufferedAmountChange")
                        }

                        override fun onStateChange() {
                            Timber.tag("TextRoomPluginHandler")
                                .d("ReceiveDataChannel onStateChange receiveDataChannel is:" + receiveDataChannel?.state()
                                    .toString())
                        }

                        override fun onMessage(buffer: DataChannel.Buffer?) {
                            buffer?.let {
                                // Binary frames are ignored. The remaining bytes of a text frame
                                // are copied out of the buffer and decoded as UTF-8 before
                                // parsing.
                                if (!buffer.binary) {
                                    val data = buffer.data
                                    val bytes = ByteArray(data.remaining())
                                    data.get(bytes)
                                    val message = String(bytes, Charsets.UTF_8)
                                    Timber.tag("TextRoomPluginHandler")
                                        .d("ReceiveDataChannel onMessage: $message")
                                    parseMessageReceived(message)
                                }
                            }
                        }

                    })
                }

                override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                    super.onIceGatheringChange(iceGatheringState)
                    // Only the COMPLETE state causes a send: the final trickle that tells the
                    // server no more candidates will follow.
                    if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                        sendTrickleCompleteTextRoom()
                    }
                }

                override fun onRenegotiationNeeded() {
                    super.onRenegotiationNeeded()
                    Timber.tag("TextRoomPluginHandler").d("onRenegotiationNeeded")
                }

            }
        )
        // The observer is registered on the channel this side creates. It is used only to learn
        // when that channel can send, because the replies come back on receiveDataChannel.
        peerConnection?.initDataChannel(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                Timber.tag("TextRoomPluginHandler").d("SendDataChannel onBufferedAmountChange")
            }

            override fun onStateChange() {
                // The channel is fetched from the peer here, not when it is created, so
                // sendDataChannel is set on the first state change.
                sendDataChannel = peerConnection?.dataChannel
                Timber.tag("TextRoomPluginHandler")
                    .d("SendDataChannel onStateChange sendDataChannel is: " + sendDataChannel?.state().toString())
                // A join is sent on every change to OPEN. If the channel reopened, a second join
                // with a new transaction would go out.
                if (sendDataChannel?.state() == DataChannel.State.OPEN) {
                    // Send join message after establishing connection
                    sendJoinMessage()
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer?) {
                Timber.tag("TextRoomPluginHandler").d("SendDataChannel onMessage $buffer")
            }

        })
    }

    /**
     * The attach reply starts the rest of the chain: its data id becomes the handle id, and setup
     * follows. Without a stored token or session id, nothing is sent, and this code never tries
     * again.
     */
    private fun attachTextRoom() {
        val transactionId: String = randomString(12)

        val transactionCallback: WebSocketTransaction =
            WebSocketTransaction().apply {
                this.transactionId = transactionId
                success = object : TransactionCallbackSuccess {
                    override fun success(socketResponse: SocketSuccessResponse) {
                        mTextRoomHandleId = socketResponse.data.id
                        Timber.tag("TextRoomPluginHandler")
                            .d("Answer mTextRoomHandleId: $mTextRoomHandleId")
                        // A success reply with no id only logs, so setup is never sent and the
                        // chain stops here.
                        mTextRoomHandleId?.let {
                            setupMessageTextRoom()
                        } ?: apply {
                            Timber.tag("TextRoomPluginHandler")
                                .d("Socket Error :: mHandleId not available")
                        }
                    }
                }
                error = object : TransactionCallbackError {
                    override fun error(socketError: SocketError) {
                        Timber.tag("TextRoomPluginHandler")
                            .d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                    }
                }
            }

        val token: String? = session.storedClientToken
        val sessionId: Long? = session.sessionId
        if (token != null && sessionId != null) {
            val socketAttach = SocketAttach(
                token,
                transactionId,
                TEXTROOM_PLUGIN,
                sessionId
            )

            session.send(socketAttach, transactionCallback)
        }
    }

    /**
     * Asks the plugin to set up the room named by the session's room id. Only an event that
     * carries a textroom body with result "ok", a room id and a JSEP SDP goes on to the answer
     * step. Any other event is logged and dropped.
     */
    private fun setupMessageTextRoom() {
        val transactionId: String = randomString(12)

        val transactionCallback: WebSocketTransaction =
            WebSocketTransaction().apply {
                this.transactionId = transactionId
                event = object : TransactionCallbackEvent {
                    override fun event(socketEventResponse: SocketEventResponse) {
                        Timber.tag("TextRoomPluginHandler")
                            .d("setup response: $socketEventResponse")

                        if (socketEventResponse.plugindata?.data is PluginDataBody.TextRoomDataBody) {
                            // The body is read through a chain of nullable properties, so Kotlin
                            // cannot smart cast it. The is-check above is repeated here as an
                            // explicit cast.
                            val textRoomDataBody: PluginDataBody.TextRoomDataBody =
                                socketEventResponse.plugindata?.data as PluginDataBody.TextRoomDataBody

                            val roomId: Long? = textRoomDataBody.janus_room_id

                            if (textRoomDataBody.result == "ok" && roomId != null) {
                                socketEventResponse.jsep?.sdp?.let {
                                    canAnswerWithLocalSDPForTextRoom(it, roomId)
                                }
                            }
                        } else {
                            Timber.tag("TextRoomPluginHandler").d("SETUP noop")
                        }
                    }
                }
                error = object : TransactionCallbackError {
                    override fun error(socketError: SocketError) {
                        Timber.tag("TextRoomPluginHandler")
                            .d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
                    }
                }
            }

        val request: String = RequestAction.SETUP.request
        val id = session.mRoomId.toString()

        val body: SendMessageBody = SetupTextRoomMessageBody(request, id)
        val token: String? = session.storedClientToken
        val sessionId: Long? = session.sessionId
        // The token, session id and handle id must all be present. If any is missing, the setup
        // request is dropped without a callback.
        if (token != null && sessionId != null && mTextRoomHandleId != null) {
            val message: SocketMessage = SocketMessage(
                token,
                transactionId,
                sessionId,
                mTextRoomHandleId!!,
                body
            )
            session.send(message, transactionCallback)
        }
    }

    /**
     * Expects a JSON object with a string "textroom" field, which picks the branch. Each branch
     * then parses the whole text again into its own model class.
     */
    internal fun parseMessageReceived(messageReceived: String) {
        val jsonElement: JsonObject = gson.fromJson(messageReceived, JsonObject::class.java)
        when (TextRoomType.from(jsonElement.get("textroom").asString)) {
            TextRoomType.SUCCESS -> {
                val textRoomSuccessResponse =
                    gson.fromJson(messageReceived, TextRoomSuccessResponse::class.java)
                // The success callback runs first, then the pending entry is removed. A repeated
                // reply with the same transaction id therefore finds nothing and is ignored.
                transactions[textRoomSuccessResponse.transaction]?.let { transaction ->
                    transaction.success?.success(textRoomSuccessResponse)
                    transactions.remove(textRoomSuccessResponse.transaction)
                }
            }
            TextRoomType.ERROR -> {
                val textRoomError =
                    gson.fromJson(messageReceived, TextRoomError::class.java)
                transactions[textRoomError.transaction]?.let {
                    it.error?.error(textRoomError)
                    transactions.remove(textRoomError.transaction)
                }
            }
            TextRoomType.MESSAGE -> {
                val textRoomMessage =
                    gson.fromJson(messageReceived, TextRoomMessageReceived::class.java)
                // The text field holds a whole Message serialized as JSON, the same form
                // sendTextRoomTextMessage writes with gson.toJson(message).
                val message: Message = gson.fromJson(textRoomMessage.text, Message::class.java)
                // The room echoes this client's own messages back. They are dropped when the
                // sender equals selfParticipantId, so the listener only sees other participants.
                if (textRoomMessage.from != selfParticipantId) {
                    textRoomPluginListener.onMessageReceived(textRoomMessage.from, message)
                }
            }
            TextRoomType.LEAVE -> {
                val textRoomParticipantAction: TextRoomParticipantAction =
                    gson.fromJson(messageReceived, TextRoomParticipantAction::class.java)
                // Only the username of the participant who left is passed on.
                textRoomPluginListener.onTextRoomParticipantLeave(textRoomParticipantAction.username)
            }
            else -> {
            }
        }
    }

    /**
     * The transaction is registered before the frame is sent, so a fast reply can still find it.
     * If roomId is null, nothing is sent, but the entry stays in the map.
     */
    private fun sendJoinMessage() {
        val transactionId = randomString(12)
        TextRoomTransaction().apply {
            this.transactionId = transactionId
            success = object : TextRoomTransactionSuccess {
                override fun success(textRoomSuccessResponse: TextRoomSuccessResponse) {
                    Timber.tag("TextRoomPluginHandler")
                        .d("Join Message Success: $textRoomSuccessResponse")
                    // The listener hears that the room was joined only after the server confirms
                    // this join's transaction, not when the frame is sent.
                    textRoomPluginListener.textRoomSuccessfullyJoined()
                }
            }
            error = object : TextRoomTransactionError {
                override fun error(textRoomError: TextRoomError) {
                    Timber.tag("TextRoomPluginHandler").e("Join Message Error: $textRoomError")
                }
            }
        }.also { transactions[transactionId] = it }

        this.roomId?.let { roomId ->
            val joinMessage = JoinTextRoomRequest(
                transactionId,
                selfParticipantId,
                selfDisplayInfo,
                roomId
            )
            sendTextRoomPluginMessage(joinMessage)
        }
    }

    /**
     * Stores the room id, applies the server's SDP as the remote OFFER, then asks the peer for an
     * answer. Only a successful answer creation moves the flow on, by passing the answer SDP to
     * sdpAnswerForTextRoom. Set and create failures are only logged.
     */
    fun canAnswerWithLocalSDPForTextRoom(sdp: String, roomId: Long?) {
        this.roomId = roomId
        peerConnection?.onRemoteSessionReceived(
            SessionDescription(
                SessionDescription.Type.OFFER, sdp
            ), "TextRoomPluginHandler"
        )

        peerConnection?.answer(object : SdpObserver {
            override fun onSetFailure(error: String?) {
                Timber.tag("TextRoomPluginHandler").d("onSetFailure [%s]", error)
            }

            override fun onSetSuccess() {
                Timber.tag("TextRoomPluginHandler").d("onSetSuccess")
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Timber.tag("TextRoomPluginHandler").d("onCreateSuccess")
                sdpAnswerForTextRoom(sessionDescription.description)
            }

            override fun onCreateFailure(error: String?) {
                Timber.tag("TextRoomPluginHandler").d("onCreateFailure [%s]", error)
            }

        })
    }

    /**
     * Sends the local answer as JSEP together with an ACK config body for the session's room id.
     * The token, session id and handle id must all be present, or the answer is dropped without a
     * callback.
     */
    internal fun sdpAnswerForTextRoom(sdpInfo: String) {
        val transactionId: String = randomString(12)

        val transactionCallback: WebSocketTransaction =
            WebSocketTransaction().apply {
                this.transactionId = transactionId
                event = object : TransactionCallbackEvent {
                    override fun event(socketEventResponse: SocketEventResponse) {
                        Timber.tag("TextRoomPluginHandler")
                            .d("TextRoom SDP answer event")
                    }
                }
                error = object : TransactionCallbackError {
                    override fun error(socketError: SocketError) {
                        Timber.tag("TextRoomPluginHandler")
                            .d("TextRoom SDP answerError :: ${socketError.error.code} :: ${socketError.error.reason}")
                    }
                }
            }

        val token: String? = session.storedClientToken
        val sessionId: Long? = session.sessionId
        if (token != null && sessionId != null && mTextRoomHandleId != null) {
            val type: String = SdpType.ANSWER.type
            val jsep: JsepBody = JsepBody(type, sdpInfo)
            val request = ConfigRequestType.ACK.type
            val id = session.mRoomId.toString()
            val textRoomConfig: TextRoomConfigBody = TextRoomConfigBody(request, id)

            val body = SocketTextRoomConfig(
                token,
                transactionId,
                sessionId,
                mTextRoomHandleId!!,
                textRoomConfig,
                jsep
            )
            session.send(body, transactionCallback)
        }
    }

    /**
     * Sends one chat message. The whole Message is serialized to JSON and put in the frame's text
     * field, which is the form parseMessageReceived reads back on other clients.
     */
    fun sendTextRoomTextMessage(message: Message) {
        val transactionId = randomString(12)
        // Delivery success or failure is reported when the reply with this transaction id comes
        // back on the receive channel, or at once as a failure when the message can't be sent.
        TextRoomTransaction().apply {
            this.transactionId = transactionId
            success = object : TextRoomTransactionSuccess {
                override fun success(textRoomSuccessResponse: TextRoomSuccessResponse) {
                    Timber.tag("TextRoomPluginHandler")
                        .d("Message sent successfully. Transaction: ${textRoomSuccessResponse.transaction}")
                    // The listener gets the original Message object back, so the caller can match
                    // the report to what it sent.
                    textRoomPluginListener.onMessageDelivered(message)
                }
            }
            error = object : TextRoomTransactionError {
                override fun error(textRoomError: TextRoomError) {
                    Timber.tag("TextRoomPluginHandler").d("Message wasn't send. Error: $textRoomError")
                    textRoomPluginListener.onMessageDeliveryFailed(message)
                }
            }

        }.also { transactions[transactionId] = it }

        // An empty recipients list is sent the same way as no list: for example, emptyList()
        // becomes null here.
        val recipients = if (message.recipients.isNullOrEmpty()) null else message.recipients
        val sent = this.roomId?.let { roomId ->
            val socketMessage = SocketTextRoomMessage(
                transactionId,
                recipients,
                text = gson.toJson(message),
                room = roomId
            )
            // The let evaluates to null when roomId is null. Otherwise it evaluates to the send
            // result, which is itself null when sendDataChannel is not yet set.
            sendTextRoomPluginMessage(socketMessage)
        }
        // Without a room id, or a send channel that takes the message, no reply will come.
        if (sent != true) {
            // Removing the entry first means a reply that still arrived could not report the
            // message a second time. The failure is then reported once, right here.
            transactions.remove(transactionId)
            textRoomPluginListener.onMessageDeliveryFailed(message)
        }
    }

    /**
     * Frames always go out as UTF-8 JSON text, with the binary flag false. The result is null
     * while the send channel is unset; otherwise it is the channel's own accept-or-refuse result.
     */
    private fun sendTextRoomPluginMessage(pluginMessageOut: TextRoomDataOut): Boolean? {
        val bytes = gson.toJson(pluginMessageOut).toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.wrap(bytes)
        Timber.tag("TextRoomPluginHandler")
            .d("DataChannel sending $buf joinMessage: $pluginMessageOut joinMessageAsJson: ${gson.toJson(pluginMessageOut)}")
        return sendDataChannel?.send(DataChannel.Buffer(buf, false))
    }

    /**
     * The last trickle carries a Candidate with no SDP fields and the completed flag set. Like
     * each trickle, it is skipped if the token, session id or handle id is missing.
     */
    private fun sendTrickleCompleteTextRoom() {
        session.storedClientToken?.let { clientToken ->
            val sessionId: Long = session.sessionId ?: return@let
            val pluginHandleId: Long = mTextRoomHandleId ?: return@let

            val transactionId: String = randomString(12)
            val candidate: Candidate = Candidate(null, null, null, true)
            val message: SocketTrickle = SocketTrickle(
                clientToken,
                transactionId,
                sessionId,
                pluginHandleId,
                candidate
            )
            session.send(message)
        }
    }

    /**
     * Forwards one local ICE candidate to the plugin handle. Trickles are sent without a callback,
     * so no reply is tracked.
     */
    private fun sendTrickleTextRoom(candidateInfo: String, sdpMid: String, sdpMLineIndex: Int) {
        session.storedClientToken?.let { clientToken ->
            val sessionId: Long = session.sessionId ?: return@let
            val pluginHandleId: Long = mTextRoomHandleId ?: return@let

            val transactionId: String = randomString(12)

            val candidate: Candidate = Candidate(candidateInfo, sdpMid, sdpMLineIndex)
            val message: SocketTrickle = SocketTrickle(
                clientToken,
                transactionId,
                sessionId,
                pluginHandleId,
                candidate
            )
            session.send(message)
        }
    }

    companion object TextRoomPluginHandlerConstants {
        /**
         * The plugin name sent in the attach request. It selects which server plugin the handle id
         * belongs to.
         */
        private const val TEXTROOM_PLUGIN: String = "janus.plugin.textroom"
    }
}
