/*
 * Drives a Room by hand through its listener entry points and records what it posts. create builds
 * the Room in testing mode, reports that a session exists, and reads the id the Room treats as
 * itself. Each test then feeds joins, publisher lists and leave, kick or destroy calls. It idles
 * the main looper so that posted values reach their observers, and then compares what was
 * recorded. Observers are registered before the calls so that no post is missed.
 */
package com.meldarex.video.sdk

import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.meldarex.video.meldarex_video.BuildConfig
import com.meldarex.video.sdk.plugins.videoroom.VideoPluginHandler
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.utilities.QueuedMutableLiveData
import com.meldarex.video.sdk.utilities.encodeBase64
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody.LeftReason
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.ExternalData
import com.meldarex.video.sdk.webSocket.model.send.StreamData
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.ParticipantStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The rules Room keeps for the activity, driven through the listener calls the Session and the
 * handlers make. The Room is not connected: with no session id the handlers it creates send nothing.
 */
@RunWith(RobolectricTestRunner::class)
class RoomRulesTest {
    private val gson = Gson()
    private lateinit var room: Room
    /**
     * A join carrying this id is reported with isSelf true.
     */
    private lateinit var selfId: String

    @Before
    fun create() {
        // The flag is process-wide, so it is set before the Room exists and cleared again in
        // reset.
        BuildConfig.IS_SDK_TESTING.set(true)
        room = Room(RuntimeEnvironment.getApplication(), UUID.randomUUID(), "token-1", ExternalData(1, "one"), false)
        // This is the call a Session makes once its session exists; there is no server, so the
        // test makes the call itself.
        room.sessionCreated()
        // Reads the private session field by reflection to get the participant id the Room counts
        // as self.
        selfId = (field("session") as Session).mParticipantId.toString()
    }

    @After
    fun reset() {
        BuildConfig.IS_SDK_TESTING.set(false)
    }

    @Test
    fun eachKnownParticipantLeavesOnceWithItsReasonAndSelfStays() {
        // Consumes each Event as it arrives; !! throws if one arrives already handled.
        val joined = record(room.getJoinedParticipant()) { it.getContentIfNotHandled()!! }
        // Leave reports are plain values, recorded as participant id and LeftReason pairs.
        val leaving = record(room.getLeavingParticipantId()) { it }
        room.onParticipantJoined(container(selfId, 1))
        room.onParticipantJoined(container("p-2", 2))
        room.onParticipantJoined(container("p-3", 3))
        room.onParticipantJoined(container("p-4", 4))
        room.onParticipantJoined(container("p-4", 5)) // the same participant again replaces the first
        // Links video room feed 20 to p-2, so that a leave of feed 20 is reported under p-2's join
        // id 2.
        room.processPublishersList(mutableListOf(publisher("p-2", 20, "k2")))

        room.onPublisherLeaving(99, false) // nobody's id
        room.onPublisherLeaving(20, false) // p-2's feed, as the video room reports it
        // Posted values reach observers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2L to LeftReason.LEFT), leaving)
        room.onPublisherLeaving(2, false) // p-2 again, as the audio bridge reports it
        room.onPublisherLeaving(4, false) // p-4's replaced id
        room.onParticipantKick(3)
        // Reports the participants still present, here only p-4 under id 5, as DESTROYED; self,
        // with id 1, gets no leave.
        room.onDestroyedReceived()
        room.onPublisherLeaving(5, false) // gone with the room
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(selfId to true, "p-2" to false, "p-3" to false, "p-4" to false, "p-4" to false),
            joined.map { it.participantId to it.isSelf })
        // Trace: 20 maps to 2 and is LEFT; the repeat of 2 and the stale 4 are dropped; 3 is
        // KICKED; 5 goes with the room; the late leave of 5 finds nobody.
        assertEquals(listOf(2L to LeftReason.LEFT, 3L to LeftReason.KICKED, 5L to LeftReason.DESTROYED), leaving)
    }

    @Test
    fun subscribesOnceToEachRemotePublisherWithAStream() {
        val changed = record(room.getParticipantStreamChanged()) { it.getContentIfNotHandled()!! }
        room.onParticipantJoined(container(selfId, 1))
        room.onParticipantJoined(container("p-2", 2))
        // As the updates join reply lists them: self's stream, p-2's updates handle (no stream), p-2's stream.
        room.processPublishersList(mutableListOf(publisher(selfId, 10, "k1"), publisher("p-2", 11, null), publisher("p-2", 20, "k2")))
        // As a later publishers event repeats one.
        room.processPublishersList(mutableListOf(publisher("p-2", 20, "k2")))
        shadowOf(Looper.getMainLooper()).idle()

        // Only p-2 changed: self's feed 10 gets no subscription, feed 11 has no stream, and the
        // repeat of feed 20 adds nothing.
        assertEquals(listOf("p-2" to mutableListOf(ParticipantStream(20, "k2"))), changed.map { it.participantId to it.streams })
        assertEquals(listOf(Triple("p-2", 20L, "k2")), subscribers().map { Triple(it.participantId, it.publishingId, it.streamKey) })

        // Uses p-2's join id rather than its feed id. The assertion after it runs without idling,
        // so the handler is removed within this call.
        room.onPublisherLeaving(2, false)
        assertEquals(listOf<VideoPluginHandler>(), subscribers())
    }

    @Test
    fun queuedValuesEachReachTheObserverNullIncluded() {
        // Plain MutableLiveData.postValue keeps only the latest value posted before the main
        // thread runs; this class must deliver each value.
        val queued = QueuedMutableLiveData<String?>()
        val seen = record(queued) { it }
        queued.postValue("a")
        queued.postValue(null)
        queued.postValue("b")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a", null, "b"), seen)
    }

    private fun field(name: String): Any? = Room::class.java.getDeclaredField(name).apply { isAccessible = true }.get(room)

    /**
     * Copies the list, so each assertion sees a snapshot rather than the Room's live list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun subscribers() = (field("videoPluginHandlers") as List<VideoPluginHandler>).toList()

    /**
     * observeForever needs no lifecycle owner, so every delivered value goes through read and is
     * kept in order.
     */
    private fun <T, R> record(liveData: LiveData<T>, read: (T) -> R): List<R> =
        mutableListOf<R>().also { values -> liveData.observeForever { values.add(read(it)) } }

    /**
     * Builds the DisplayParameters JSON with the external data nested as a JSON string. A stream
     * is added only when a key is given; key k2 gives id stream-k2. The result is Base64 encoded.
     */
    private fun display(participantId: String, streamKey: String? = null) = gson.toJson(
        DisplayParameters(
            participantId = participantId,
            external = gson.toJson(ExternalData(7, participantId)),
            stream = streamKey?.let { StreamData("stream-$it", it) }
        )
    ).encodeBase64()

    /**
     * The id given here is the one that later leave, kick and destroy reports use.
     */
    private fun container(participantId: String, id: Long) = PluginDataBody.DisplayContainer(display(participantId), id)

    /**
     * A null streamKey gives a publisher entry with no stream.
     */
    private fun publisher(participantId: String, id: Long, streamKey: String?) =
        PluginDataBody.Publisher("opus", "vp8", display(participantId, streamKey), id, false, null)
}
