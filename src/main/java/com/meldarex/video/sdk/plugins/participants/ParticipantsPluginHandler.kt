/*
 * Attaches the session to the audio bridge plugin and joins the session's room with a
 * base64-encoded JSON display that describes the local participant. It then turns the bridge's
 * join event into room and participant objects for a listener. Construction starts the chain: init
 * sends the attach, the attach's success callback stores the handle id and sends the join, and the
 * join's event callback reports the room and the participant list, then asks the listener to
 * attach the remaining plugin handlers. The handle id and the display string are shared between
 * these steps, so the join must follow a successful attach.
 */
package com.meldarex.video.sdk.plugins.participants

import com.google.gson.Gson
import com.meldarex.video.sdk.session.Session
import com.meldarex.video.sdk.utilities.decodeBase64
import com.meldarex.video.sdk.utilities.encodeBase64
import com.meldarex.video.sdk.utilities.randomString
import com.meldarex.video.sdk.webSocket.model.receive.PluginDataBody
import com.meldarex.video.sdk.webSocket.model.receive.SocketError
import com.meldarex.video.sdk.webSocket.model.receive.SocketEventResponse
import com.meldarex.video.sdk.webSocket.model.receive.SocketSuccessResponse
import com.meldarex.video.sdk.webSocket.model.send.DisplayParameters
import com.meldarex.video.sdk.webSocket.model.send.ExternalData
import com.meldarex.video.sdk.webSocket.model.send.JoinAudioBridgeMessageBody
import com.meldarex.video.sdk.webSocket.model.send.RequestAction
import com.meldarex.video.sdk.webSocket.model.send.SocketAttach
import com.meldarex.video.sdk.webSocket.model.send.SocketMessage
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackError
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackEvent
import com.meldarex.video.sdk.webSocket.model.send.TransactionCallbackSuccess
import com.meldarex.video.sdk.webSocket.model.send.WebSocketTransaction
import com.meldarex.video.sdk.webSocket.model.ui.Participant
import com.meldarex.video.sdk.webSocket.model.ui.RoomUI
import timber.log.Timber

/**
 * Every construction sends an attach request from init, so creating an instance starts the join.
 * enableMessages is written into the local display as canReceiveMessages.
 */
data class ParticipantsPluginHandler(
    val session: Session,
    val roomListener: ParticipantsPluginHandlerListener,
    val enableMessages: Boolean
) {

    /**
     * Null until the attach succeeds, and the join returns without sending while it is null.
     */
    private var participantsHandleId: Long? = null
    private val gson = Gson()
    /**
     * Set in joinAudioBridgeForParticipants before the join is sent, and read in that join's event
     * callback to build the self entry.
     */
    private lateinit var mDisplayString: String

    companion object ParticipantsPluginHandlerConstants {
        private const val AUDIOBRIDGE_PLUGIN = "janus.plugin.audiobridge"
    }

    init {
        attachAudioBridgeForParticipants()
    }

    //RETRIEVE ATTENDEES
    private fun attachAudioBridgeForParticipants() {

        // This id matches the attach reply to the callbacks registered on this transaction.
        val attachAudioBridgeTransactionId = randomString(12)

        val transaction = WebSocketTransaction()
        transaction.transactionId = attachAudioBridgeTransactionId
        transaction.success = object : TransactionCallbackSuccess {

            override fun success(socketResponse: SocketSuccessResponse) {

                // Kept here for the join message and copied to the session so other code can reach
                // the handle.
                participantsHandleId = socketResponse.data.id

                session.participantsHandleId = participantsHandleId

                joinAudioBridgeForParticipants()
            }
        }

        transaction.error = object : TransactionCallbackError {

            override fun error(socketError: SocketError) {
                // Attach failures are only logged, so no join follows and the listener is not
                // notified.
                Timber.tag("TxSocket").d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        // With no client token or session id, the method returns before sending, and the handle id
        // stays null.
        val attachMessage = SocketAttach(
            session.storedClientToken ?: return,
            attachAudioBridgeTransactionId,
            AUDIOBRIDGE_PLUGIN,
            session.sessionId ?: return
        )

        session.send(attachMessage, transaction)
    }

    internal fun joinAudioBridgeForParticipants() {

        val joinAudioBridgeForParticipantsTransactionId = randomString(12)

        val transaction = WebSocketTransaction()
        transaction.transactionId = joinAudioBridgeForParticipantsTransactionId
        transaction.event = object : TransactionCallbackEvent {

            // On each AudioBridgeEvent, displays whose decoded text contains "stream": are
            // dropped, and the local entry is put first when absent. For example, three
            // participants with one stream display leave two; if neither parses to the own
            // participant id, the local display is inserted at index 0 with the event's id, giving
            // three.
            override fun event(socketEventResponse: SocketEventResponse) {

                Timber.tag("TxSocket").d("Attendees on JOIN")

                //retrieve the attendees list here
                (socketEventResponse.plugindata?.data as? PluginDataBody.AudioBridgeEvent)?.let { attendees ->

                    //check if joined room to show on screen
                    if (attendees.audiobridge == "joined") {
                        // Only a "joined" event reports the room, so the RoomUI built here always
                        // has joined set to true.
                        roomListener.onJoinedARoom(audioBridgeEventToRoomUIMapper(attendees))
                    }

                    //data when SELF participant is null
                    val selfDisplayContainer = PluginDataBody.DisplayContainer(
                        display = mDisplayString.encodeBase64(),
                        id = attendees.id
                    )

                    //remove participants whose display carries a stream
                    val participants = attendees.participants
                        .filter { !it.display.decodeBase64().contains("\"stream\":") }
                        .map { PluginDataBody.DisplayContainer(it.display, it.id) }

                    //find SELF if exists
                    val selfResult = participants.find { isSelf(it.display) }

                    //if it does not exist add it on top
                    if (selfResult == null) {
                        (participants as MutableList).add(0, selfDisplayContainer)
                    }

                    //trigger listener connected list
                    onAttendeesReceived(participants)

                    // Called after the list is delivered, each time this callback receives an
                    // AudioBridgeEvent. Events of other types only log.
                    roomListener.onAttachRemainingPluginHandlers()

                } ?: Timber.tag("TxSocket").d("JOIN noop")
            }
        }

        transaction.error = object : TransactionCallbackError {

            override fun error(socketError: SocketError) {

                // Join failures are only logged, and no participant list is delivered.
                Timber.tag("TxSocket")
                    .d("Socket Error :: ${socketError.error.code} :: ${socketError.error.reason}")
            }
        }

        // The external data is serialized into its own JSON string, so the display holds JSON
        // nested as a string, which displayContainerToParticipantMapper parses in two steps.
        val displayParameter = DisplayParameters(
            participantId = session.mParticipantId.toString(),
            external = gson.toJson(session.mExternalData),
            canReceiveMessages = enableMessages
        )

        //pass the string basically so we can use it for the list of attendees
        mDisplayString = gson.toJson(displayParameter)

        val joinSelfData = JoinAudioBridgeMessageBody(
            request = RequestAction.JOIN.request,
            room = session.mRoomId.toString(),
            display = mDisplayString.encodeBase64()
        )

        // Each ?: return exits without sending if the token, the session id or the handle id is
        // missing, for example when this is called before the attach has succeeded.
        val joinMessage = SocketMessage(
            client_token = session.storedClientToken ?: return,
            transaction = joinAudioBridgeForParticipantsTransactionId,
            session_id = session.sessionId ?: return,
            handle_id = participantsHandleId ?: return,
            body = joinSelfData
        )

        session.send(joinMessage, transaction)
    }

    /**
     * Marks self by comparing decoded participant ids and hands the whole list to the listener in
     * one call.
     */
    internal fun onAttendeesReceived(participantsReceived: List<PluginDataBody.DisplayContainer>) {

        val listOfParticipants = participantsReceived.map {
            Timber.tag("MeldarexVideoClient")
                .d("Participant on list: ${it.display.decodeBase64()}")

            displayContainerToParticipantMapper(
                displayContainer = it,
                isSelf = isSelf(it.display)
            )
        }

        //send all participants list via listener
        roomListener.onRoomParticipantsReceived(listOfParticipants.toMutableList())
    }

    /**
     * Self is the participant whose display carries exactly the own participant id.
     */
    internal fun isSelf(display: String) =
        gson.fromJson(display.decodeBase64(), DisplayParameters::class.java).participantId ==
            session.mParticipantId.toString()

    /**
     * Decodes the base64 display into DisplayParameters, then parses its external string into
     * ExternalData. A null ExternalData leaves externalUsername null, a null canReceiveMessages
     * becomes false, and isTalking starts as null.
     */
    internal fun displayContainerToParticipantMapper(
        displayContainer: PluginDataBody.DisplayContainer,
        isSelf: Boolean
    ): Participant {

        val displayParams = gson.fromJson(
            displayContainer.display.decodeBase64(),
            DisplayParameters::class.java
        )

        val externalData = gson.fromJson(
            displayParams.external,
            ExternalData::class.java
        )

        return Participant(
            id = displayContainer.id,
            participantId = displayParams.participantId.toString(),
            externalUsername = externalData?.username,
            isSelf = isSelf,
            isTalking = null,
            canReceiveMessages = displayParams.canReceiveMessages == true
        )
    }

    /**
     * joined is true only when the audiobridge value is exactly "joined".
     */
    internal fun audioBridgeEventToRoomUIMapper(
        audioBridgeEvent: PluginDataBody.AudioBridgeEvent
    ) = RoomUI(
        roomId = audioBridgeEvent.room,
        roomDescription = audioBridgeEvent.description,
        joined = (audioBridgeEvent.audiobridge == "joined")
    )
}
