/*
 * Runs a real Session against an in-process TLS WebSocket server. The server records every request
 * the Session sends and pushes back whatever frames a test writes. register sends a request whose
 * transaction holds recording callbacks, and frame, success and event inject replies. sent reads
 * the next outgoing request of one type. settle sends a transactionless kick as a marker, so a
 * test can assert exactly what the earlier frames produced. A new Session connects before each
 * test and is destroyed after it, and the server is then stopped.
 */
package com.meldarex.video.sdk.session

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meldarex.video.meldarex_video.BuildConfig
import com.meldarex.video.sdk.plugins.audiobridge.AudioBridgePluginHandler
import com.meldarex.video.sdk.plugins.audiobridge.AudioBridgePluginHandlerListener
import com.meldarex.video.sdk.plugins.textroom.TextRoomPluginHandler
import com.meldarex.video.sdk.plugins.textroom.TextRoomPluginListener
import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.webSocket.model.receive.*
import com.meldarex.video.sdk.webSocket.model.send.*
import com.meldarex.video.sdk.webSocket.model.ui.Message
import com.meldarex.video.sdk.webSocket.model.ui.MessageContent
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.SSLParametersWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.AudioTrack

/** How a frame reaches its transaction's callbacks or the global handling, through Session's own WebSocketListener
 *  connected to a local TLS server (the stub's certificate) that sends the frames the test writes; and what the
 *  plugin handlers send through it. */
@RunWith(RobolectricTestRunner::class)
class SessionRoutingTest {
    /**
     * Port 0 lets the system choose a free port, which is read back through port.
     */
    private class FrameServer : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val started = CountDownLatch(1)
        val opened = CountDownLatch(1)
        /**
         * Written on the server's thread in onOpen and read on the test thread in frame, hence
         * volatile.
         */
        @Volatile var client: WebSocket? = null
        /**
         * Text the Session sent, in arrival order; sent consumes it.
         */
        val received = LinkedBlockingQueue<String>()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { client = conn; opened.countDown() }
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onMessage(conn: WebSocket, message: String) { received.add(message) }
        /**
         * Errors are only printed; a test sees a failure as a poll or latch timing out.
         */
        override fun onError(conn: WebSocket?, ex: Exception) { ex.printStackTrace() }
        override fun onStart() { started.countDown() }
    }

    private val listener = RecordingSessionListener()
    /**
     * The same queue the listener records into, which settle polls.
     */
    private val calls = listener.calls
    private val server = FrameServer()
    private lateinit var session: Session
    /**
     * JUnit makes a new instance for each test, so markers start at 1001. That is above every id
     * the tests send, and each settle takes the next one.
     */
    private var sentinel = 1000L

    @Before
    fun connect() {
        // Only the server needs a key. Passing null trust managers and a null random makes the
        // context use the defaults.
        val keyStore = KeyStore.getInstance("PKCS12")
        Files.newInputStream(Path.of("stubs/stub-tls.p12")).use { keyStore.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        // TLS 1.2, as the signalling stand-in serves it (see there).
        server.setWebSocketFactory(SSLParametersWebSocketServerFactory(ssl, ssl.defaultSSLParameters.apply { protocols = arrayOf("TLSv1.2") }))
        server.start()
        assertTrue(server.started.await(10, TimeUnit.SECONDS))
        // Built only once onStart has run, when the server is bound and port holds the real port.
        session = Session("127.0.0.1", server.port, listener)
        // runBlocking waits for the job connect returns; the opened latch then confirms from the
        // server's side that a client is connected, which frame relies on.
        runBlocking { session.connect(UUID.randomUUID()).join() }
        assertTrue("the Session did not connect", server.opened.await(10, TimeUnit.SECONDS))
    }

    @After
    fun close() {
        // JUnit runs this even when a test fails, so a flag a test turned on never reaches the
        // next test.
        BuildConfig.IS_SDK_TESTING.set(false)
        session.destroy()
        server.stop(1000)
    }

    /** Registers a transaction through Session.send, with the callbacks asked for, each recording what it got. */
    private fun register(id: String, success: Boolean = false, event: Boolean = false, error: Boolean = false) {
        // Each callback is set only when asked for, so a test can leave one empty to see how the
        // Session behaves without it.
        val t = WebSocketTransaction()
        t.transactionId = id
        if (success) t.success = object : TransactionCallbackSuccess {
            // Records the transaction and the id the server assigned.
            override fun success(socketResponse: SocketSuccessResponse) = socketResponse.run { calls.add("success:$transaction:${data.id}"); Unit }
        }
        if (event) t.event = object : TransactionCallbackEvent {
            override fun event(socketEventResponse: SocketEventResponse) =
                socketEventResponse.run { calls.add("event:$transaction:${plugindata?.data?.javaClass?.simpleName}"); Unit }
        }
        if (error) t.error = object : TransactionCallbackError {
            // Records the code, the reason and the session_id that the error carries.
            override fun error(socketError: SocketError) = socketError.run { calls.add("error:$transaction:${this.error.code}:${this.error.reason}:$session_id"); Unit }
        }
        // The request also reaches the server, where sent skips it unless it asks for the message
        // type.
        assertTrue(session.send(mapOf("janus" to "message", "transaction" to id), t))
    }

    /**
     * Pushes text to the Session as if the server had sent it; !! fails when no client is
     * connected.
     */
    private fun frame(text: String) = server.client!!.send(text)

    /** The next request the Session sent with that "janus" type, skipping others. */
    private fun sent(janus: String): JsonObject {
        while (true) {
            // Each wait is bounded, so a request that is never sent fails instead of hanging.
            val text = server.received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $janus request sent")
            val request = JsonParser.parseString(text).asJsonObject
            // Requests of other types are taken off the queue and not seen again.
            if (request["janus"].asString == janus) return request
        }
    }

    /**
     * A success frame with no session_id or sender; data.id carries the assigned id.
     */
    private fun success(transaction: String, id: Long) = frame("""{"janus":"success","transaction":"$transaction","data":{"id":$id}}""")

    /**
     * The sender is fixed at 3. Without a transaction, the event goes to the global handling.
     */
    private fun event(data: String, transaction: String? = null) = frame(
        """{"janus":"event","session_id":1,"sender":3${transaction?.let { ",\"transaction\":\"$it\"" } ?: ""},"plugindata":{"plugin":"p","data":$data}}"""
    )

    /**
     * Sends a kick event without a transaction, which the global handling reports, and returns what
     * was recorded before it. Frames are handled in order on one thread, so every earlier frame is done.
     */
    private fun settle(): List<String> {
        val mark = "kick:${++sentinel}"
        event("""{"videoroom":"event","kicked":$sentinel}""")
        val seen = mutableListOf<String>()
        while (true) {
            val call = calls.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no global handling of $mark; saw $seen")
            // Calls recorded after the marker stay queued for a later settle.
            if (call == mark) return seen
            seen.add(call)
        }
    }

    @Test
    fun successAndEventRepliesReachTheirTransactionOnce() {
        // s1 also has an event callback, yet its first success ends it, so the second success
        // finds no transaction.
        register("s1", success = true, event = true)
        register("e1", event = true)
        success("s1", 77)
        success("s1", 78) // the transaction is gone after its success
        // A joined payload with publishers is parsed as AttendeesDataBody. That event ends e1, so
        // the started event after it finds no transaction.
        event("""{"videoroom":"joined","publishers":[]}""", "e1")
        event("""{"videoroom":"event","started":"ok"}""", "e1")
        // e2 has no success callback: its success leaves it waiting for its event.
        register("e2", event = true)
        // With no success callback, this success is not recorded and e2 stays registered.
        success("e2", 5)
        event("""{"videoroom":"event","started":"ok"}""", "e2")
        assertEquals(listOf("success:s1:77", "event:e1:AttendeesDataBody", "event:e2:VideoRoomDataBody"), settle())
    }

    @Test
    fun pluginErrorsGoToTheErrorCallbackAndEndTheTransaction() {
        register("x1", event = true, error = true)
        // The plugin error goes to the error callback with session_id 1 from the frame and ends
        // x1, so the started event that follows is dropped.
        event("""{"videoroom":"event","error_code":426,"error":"No such room"}""", "x1")
        event("""{"videoroom":"event","started":"ok"}""", "x1")
        register("x2", event = true, error = true)
        event("""{"unknown":true}""", "x2") // unrecognised plugin data is an error too
        // Without an error callback the error is not given to the event callback, and the transaction stays.
        register("x3", event = true)
        // This error reaches neither callback. x3 stays registered, so the next event is recorded.
        event("""{"videoroom":"event","error_code":426,"error":"No such room"}""", "x3")
        event("""{"videoroom":"event","started":"ok"}""", "x3")
        // A request the server refuses outright, such as a session create, ends the same way.
        register("x4", success = true, error = true)
        // A top-level error frame takes the same error callback and ends x4, so the success after
        // it is dropped.
        frame("""{"janus":"error","session_id":1,"transaction":"x4","error":{"code":403,"reason":"Unauthorized request"}}""")
        success("x4", 9)
        assertEquals(
            listOf("error:x1:426:No such room:1", "error:x2:404:PluginDataBody not identified:1", "event:x3:VideoRoomDataBody",
                "error:x4:403:Unauthorized request:1"),
            settle()
        )
    }

    @Test
    fun framesThatReachNoCallback() {
        register("d1", success = true, event = true)
        // Any frame with "error_message" in its text is dropped, whatever else it is.
        frame("""{"janus":"success","transaction":"d1","data":{"id":1},"error_message":"Unauthorized","status_code":401}""")
        // Even a transactionless kick, which the global handling would take, is dropped because of
        // the error_message text.
        event("""{"videoroom":"event","kicked":55,"error_message":"x"}""")
        // An event whose transaction is unknown is dropped, not handled globally.
        event("""{"videoroom":"event","kicked":56}""", "unknown")
        // d1 is still registered after the dropped success above, so this success reaches it.
        success("d1", 2)
        assertEquals(listOf("success:d1:2"), settle())
    }

    @Test
    fun theAudioBridgeConfigureCarriesTheMuteState() {
        BuildConfig.IS_SDK_TESTING.set(true) // no WebRTC peer on the JVM
        // The handler's requests need a client token and a session id; both are set by hand
        // because no create was answered.
        session.setClientToken("token-1")
        session.sessionId = 1
        val handler = AudioBridgePluginHandler(RuntimeEnvironment.getApplication(), session, object : AudioBridgePluginHandlerListener {
            override fun onJoinedAudioBridgeRoom(event: PluginDataBody.AudioBridgeEvent) {}
            override fun updateStreamData(publisherId: Long, stream: Stream) {}
            override fun updateRoomStatus(status: Status) {}
        })
        handler.attachAudioBridge()
        // Answering the attach's own transaction with handle id 40 leads the handler on to its
        // join request.
        success(sent("attach")["transaction"].asString, 40)
        assertEquals("join", sent("message")["body"].asJsonObject["request"].asString)

        // With false as the second argument, the configure carries muted false; unpublishing then
        // sends muted true.
        handler.publishMixedAudio(AudioTrack(1), false)
        assertEquals(false, sent("message")["body"].asJsonObject["muted"].asBoolean)
        handler.unpublishMixedAudio()
        assertEquals(true, sent("message")["body"].asJsonObject["muted"].asBoolean)
    }

    @Test
    fun aTextMessageThatCannotBeSentFailsAtOnce() {
        BuildConfig.IS_SDK_TESTING.set(true)
        val failed = mutableListOf<Message?>()
        val handler = TextRoomPluginHandler(RuntimeEnvironment.getApplication(), object : TextRoomPluginListener {
            override fun textRoomSuccessfullyJoined() {}
            override fun onMessageReceived(from: String, messageReceived: Message?) {}
            override fun onMessageDelivered(messageDelivered: Message?) {}
            override fun onMessageDeliveryFailed(messageNotDelivered: Message?) { failed.add(messageNotDelivered) }
            override fun onTextRoomParticipantLeave(textRoomUserName: String) {}
        }, session)
        val message = Message(MessageContent("text", "hello"), listOf())
        handler.sendTextRoomTextMessage(message) // the room id is not known yet
        // The failure is reported within the send call itself, with the same message object.
        assertEquals(listOf<Message?>(message), failed)
    }
}
