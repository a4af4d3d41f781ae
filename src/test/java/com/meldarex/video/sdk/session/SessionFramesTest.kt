/*
 * Tests the Session's parsing, and its handling of events that carry no transaction, without any
 * connection. Frames are parsed from strings with parseSocketResponseFromJson, and events go
 * straight to handleEventGlobally. RecordingSessionListener turns each listener call worth
 * checking into a short string in a thread-safe queue. These tests read it with take; the routing
 * tests poll it while frames arrive on another thread. Whether an event is reported depends on its
 * payload keys and on which handle id sent it.
 */
package com.meldarex.video.sdk.session

import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.utilities.encodeBase64
import com.meldarex.video.sdk.webSocket.model.receive.*
import com.meldarex.video.sdk.webSocket.model.receive.WebSocketMessageType as T
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody.*
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records the SessionListener calls that the Session's handling makes, in order. */
internal class RecordingSessionListener : SessionListener {
    /**
     * A blocking queue, so that a test thread can wait for calls that a socket thread records.
     */
    val calls = LinkedBlockingQueue<String>()
    /**
     * Calls with empty bodies are never recorded, so they never appear in take or in a settle.
     */
    override fun sessionCreated() {}
    override fun setSelfParticipantId(id: String) {}
    override fun processPublishers(publishers: MutableList<PluginDataBody.Publisher>) { calls.add("publishers:${publishers.map { it.id }}") }
    override fun canAnswerWithLocalSDP(sdpRemote: String, handleId: Long) { calls.add("answer:$handleId:$sdpRemote") }
    override fun updateRoomStatus(status: Status) {}
    override fun onSetParticipantTalking(participantId: Long, action: String) { calls.add("talking:$participantId:$action") }
    override fun onParticipantJoined(displayContainer: PluginDataBody.DisplayContainer) { calls.add("joined:${displayContainer.id}") }
    override fun onPublisherLeaving(id: Long, wasKicked: Boolean) { calls.add("leaving:$id:$wasKicked") }
    override fun onDestroyedReceived() { calls.add("destroyed") }
    override fun onVideoRoomUpdateDisplayData(participantID: Long, participantIDAsString: String, streamKey: String, updatedVideoEnabled: Boolean?,
        updatedAudioEnabled: Boolean?) { calls.add("display:$participantID:$participantIDAsString:$streamKey:video=$updatedVideoEnabled:audio=$updatedAudioEnabled") }
    /**
     * censored follows the audio-moderation value: muted gives true and unmuted gives false.
     */
    override fun onAudioModerationReceived(userId: Long, censored: Boolean) { calls.add("moderation:$userId:$censored") }
    override fun onParticipantKick(userId: Long) { calls.add("kick:$userId") }

    /**
     * Copies the queue and then clears it, so each assertion sees only the calls made since the
     * previous take, oldest first.
     */
    fun take(): List<String> = calls.toList().also { calls.clear() }
}

/** Which frame becomes which response, and what the global handling makes of events without a transaction. */
@RunWith(RobolectricTestRunner::class)
class SessionFramesTest {
    private val listener = RecordingSessionListener()
    /**
     * Never connected; every frame is handed in directly.
     */
    private val session = Session("127.0.0.1", 1, listener)

    /**
     * Wraps a payload in an event frame from handle sender, with extra inserted raw after sender,
     * for example a jsep. The cast fails if the parser picked another response class.
     */
    private fun event(data: String, sender: Long = 7, extra: String = "") = session.parseSocketResponseFromJson(
        """{"janus":"event","session_id":1,"sender":$sender$extra,"plugindata":{"plugin":"p","data":$data}}"""
    ) as SocketEventResponse

    private fun body(data: String) = event(data).plugindata!!.data

    /**
     * Gives each payload to the global handling in order, all from one sender.
     */
    private fun deliver(sender: Long, vararg data: String) = data.forEach { session.handleEventGlobally(event(it, sender)) }

    @Test
    fun everyJanusTypeBecomesItsResponse() {
        val types = mapOf(
            T.SUCCESS to SocketSuccessResponse::class, T.ERROR to SocketError::class,
            T.ACK to SocketAckResponse::class, T.HANGUP to SocketHangupResponse::class,
            T.EMPTY to SocketHangupResponse::class, T.DETACHED to SocketDetached::class,
            T.WEBRTCUP to SocketWebRtcUpResponse::class, T.MEDIA to SocketMediaResponse::class,
            T.SLOWLINK to SocketSlowlinkResponse::class, T.EVENT to SocketEventResponse::class,
        )
        // A new message type fails this check until it is given a response class in the map.
        assertEquals(T.values().toSet(), types.keys)
        types.forEach { (type, expected) ->
            val response = session.parseSocketResponseFromJson("""{"janus":"${type.type}","session_id":1,"sender":2,"transaction":"t"}""")
            assertEquals(type.name, expected, response::class)
            assertEquals(type.type, response.janus)
        }
        // The parser passes the IOException on to its caller instead of returning a response.
        assertThrows(IOException::class.java) { session.parseSocketResponseFromJson("""{"janus":"Success"}""") }
    }

    /** Payloads that carry several keys; each other key's body is read in the global handling tests below. */
    @Test
    fun pluginDataKeyOrderDecidesTheBody() {
        // Each payload holds several recognised keys. The expected class shows which key wins:
        // error_code over all the others, audio-moderation over publishers, configured over
        // display, and reason with leaving gives a self kick.
        val cases = listOf(
            """{"error_code":426,"error":"No room","publishers":[],"audio-moderation":"muted","configured":"ok","videoroom":"event"}""" to PluginDataBodyError::class,
            """{"audio-moderation":"muted","id":3,"publishers":[],"videoroom":"event"}""" to AudioModerationEvent::class,
            """{"configured":"ok","display":"x","id":2,"videoroom":"event"}""" to CodecBody::class,
            """{"display":"x","id":2,"videoroom":"event"}""" to DisplayDataBody::class,
            """{"reason":"kicked","leaving":"ok","videoroom":"event"}""" to SelfKickEvent::class,
            """{"videoroom":"event","started":"ok"}""" to VideoRoomDataBody::class,
        )
        cases.forEach { (data, type) -> assertEquals(data, type, body(data)::class) }
        // An unrecognised payload becomes a 404 error body rather than null; the test compares it
        // by data class equality.
        assertEquals(PluginDataBodyError("error", 404, "PluginDataBody not identified"), body("""{"unknown":1}"""))
        // No plugindata, or plugindata without data: no plugin data.
        listOf("", ""","plugindata":{"plugin":"p"}""").forEach {
            // The first extra adds nothing; the second adds a plugindata that has only its plugin
            // name.
            assertNull((session.parseSocketResponseFromJson("""{"janus":"event","session_id":1,"sender":2$it}""") as SocketEventResponse).plugindata)
        }
    }

    @Test
    fun videoRoomUpdatesAreTakenOnlyFromTheUpdatesHandle() {
        // p9's display: a stream keyed cam with audio off and video on, Base64 encoded the way
        // display values travel.
        val display = """{"participantId":"p9","stream":{"id":"s1","key":"cam","isAudioEnabled":false,"isVideoEnabled":true}}""".encodeBase64()
        val updates = arrayOf(
            """{"videoroom":"event","publishers":[{"display":"d","id":4,"talking":false}]}""",
            """{"audio-moderation":"muted","id":4}""",
            """{"audio-moderation":"unmuted","id":5}""",
            """{"display":"$display","id":4,"videoroom":"event"}""",
            """{"leaving":4,"videoroom":"event"}""",
        )
        deliver(10, *updates) // the updates handle is not known yet
        session.videoRoomUpdatesHandleId = 10
        // Handle 11 is not the updates handle, so nothing is reported even once the id is set.
        deliver(11, *updates)
        assertEquals(emptyList<String>(), listener.take())
        deliver(10, *updates)
        // Trace: publishers gives id 4; muted becomes true and unmuted false. The display gives id
        // 4, participant p9, key cam, video true and audio false. Leaving 4 is not a kick.
        assertEquals(
            listOf("publishers:[4]", "moderation:4:true", "moderation:5:false", "display:4:p9:cam:video=true:audio=false", "leaving:4:false"),
            listener.take()
        )
    }

    @Test
    fun audioBridgeEventsFollowTheirHandles() {
        // A telephony participant with a stream, a participant with a stream, and a participant
        // with no stream.
        val phone = """{"participantId":"a","telephonyEngineParticipant":true,"stream":{"id":"s","key":"k"}}""".encodeBase64()
        val streamer = """{"participantId":"b","stream":{"id":"s","key":"k"}}""".encodeBase64()
        val listenerOnly = """{"participantId":"c"}""".encodeBase64()
        val joined = """{"audiobridge":"joined","id":1,"participants":[{"display":"$phone","id":1},{"display":"$streamer","id":2},{"display":"$listenerOnly","id":3}]}"""
        val kicked = """{"audiobridge":"event","id":1,"kicked":8}"""
        val otherLeft = """{"audiobridge":"event","id":1,"leaving":6}"""
        val selfLeft = """{"audiobridge":"event","id":1,"leaving":5}"""
        val talking = """{"audiobridge":"talking","id":4}"""
        // Participant events count only from handle 30 and talking only from handle 40; 5 is the
        // Session's own audio bridge id.
        session.participantsHandleId = 30
        session.mAudioBridgeHandleId = 40
        session.mSelfAudioBridgeId = 5

        // Sender 99 is neither handle.
        deliver(99, joined, kicked, otherLeft, talking)
        assertEquals(listOf("kick:8"), listener.take()) // kicks are honoured from any handle
        deliver(30, joined, kicked, otherLeft, selfLeft, talking)
        // Participant 2, which has a stream and no telephony flag, produces no join. The self
        // leave of 5 and the talking event from handle 30 are not reported.
        assertEquals(listOf("joined:1", "joined:3", "kick:8", "leaving:6:false"), listener.take())
        deliver(40, talking)
        assertEquals(listOf("talking:4:talking"), listener.take())
    }

    @Test
    fun otherGlobalEvents() {
        // A display carrying the Session's own participant id.
        val self = """{"participantId":"${session.mParticipantId}"}""".encodeBase64()
        val other = """{"participantId":"someone-else"}""".encodeBase64()
        deliver(7, """{"joining":{"display":"$other","id":21},"videoroom":"event"}""")
        assertNull(session.mLocalIdentifier)
        deliver(7, """{"joining":{"display":"$self","id":22},"videoroom":"event"}""")
        // The joining id of the self display becomes mLocalIdentifier.
        assertEquals(22L, session.mLocalIdentifier)

        val configured = """{"configured":"ok","videoroom":"event"}"""
        // A jsep answer is passed on with its SDP and with the sender as handle id. The same event
        // without a jsep, next, reports nothing.
        session.handleEventGlobally(event(configured, sender = 12, extra = ""","jsep":{"type":"answer","sdp":"v=0"}"""))
        deliver(12, configured)
        deliver(
            7,
            """{"audio-level-dBov-avg":-40.5,"id":2,"videoroom":"talking"}""",
            """{"audio-level-dBov-avg":-70.0,"id":3,"videoroom":"stopped-talking"}""",
            """{"videoroom":"event","kicked":4}""",
            """{"audiobridge":"destroyed"}""",
        )
        // Only talking is reported; stopped-talking produces no call.
        assertEquals(listOf("answer:12:v=0", "talking:2:talking", "kick:4", "destroyed"), listener.take())
    }
}
