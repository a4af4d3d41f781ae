/*
 * Runs a LiveKit call in one activity, either with video or audio-only as chosen by intent extras.
 * onCreate picks the matching layout and audio route; in audio-only mode it also starts the call
 * timer and, for outgoing calls, a background ringback loop. connectToRoom then starts collecting
 * room events and connects, publishing the microphone and, for video, the camera. The end-call
 * button, a failed connect, onPause, onDestroy and a failed monitoring check after a participant
 * leaves all end in disconnect, which closes the room and finishes the activity. The ringback flag
 * and toneGenerator are shared between the main thread and the ringback thread, guarded by locking
 * the generator.
 */
package com.qualebex.inmatecanteen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.getcapacitor.Logger
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualebex.inmatecanteen.models.VideoVisitation

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The lateinit video views are assigned only when audioOnly is false, so any code touching them
 * must check that flag first.
 */
class TKCVisitationActivity : AppCompatActivity() {
    private lateinit var localVideoView: SurfaceViewRenderer
    lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var muteActionFab: FloatingActionButton
    private lateinit var connectActionFab: FloatingActionButton
    private lateinit var audioManager: AudioManager
    /**
     * Set only in audio-only mode and stays null in video mode.
     */
    var callStatusTextView: TextView? = null

    // Call timer
    private var callTimerTextView: TextView? = null
    /**
     * Wall-clock milliseconds at timer start; timerRunnable subtracts it from the current time.
     */
    private var startTime = 0L
    /**
     * Makes startCallTimer take effect at most once.
     */
    private var timerStarted = false
    /**
     * Bound to the main looper so timerRunnable can write the TextView directly.
     */
    private val timerHandler = Handler(Looper.getMainLooper())

    // state of the room
    lateinit var room: Room
    /**
     * Read from extras in onCreate; it selects the layout and decides which lateinit views exist.
     */
    var audioOnly = false
    var incoming = false
    /**
     * url and jwt are used only by the monitoring check, not to reach the LiveKit server.
     */
    var url = ""
    var jwt = ""
    private var serverUrl = ""
    private var outgoing: Boolean = false
    /**
     * Written on the main thread and read without the lock at the top of the ringback loop.
     */
    @Volatile
    var ringback: Boolean = false
    /**
     * 100 is the top of ToneGenerator's 0–100 volume range. The generator is created together with
     * the activity and released at the latest in onDestroy.
     */
    var toneGenerator = ToneGenerator(AudioManager.STREAM_RING, 100)


    /**
     * For example, 125000 ms elapsed gives 125 s, so seconds is 5 and minutes is 2, and the text
     * becomes "02:05". Minutes never wrap, so 75 minutes shows as "75:xx". The runnable reposts
     * itself every second until onDestroy removes it.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            val elapsedMillis = System.currentTimeMillis() - startTime
            val seconds = (elapsedMillis / 1000).toInt() % 60
            val minutes = (elapsedMillis / (1000 * 60)).toInt()
            callTimerTextView?.text = String.format("%02d:%02d", minutes, seconds)
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, as happens in
            // audio-only mode; the try absorbs that.
            runOnUiThread { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            unregisterReceiver(headphoneReceiver)
        }catch (ex:Exception){

        }
        // Without this, the self-reposting runnable would keep running after the activity is gone.
        timerHandler.removeCallbacks(timerRunnable)
        // Releasing a released generator does nothing.
        toneGenerator.release()
        disconnect()
        super.onDestroy()
    }
    /**
     * Leaving the foreground ends the call, because disconnect also finishes the activity.
     */
    override fun onPause() {
        stopRingback()
        disconnect()
        super.onPause()
    }

    /**
     * Stops the tone and releases the generator once, under the lock the ringback thread starts
     * each tone with.
     */
    private fun stopRingback() {
        // Uses the same lock the ringback thread starts each tone under, so release cannot
        // interleave with startTone. The flag check makes later calls no-ops.
        synchronized(toneGenerator) {
            if (ringback) {
                ringback = false
                toneGenerator.stopTone()
                toneGenerator.release()
            }
        }
    }
    /**
     * Extras are read first because audioOnly selects the layout. The room is created after the
     * views so its renderers can be initialised, and the connection is made last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.hide()

        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Without extras, onCreate returns with no content view set and no room created.
        val bundle = intent.extras ?: return

        val roomName = bundle.getString("roomName") ?: ""
        val token = bundle.getString("token") ?: ""
        audioOnly = bundle.getBoolean("audioOnly")
        incoming = bundle.getBoolean("incoming")
        url = bundle.getString("url") ?: ""
        jwt = bundle.getString("jwt") ?: ""
        serverUrl = bundle.getString("serverUrl") ?: ""
        outgoing = bundle.getBoolean("outgoing")

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        if(!audioOnly) {
            setContentView(R.layout.activity_video_tkc)
            remoteVideoView = findViewById(R.id.tkc_remote_participant_tile_surface)
            localVideoView = findViewById(R.id.tkc_participant_tile_surface)
            // Starts on the speaker unless a wired headset or headphones are already connected.
            setSpeakerPhone(!isWiredHeadsetOn)
            volumeControlStream = AudioManager.STREAM_MUSIC

            // The headset receiver is registered only in video mode, so audio-only calls keep
            // their starting route.
            val headphoneReceiverIntentFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            registerReceiver(headphoneReceiver, headphoneReceiverIntentFilter)

            muteActionFab = findViewById(R.id.tkc_mute_action_fab)
            muteActionFab.setOnClickListener { toggleMute() }

            connectActionFab = findViewById(R.id.tkc_btn_end_call)
        }else{
            setContentView(R.layout.activity_audio_tkc)
            callTimerTextView = findViewById(R.id.call_timer)
            findViewById<TextView>(R.id.remote_participant_name).text = ""
            callStatusTextView= findViewById<TextView>(R.id.call_status);
            callStatusTextView?.text = if(outgoing) "Calling..." else "Answered"
            // Audio-only calls start on the earpiece and use the voice-call stream for the volume
            // keys.
            setSpeakerPhone(false)
            volumeControlStream = AudioManager.STREAM_VOICE_CALL

            muteActionFab = findViewById(R.id.mute_action_fab)
            muteActionFab.setOnClickListener { toggleMute() }

            connectActionFab = findViewById(R.id.btn_end_call)

            startCallTimer()

            // Start ringback thread
            ringback = true
            if(outgoing) {
                // A separate thread is used because each cycle of the loop sleeps for seven
                // seconds.
                val ringbackThread = Thread{ringbackThread()}
                ringbackThread.start()
            }
        }
        // Create Room object.
        room = LiveKit.create(applicationContext)


        // Both renderers must be initialised with the room before any track can render into them.
        if(!audioOnly) {
            room.initVideoRenderer(remoteVideoView)
            room.initVideoRenderer(localVideoView)
        }
            connectActionFab.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_call_end_white_24px
                )
            )
            connectActionFab.setOnClickListener {
                disconnect()
            }

        // The stored host is turned into a secure WebSocket URL, so serverUrl is expected without
        // a scheme.
        connectToRoom("wss://$serverUrl", token, roomName)
    }

    /**
     * The flag is read once per 7-second cycle, and again under the generator's lock, so no tone
     * starts once ringback has been released. Silencing a tone that is already playing relies on
     * the stopTone() calls made elsewhere.
     */
    private fun ringbackThread() {
        try {
            // Each cycle plays the tone from 0 to 5 s, stays silent until 7 s, and then rechecks
            // the flag.
            while (ringback) {
                synchronized(toneGenerator) {
                    if (ringback) toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 5000) // Play tone for 5 seconds
                }
                Thread.sleep(7000)  // Wait for 7 seconds (5s tone + 2s silence)
            }
        } catch (e: InterruptedException) {
            // An interrupt ends the loop after the message is logged.
            Logger.error(e.message)
        }
    }


    /**
     * The event collector is launched as a child before connect so that events raised while
     * connecting are not missed. Both coroutines belong to lifecycleScope and are cancelled when
     * the activity is destroyed.
     */
    private fun connectToRoom(videoUrl: String, token: String, roomName: String) {
        lifecycleScope.launch {
            val events = launch {
                room.events.events.collect { event ->
                    when (event) {
                        is RoomEvent.Connected -> {
                            event.room.remoteParticipants.isEmpty()
                        }
                        is RoomEvent.TrackSubscribed -> {
                            val track = event.track
                            if (track is VideoTrack && !audioOnly) {
                                // Set the remote video view when subscribed.
                                track.addRenderer(remoteVideoView)
                            }
                        }
                        is RoomEvent.TrackUnsubscribed -> {
                            val track = event.track
                            if (track is VideoTrack && !audioOnly) {
                                // Detach the remote video view when unsubscribed.
                                track.removeRenderer(remoteVideoView)
                            }
                        }
                        is RoomEvent.TrackMuted -> {
                            val publication = event.publication
                            if (publication.source == Track.Source.CAMERA) {
                                if (audioOnly) {
                                }
                            }
                        }
                        is RoomEvent.ParticipantConnected -> {
                            if(audioOnly && !incoming) { // the timer is started here only for calls this side did not receive
                                if(audioOnly) {
                                    startCallTimer()
                                    // When the other side joins an outgoing audio call, the
                                    // ringback stops and the status switches to Answered.
                                    stopRingback()
                                    callStatusTextView!!.text = "Answered"
                                }
                            }
                        }
                        is RoomEvent.ParticipantDisconnected -> {
                            // A participant with a null identity triggers no monitoring check.
                            val participantId = event.participant.identity?.value
                            if (participantId != null) {
                                checkParticipantMonitoring(url,jwt,participantId,roomName)
                            }
                        }
                        else -> {}
                    }
                }
            }


            try {
                // Suspends until the room is connected and throws on failure, so the steps below
                // run only on a live connection.
                room.connect(videoUrl,token)

                val localParticipant = room.localParticipant
                localParticipant.setMicrophoneEnabled(true)
                if (!audioOnly) {
                    localParticipant.setCameraEnabled(true)
                    // Set the local video track to the local video view.
                    val localVideoTrack =
                        localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                    localVideoTrack?.addRenderer(localVideoView)
                }

                // Participants who were already present are attached here. Later arrivals go
                // through TrackSubscribed, and every camera renders into the same single view.
                val remoteParticipantMap = room.remoteParticipants
                for (participant in remoteParticipantMap) {
                    val remoteParticipant = participant.value
                    val videoTrack = remoteParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack ?: continue
                    if (!audioOnly)
                        videoTrack.addRenderer(remoteVideoView)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not handled as a failed
                // connection.
                throw e
            } catch (e: Exception) {
                // A failed connection ends the call, as the end-call button does.
                Logger.error(e.message)
                disconnect()
            }
        }
    }

    /**
     * The blocking server call runs on a new thread. Only a false result ends the call, and an
     * IOException leaves the call running.
     */
    fun checkParticipantMonitoring(url:String,jwt: String,participantId: String,roomName: String) {
        // Check remote server
        val t = Thread {
            try {
                val monitored = VideoVisitation(Global.getInstance().teamClient).IsVideoParticipantMonitoring(url,jwt,participantId,roomName)
                if (!monitored) {
                    runOnUiThread {
                        disconnect()
                    }
                }
            }catch(ex:IOException) {

            }
        }
        t.start()
    }

    private fun toggleMute() {
        lifecycleScope.launch {
            val localParticipant = room.localParticipant
            // enabled holds the state before the toggle, so a microphone that was on is now off
            // and gets the red mic-off icon.
            val enabled = localParticipant.isMicrophoneEnabled()
            localParticipant.setMicrophoneEnabled(enabled.not())

            // Update the icon based on mic's "enabled" state.
            val drawable = if (enabled) R.drawable.ic_mic_off_red_24px else R.drawable.ic_mic_green_24px
            muteActionFab.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    drawable
                )
            )
        }
    }

    /**
     * Reached from several paths, including onPause followed by onDestroy. It closes the room,
     * releases the renderers in video mode and finishes the activity.
     */
    private fun disconnect() {
        room.disconnect()
        if(!audioOnly) {
            remoteVideoView.release()
            localVideoView.release()
        }
        finish()
    }

    fun startCallTimer() {
        // Returns without action in video mode or once the timer has been started.
        if(!audioOnly || timerStarted) {
            return
        }
        timerStarted = true
        startTime = System.currentTimeMillis()
        timerHandler.post(timerRunnable)
    }

    /**
     * Resets the start time to now, whatever the value of timerStarted.
     */
    private fun restartCallTimer() {
        if(!audioOnly)
            return
        timerStarted = true
        startTime = System.currentTimeMillis()
        timerHandler.post(timerRunnable)
    }

    /**
     * On every headset plug broadcast, the receiver checks the output devices again instead of
     * reading the intent extras.
     */
    private val headphoneReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val headSetPlugged = isWiredHeadsetOn
            setSpeakerPhone(!headSetPlugged)
        }
    }

    private val isWiredHeadsetOn: Boolean
        get() {
            // Output devices are scanned, since headphones without a microphone are no input.
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Returns true on the first wired headphone or headset found; an empty device list
            // gives false.
            for (deviceInfo in audioDevices) {
                if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                ) return true
            }
            return false
        }

    fun setSpeakerPhone(isSpeakerOn: Boolean) {
        // From API 31 the route is set by choosing a communication device; on older versions the
        // speakerphone switch is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isSpeakerOn)
                setCommunicationDevice(applicationContext, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            else
                setCommunicationDevice(applicationContext, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        } else {
            audioManager.setSpeakerphoneOn(isSpeakerOn);
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun setCommunicationDevice(context: Context, targetDeviceType: Int) {
        // Looks up its own AudioManager from the context and sets every device of the target type.
        // If none matches, the route stays unchanged.
        val audioManager = context
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.availableCommunicationDevices

        for (device in devices) {
            if (device.type == targetDeviceType) {
                audioManager.setCommunicationDevice(device);
            }
        }
    }
}
