/*
 * Keeps one room's view of the call as a single volatile State, which each change replaces with a
 * copy. The participants inside that State are shared objects whose streams and flags are also
 * edited in place. Control starts at connect and continues through SessionListener callbacks.
 * sessionCreated makes the participants handler, and onAttachRemainingPluginHandlers adds the
 * others. Publisher lists then create one subscriber per remote stream. Video handlers live in one
 * list and are found by participant id with stream key, by publishingId or by handleId. A stream
 * event only reaches the UI when its participant is already in the state.
 */
package com.meldarex.video.sdk

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.meldarex.video.meldarex_video.BuildConfig
import com.meldarex.video.sdk.plugins.audiobridge.AudioBridgePluginHandler
import com.meldarex.video.sdk.plugins.audiobridge.AudioBridgePluginHandlerListener
import com.meldarex.video.sdk.plugins.participants.ParticipantsPluginHandler
import com.meldarex.video.sdk.plugins.participants.ParticipantsPluginHandlerListener
import com.meldarex.video.sdk.plugins.textroom.TextRoomPluginHandler
import com.meldarex.video.sdk.plugins.textroom.TextRoomPluginListener
import com.meldarex.video.sdk.plugins.videoroom.VideoPluginHandler
import com.meldarex.video.sdk.plugins.videoroom.VideoPluginHandlerListener
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.session.SessionListener
import com.meldarex.video.sdk.utilities.Event
import com.meldarex.video.sdk.utilities.PublishConfigHelper
import com.meldarex.video.sdk.utilities.QueuedMutableLiveData
import com.meldarex.video.sdk.utilities.State
import com.meldarex.video.sdk.utilities.StateAction
import com.meldarex.video.sdk.utilities.Status
import com.meldarex.video.sdk.utilities.decodeBase64
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.ExternalData
import com.meldarex.video.sdk.webSocket.model.send.Stream
import com.meldarex.video.sdk.webSocket.model.ui.Message
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.ParticipantStream
import com.meldarex.video.sdk.webSocket.model.ui.Publisher
import com.meldarex.video.sdk.webSocket.model.ui.RoomUI
import com.meldarex.video.sdk.webSocket.model.ui.StreamConfig
import com.meldarex.video.sdk.webSocket.model.ui.StreamStatus
import com.meldarex.video.sdk.webSocket.model.ui.Subscription
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.AudioTrack
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import timber.log.Timber

/**
 * The SDK's entry point for one room. It creates the Session and every plugin handler, and is the
 * listener they all call back. Callbacks arrive on socket and WebRTC threads, so each change is
 * posted to the observables, which deliver on the main thread.
 */
class Room(
    private val context: Context,
    val roomId: UUID,
    token: String,
    externalData: ExternalData,
    private val enableMessages: Boolean
) : SessionListener, ParticipantsPluginHandlerListener, VideoPluginHandlerListener,
    AudioBridgePluginHandlerListener, TextRoomPluginListener {

    /**
     * Parses each publisher's base64-decoded display into DisplayParameters.
     */
    private val gson = Gson()

    /**
     * Declared before the session, because the Session's init may already report a status.
     */
    @Volatile
    private var state = State(
        StateAction.INITIALIZING_ROOM.action,
        Status.INITIALIZED.name,
        listOf(),
        HashMap(),
        listOf(),
        listOf()
    )

    /**
     * These two are plain LiveData, so of several values posted before the main thread runs, only
     * the last is delivered.
     */
    private val joinedRoom = MutableLiveData<Event<RoomUI>>()
    private val participantsObservable = MutableLiveData<List<Participant>>()
    // Queued, so that events posted in quick succession each reach the observer.
    private val joinedParticipant = QueuedMutableLiveData<Event<Participant>>()
    private val participantStreamChanged = QueuedMutableLiveData<Event<Participant>>()
    private val leavingParticipantId = QueuedMutableLiveData<Pair<Long, PluginDataBody.LeftReason>>()

    /**
     * Host and port are read here, so later changes to BuildConfig do not affect this room.
     */
    private val session = Session(BuildConfig.SIGNALLING_HOST, BuildConfig.SIGNALLING_PORT, this)
    /**
     * Null until sessionCreated, and onParticipantJoined drops joins until then.
     */
    private var participantsPluginHandler: ParticipantsPluginHandler? = null
    /**
     * Null until onAttachRemainingPluginHandlers. Until then updateStream skips the mixed audio
     * and sendAudioBridgeConfigFromVideo does nothing.
     */
    private var audioBridgePluginHandler: AudioBridgePluginHandler? = null
    private var streamingPluginHandler: VideoPluginHandler? = null
    /**
     * The streaming handler and one subscriber per remote publisher.
     */
    private val videoPluginHandlers = CopyOnWriteArrayList<VideoPluginHandler>()

    init {
        // Runs at construction, so the token and external data are set before any connect.
        session.setClientToken(token)
        session.setExternalInfo(externalData)
    }

    fun connect() {
        session.connect(roomId)
    }

    /**
     * Hangs up and detaches the local stream's handle, then closes the socket.
     */
    fun disconnect() {
        session.socketHangup()
        session.socketDetach()
        session.destroy()
    }

    fun getJoinedRoomObservable(): LiveData<Event<RoomUI>> = joinedRoom

    fun getParticipantsObservable(): LiveData<List<Participant>> = participantsObservable

    fun getJoinedParticipant(): LiveData<Event<Participant>> = joinedParticipant

    fun getParticipantStreamChanged(): LiveData<Event<Participant>> = participantStreamChanged

    /**
     * first is the leaving participant's id, the audio bridge id of its participants handle.
     */
    fun getLeavingParticipantId(): LiveData<Pair<Long, PluginDataBody.LeftReason>> = leavingParticipantId

    /**
     * Asks the subscriber of that stream to start. It is ignored while its handle is not attached.
     */
    fun addSubscription(participantId: String, streamKey: String, streamConfig: StreamConfig) {
        // When no handler has that participant id and stream key, the call does nothing.
        findVideoPluginHandler(participantId, streamKey)?.requestSubscriptionStart(streamConfig)
    }

    fun removeSubscription(participantId: String, streamKey: String) {
        findVideoPluginHandler(participantId, streamKey)?.requestSubscriptionPause()
    }

    fun setParticipantSurface(participantId: String, surface: SurfaceViewRenderer, streamKey: String) {
        findVideoPluginHandler(participantId, streamKey)?.initSurface(surface)
    }

    /**
     * Attaches a streaming handle for the local stream. Its tracks are published through
     * updateStream once the handle has answered the offer.
     */
    fun addStream(publishConfigHelper: PublishConfigHelper) {
        // Registered under the session's own participant id, so findVideoPluginHandler reaches it
        // with that id and its stream key.
        val handler = VideoPluginHandler(context, session, this, session.mParticipantId.toString(), true)
        streamingPluginHandler = handler
        videoPluginHandlers.add(handler)
        handler.attachVideoRoomForStreaming(publishConfigHelper)
    }

    /**
     * Publishes the helper's present tracks and unpublishes the ones it no longer has. Without a
     * streaming handle yet, the stream is added first.
     */
    override fun updateStream(publishConfigHelper: PublishConfigHelper) {
        // On the first call the handler is created and the method returns. The tracks are sent
        // later, once the new handle has answered.
        val handler = streamingPluginHandler ?: return addStream(publishConfigHelper)
        // May be null while the self participant is not yet in the state.
        val self = state.participants.find { it.isSelf }
        // For each kind: a present track is published again with the handler's current enabled
        // flag. A missing track is unpublished only if it was enabled, and a missing, disabled
        // track is left alone.
        if (publishConfigHelper.audioTrack != null) {
            handler.publishVideoRoomAudio(publishConfigHelper, self, handler.audioEnabled)
        } else if (handler.audioEnabled) {
            handler.unpublishVideoRoomAudio()
        }
        if (publishConfigHelper.videoTrack != null) {
            handler.publishVideo(publishConfigHelper, self, handler.videoEnabled)
        } else if (handler.videoEnabled) {
            handler.unpublishVideo()
        }
        // The mixed track follows the same rule through the audio bridge, once one exists.
        audioBridgePluginHandler?.let { audioBridge ->
            val mixedAudioTrack = publishConfigHelper.getMixedAudioTrack()
            if (mixedAudioTrack != null) {
                audioBridge.publishMixedAudio(mixedAudioTrack, audioBridge.audioEnabled)
            } else if (audioBridge.audioEnabled) {
                audioBridge.unpublishMixedAudio()
            }
        }
    }

    private fun findVideoPluginHandler(participantId: String, streamKey: String) =
        videoPluginHandlers.find { it.participantId == participantId && it.streamKey == streamKey }

    /**
     * Matches the audio bridge ids of a participant, or the feed of one of its publishers.
     */
    private fun findParticipant(id: Long): Participant? {
        // For id 7, a participant whose id or audioBridgeId is 7 wins. Otherwise the publisher
        // with feed 7 leads to the participant with its participantId. If neither matches, the
        // result is null.
        val participants = state.participants
        return participants.find { it.id == id || it.audioBridgeId == id }
            ?: state.publishers.find { it.feed == id }?.let { publisher ->
                participants.find { it.participantId == publisher.participantId }
            }
    }

    /**
     * Finds the participant's stream with that key, adding it when missing, applies the change and
     * posts the participant. Streams of unknown participants are dropped.
     */
    private fun updateParticipantStream(
        participantId: String,
        streamKey: String,
        publishingId: Long? = null,
        update: (ParticipantStream) -> Unit
    ) {
        val participant = state.participants.find { it.participantId == participantId } ?: return
        // A new stream takes publishingId, which may be null. An existing stream keeps the
        // publishingId it already has.
        val stream = participant.streams.find { it.streamKey == streamKey }
            ?: ParticipantStream(publishingId, streamKey).also { participant.streams.add(it) }
        update(stream)
        // The stream list belongs to the participant object held in the state, so the change is
        // visible there without copying the state. The same object is posted each time.
        participantStreamChanged.postValue(Event(participant))
    }

    private fun Boolean.toStreamStatus() = if (this) StreamStatus.ENABLED else StreamStatus.DISABLED

    //region SessionListener
    override fun sessionCreated() {
        // onParticipantJoined needs this handler, so joins are only mapped after this point.
        participantsPluginHandler = ParticipantsPluginHandler(session, this, enableMessages)
    }

    override fun setSelfParticipantId(id: String) {
        Timber.tag(TAG).i("Self participant id: $id")
    }

    override fun processPublishers(publishers: MutableList<PluginDataBody.Publisher>) {
        processPublishersList(publishers)
    }

    /**
     * A re-offer on an existing subscriber handle is answered without pausing the stream.
     */
    override fun canAnswerWithLocalSDP(sdpRemote: String, handleId: Long) {
        // Finds the subscriber by handleId. An unknown handle is ignored.
        videoPluginHandlers.find { it.handleId == handleId }
            ?.canAnswerWithLocalSDP(sdpRemote, handleId, null, null)
    }

    override fun updateRoomStatus(status: Status) {
        state = state.copy(action = StateAction.STATUS_CHANGED.action, status = status.name)
    }

    override fun onSetParticipantTalking(participantId: Long, action: String) {
        // Set on the participant object without posting, so observers see it the next time that
        // participant is posted.
        findParticipant(participantId)?.isTalking = action
    }

    override fun onParticipantJoined(displayContainer: PluginDataBody.DisplayContainer) {
        val handler = participantsPluginHandler ?: return
        val participant = handler.displayContainerToParticipantMapper(displayContainer, handler.isSelf(displayContainer.display))
        // Any earlier entry with the same participantId is dropped and the new one goes to the
        // end. A rejoin therefore moves the participant last.
        state = state.copy(
            action = StateAction.ADD_PARTICIPANT.action,
            participants = state.participants.filter { it.participantId != participant.participantId } + participant
        )
        joinedParticipant.postValue(Event(participant))
    }

    /**
     * Removes the participant with its publishers and subscribers, and posts its id with the
     * reason. Ids that match no participant are ignored.
     */
    override fun onPublisherLeaving(id: Long, wasKicked: Boolean) {
        val participant = findParticipant(id) ?: return
        removeParticipant(participant)
        val reason = if (wasKicked) PluginDataBody.LeftReason.KICKED else PluginDataBody.LeftReason.LEFT
        // The posted id is always participant.id, even when the event matched an audio bridge id
        // or a feed. For example, a leave for feed 7 posts the owner's id.
        leavingParticipantId.postValue(Pair(participant.id, reason))
    }

    private fun removeParticipant(participant: Participant) {
        // The participant is matched by identity, its publishers and handlers by participantId.
        // That removes the subscribers for all of its streams.
        state = state.copy(
            action = StateAction.REMOVE_PARTICIPANT.action,
            participants = state.participants.filter { it !== participant },
            publishers = state.publishers.filter { it.participantId != participant.participantId }
        )
        videoPluginHandlers.removeIf { it.participantId == participant.participantId }
    }

    /**
     * The room is gone, so every other participant leaves with DESTROYED.
     */
    override fun onDestroyedReceived() {
        // filter builds a new list, so replacing the state inside the loop does not disturb the
        // iteration. The self participant stays.
        state.participants.filter { !it.isSelf }.forEach { participant ->
            removeParticipant(participant)
            leavingParticipantId.postValue(Pair(participant.id, PluginDataBody.LeftReason.DESTROYED))
        }
    }

    override fun onVideoRoomUpdateDisplayData(
        participantID: Long,
        participantIDAsString: String,
        streamKey: String,
        updatedVideoEnabled: Boolean?,
        updatedAudioEnabled: Boolean?
    ) {
        updateParticipantStream(participantIDAsString, streamKey, participantID) { stream ->
            updatedVideoEnabled?.let { stream.videoEnabled = it.toStreamStatus() }
            updatedAudioEnabled?.let { stream.audioEnabled = it.toStreamStatus() }
        }
    }

    override fun onAudioModerationReceived(userId: Long, censored: Boolean) {
        // Stored in place and not posted, like isTalking.
        findParticipant(userId)?.isAudioCensored = censored
    }

    override fun onParticipantKick(userId: Long) {
        onPublisherLeaving(userId, wasKicked = true)
    }
    //endregion

    //region ParticipantsPluginHandlerListener
    override fun onRoomParticipantsReceived(participants: MutableList<Participant>) {
        // toList gives the state and the observers their own copies. The whole list is replaced,
        // so participants joined earlier are not kept.
        state = state.copy(action = StateAction.ADD_PARTICIPANT.action, participants = participants.toList())
        participantsObservable.postValue(participants.toList())
    }

    override fun onAttachRemainingPluginHandlers() {
        // This update handle is kept in no field or list, so findVideoPluginHandler never returns
        // it.
        VideoPluginHandler(context, session, this, session.mParticipantId.toString(), true)
            .attachVideoRoomForUpdates()
        // Kept because updateStream and sendAudioBridgeConfigFromVideo use it.
        audioBridgePluginHandler = AudioBridgePluginHandler(context, session, this).also {
            it.attachAudioBridge()
        }
        // The text room handler attaches itself when it is constructed.
        TextRoomPluginHandler(context, this, session)
    }

    override fun onJoinedARoom(roomUI: RoomUI) {
        joinedRoom.postValue(Event(roomUI))
    }
    //endregion

    //region VideoPluginHandlerListener
    /**
     * Subscribes once to each remote publisher whose display carries a stream. The stream is
     * added to its participant with unknown statuses; the subscriber reports them once its handle
     * has started and paused.
     */
    override fun processPublishersList(publishers: MutableList<PluginDataBody.Publisher>) {
        publishers.forEach { publisher ->
            val display = gson.fromJson(publisher.display.decodeBase64(), DisplayParameters::class.java)
            val streamData = display.stream ?: return@forEach
            if (display.participantId == session.mParticipantId.toString()) return@forEach
            // A publisher already being subscribed to is skipped. If feed 5 arrives in two lists,
            // only the first creates a subscriber.
            if (videoPluginHandlers.any { it.publishingId == publisher.id }) return@forEach
            // The publisher is recorded before its subscriber exists, so findParticipant can map
            // the feed to its participant from the first handle event.
            state = state.copy(
                action = StateAction.ADD_STREAM.action,
                publishers = state.publishers + Publisher(display.participantId, publisher.id, streamData)
            )
            val subscriber = VideoPluginHandler(
                context, session, this, display.participantId, false, publisher.id, streamData.key
            )
            videoPluginHandlers.add(subscriber)
            subscriber.attachToSubscribe()
            // The empty update only makes sure the stream exists and posts the participant. It is
            // dropped while the participant is unknown.
            updateParticipantStream(display.participantId, streamData.key, publisher.id) {}
        }
    }

    override fun updateSubscription(subscription: Subscription) {
        // Keeps one subscription per handleId. The latest one wins and moves to the end.
        state = state.copy(
            action = StateAction.UPDATE_SUBSCRIPTION.action,
            subscriptions = state.subscriptions.filter { it.handleId != subscription.handleId } + subscription
        )
    }

    /**
     * Records a local stream, from the streaming handle or the audio bridge, and applies its flags
     * to the participant's stream with the same key.
     */
    override fun updateStreamData(publisherId: Long, stream: Stream) {
        // The streams map is written in place, keyed by publisherId. The copy only records the
        // action.
        state.streams[publisherId] = stream
        state = state.copy(action = StateAction.UPDATE_PUBLISHED_STREAM.action)
        updateParticipantStream(stream.participantId, stream.key, publisherId) { participantStream ->
            stream.isAudioEnabled?.let { participantStream.audioEnabled = it.toStreamStatus() }
            stream.isVideoEnabled?.let { participantStream.videoEnabled = it.toStreamStatus() }
        }
    }

    override fun updateRoomStateFromVideoRoom(action: String) {
        state = state.copy(action = action)
    }

    override fun sendAudioBridgeConfigFromVideo(audioEnabled: Boolean) {
        // Does nothing until the audio bridge exists.
        audioBridgePluginHandler?.audioBridgeConfig(audioEnabled, isFromVideo = true)
    }

    override fun onUpdateAudioState(participantId: String, id: Long?, updatedStatus: StreamStatus, streamKey: String) {
        // The id is used only if this creates the stream.
        updateParticipantStream(participantId, streamKey, id) { it.audioEnabled = updatedStatus }
    }

    override fun onUpdateVideoState(participantId: String, id: Long?, updatedStatus: StreamStatus, streamKey: String) {
        updateParticipantStream(participantId, streamKey, id) { it.videoEnabled = updatedStatus }
    }

    override fun onAddAudioTrack(participantId: String, streamKey: String, audioTrack: AudioTrack) {
        // No publishingId is given, so a stream first created here has none.
        updateParticipantStream(participantId, streamKey) { it.audioTrack = audioTrack }
    }

    override fun onAddVideoTrack(participantId: String, streamKey: String, videoTrack: VideoTrack) {
        updateParticipantStream(participantId, streamKey) { it.videoTrack = videoTrack }
    }
    //endregion

    //region AudioBridgePluginHandlerListener
    override fun onJoinedAudioBridgeRoom(event: PluginDataBody.AudioBridgeEvent) {
        // Gives the self participant its audio bridge id, which findParticipant then matches.
        // Nothing happens while self is not yet in the state.
        state.participants.find { it.isSelf }?.audioBridgeId = event.id
    }
    //endregion

    //region TextRoomPluginListener
    override fun textRoomSuccessfullyJoined() {
        Timber.tag(TAG).i("Text room joined")
    }

    /**
     * The text room callbacks only log, and change no state.
     */
    override fun onMessageReceived(from: String, messageReceived: Message?) {
        Timber.tag(TAG).i("Message from $from: $messageReceived")
    }

    override fun onMessageDelivered(messageDelivered: Message?) {
        Timber.tag(TAG).i("Message delivered: $messageDelivered")
    }

    override fun onMessageDeliveryFailed(messageNotDelivered: Message?) {
        Timber.tag(TAG).i("Message not delivered: $messageNotDelivered")
    }

    override fun onTextRoomParticipantLeave(textRoomUserName: String) {
        Timber.tag(TAG).i("Text room participant left: $textRoomUserName")
    }
    //endregion

    private companion object {
        const val TAG = "Room"
    }
}
