/*
 * Runs an audio-only or video visitation call in a Twilio Video room. onCreate reads the room
 * name, access token, call id, jwt, url and call flags from the launching intent, then calls
 * setupUI, initializeTracks and connectToRoom in that order, because the local tracks must exist
 * before the connect options are built and localView must be found before the camera track is
 * bound to it. Room and participant callbacks then attach remote video to remoteView, clear the
 * shared ringback flag that drives the tone thread, and start the call timer. disconnect is the
 * one place that calls finish: it releases the tracks and leaves the room.
 */
package com.qualebex.inmatecanteen;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualebex.inmatecanteen.models.VideoVisitation;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

import tvi.webrtc.Camera1Enumerator;

public class TwilioVisitationActivity extends AppCompatActivity {
    /**
     * INITIATOR is chosen when the intent's "outgoing" extra is true. An initiator shows
     * "Calling...", plays ringback and, in audio calls, starts the timer once remote audio
     * arrives.
     */
    private enum CallMode {
        INITIATOR,
        RECEIVER
    }

    private CallMode callMode;
    /**
     * url and jwt are used only for the monitoring check made when a remote participant leaves.
     */
    private String url;
    private String jwt;
    /**
     * Chooses the layout and audio routing, whether a camera track is created, and whether remote
     * video is rendered.
     */
    private boolean audioOnly;
    List<Participant> participants;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * timerRunnable runs on that thread.
     */
    private Handler timerHandler = new Handler();

    /**
     * Loop condition for the ringback thread. It is cleared when a participant joins an audio
     * call, when remote audio is subscribed or fails to subscribe, and in onDestroy.
     */
    private boolean ringback = false;
    /**
     * Created only for an initiator, which is also the only case that calls startRingback.
     */
    private ToneGenerator toneGenerator;

    // Variables for call timer
    private long startTime;

    /**
     * Stops a second audio subscription from starting a second self-reposting chain of
     * timerRunnable.
     */
    private boolean timerStarted;

    // Variables for audio call UI
    private TextView callStatusTextView;

    // Variables for video call UI
    private VideoView remoteView;
    private VideoView localView;
    private SurfaceViewRenderer selfTileSurface;
    private SurfaceViewRenderer remoteParticipantTileSurface;

    // Variables for common UI
    private TextView callTimerTextView;
    private FloatingActionButton muteActionFab;
    private FloatingActionButton endCallButton;

    // Variable to hold the video call information;
    long idVideoCall = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The activity cannot run without its call parameters, so it fails fast when the intent
        // carries none.
        if (getIntent().getExtras() == null) {
            throw new RuntimeException("Intent extras required");
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            throw new RuntimeException("intent was empty");
        }
        String roomName = extras.getString("roomName");
        String token = extras.getString("token");
        // getLong returns 0 when the extra is absent.
        idVideoCall = extras.getLong("idVideoCall");
        jwt = extras.getString("jwt");
        url = extras.getString("url");
        audioOnly = extras.getBoolean("audioOnly");
        // A missing "outgoing" extra reads as false, which makes the activity a receiver.
        callMode = extras.getBoolean("outgoing") ? CallMode.INITIATOR : CallMode.RECEIVER;
        // Ringback is tied to audioOnly, so a video call never plays the tone loop, even for the
        // initiator.
        ringback = audioOnly;
        setupUI();
        initializeTracks();
        connectToRoom(roomName, token);
    }

    private void setupUI() {
        // The two layouts have different view ids, so each branch below only looks up views from
        // the layout it loaded.
        setContentView(audioOnly ? R.layout.activity_audio_meldarex : R.layout.activity_video_meldarex);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!audioOnly) {
            localView = findViewById(R.id.participant_tile_surface);
            remoteView = findViewById(R.id.remote_participant_tile_surface);

            localView.setVisibility(View.VISIBLE);
            remoteView.setVisibility(View.VISIBLE);

            // Video calls play through the speakerphone. Audio calls use the earpiece, and the
            // volume keys control the voice-call stream.
            audioManager.setSpeakerphoneOn(true);
        } else {
            callTimerTextView = findViewById(R.id.call_timer);
            callStatusTextView = findViewById(R.id.call_status);
            // In audio calls the status text shows whether this side placed the call or answered
            // it.
            callStatusTextView.setText(callMode == CallMode.INITIATOR ? "Calling..." : "Answered");
            audioManager.setSpeakerphoneOn(false);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        muteActionFab = findViewById(R.id.mute_action_fab);
        muteActionFab.setOnClickListener(v -> toggleMute());

        endCallButton = findViewById(R.id.btn_end_call);
        endCallButton.setOnClickListener(v -> disconnect());

        if (callMode == CallMode.INITIATOR) {
            // 100 is the top of ToneGenerator's 0–100 volume range.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 100);
            ringback = audioOnly;
            startRingback();
        }

        // The screen stays on for the whole call, and onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initializeTracks() {
        // The microphone track starts enabled. toggleMute flips that state later.
        audio = LocalAudioTrack.create(TwilioVisitationActivity.this, true);

        if (!audioOnly) {
            Camera1Enumerator cameraEnumerator = new Camera1Enumerator();
            // The first front-facing device found is used. If the device has none, the empty name
            // is passed on unchanged.
            String frontCameraName = "";

            for (String deviceName : cameraEnumerator.getDeviceNames()) {
                if (cameraEnumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }

            CameraCapturer cameraCapturer = new CameraCapturer(this, frontCameraName);
            video = LocalVideoTrack.create(this, true, cameraCapturer);

            // Only the local preview is mirrored. Remote video is explicitly set to unmirrored.
            localView.setMirror(true);
            video.addSink(localView);
        }
    }

    private void connectToRoom(String roomName, String token) {
        // The audio track is always published. The video track is added only when one was created.
        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(token)
                .roomName(roomName)
                .audioTracks(Arrays.asList(audio));

        if (!audioOnly && video != null) {
            connectOptionsBuilder.videoTracks(Arrays.asList(video));
        }

        // The room reference is kept so that disconnect can leave it. Every room event goes to the
        // listener built below.
        room = Video.connect(this, connectOptionsBuilder.build(), createRoomListener());
    }

    private Room.Listener createRoomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // After a two-second wait on a background thread, video tracks that are already
                // subscribed are attached to remoteView. Each participant then gets a listener, so
                // that later subscriptions arrive through onVideoTrackSubscribed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            for (RemoteParticipant participant : room.getRemoteParticipants()) {
                                for (RemoteVideoTrackPublication publication : participant.getRemoteVideoTracks()) {
                                    // isTrackSubscribed filters out publications whose track is
                                    // not yet available. getRemoteVideoTrack is still null-checked
                                    // before use.
                                    if (publication.isTrackSubscribed() && !audioOnly) {
                                        RemoteVideoTrack remoteVideoTrack = publication.getRemoteVideoTrack();
                                        if (remoteVideoTrack != null) {
                                            remoteView.setMirror(false);
                                            remoteVideoTrack.addSink(remoteView);
                                        }
                                    }
                                }
                                // This covers participants who were already in the room.
                                // Participants who join later get their listener in
                                // onParticipantConnected.
                                participant.setListener(remoteParticipantListener());
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
            }

            @Override
            public void onReconnected(Room room) {
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // A failed connection ends the call, releasing the camera and microphone.
                Log.i("Twilio", "Connect failure: " + e.getMessage());
                disconnect();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // Because disconnect calls finish, losing the room also closes the screen.
                disconnect();
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                // Each newcomer gets its own listener instance, so track events from that
                // participant reach the handlers below.
                remoteParticipant.setListener(remoteParticipantListener());
                if (audioOnly) {
                    // In an audio call, someone joining is enough to stop the ringback loop.
                    ringback = false;
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                // The monitoring check makes a network call, so it runs off the main thread.
                // disconnect is sent back to the UI thread with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VideoVisitation videoVisitation = new VideoVisitation(Global.getInstance().teamClient);
                        try {
                            // The server is asked whether the departing identity was a monitoring
                            // participant in this room.
                            boolean isMonitoring = videoVisitation.IsVideoParticipantMonitoring(url, jwt, remoteParticipant.getIdentity(), room.getName());

                            // A monitoring participant leaving leaves the call running. Any other
                            // participant leaving ends it.
                            if (!isMonitoring) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        disconnect();
                                    }
                                });
                            }
                        } catch (IOException e) {
                            // When the check itself fails with an IOException, the call ends as if
                            // a visitor had left.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disconnect();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }
        };
    }

    /**
     * Releases the local tracks, leaves the room, then closes the activity. It is reached from the
     * end-call button, a failed connection, onDisconnected, a participant leaving and onDestroy.
     */
    private void disconnect() {
        // Each reference is null-checked because video is never created in audio calls, and room
        // is set only once Video.connect returns.
        if (audio != null) {
            audio.release();
        }
        if (video != null) {
            video.release();
        }
        if (room != null) {
            room.disconnect();
        }
        finish();
    }

    /**
     * A fresh listener is built on each call, one per participant it is attached to.
     */
    private RemoteParticipant.Listener remoteParticipantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                // Receiving remote audio counts as the call being answered, so ringback stops and
                // the initiator of an audio call starts the call timer (the video layout has none).
                ringback = false;
                if (callMode == CallMode.INITIATOR && audioOnly) {
                    startCallTimer();
                }
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
                Log.i("Twilio", "Subscription failed");
                // A failed audio subscription stops the ringback but does not start the timer.
                ringback = false;
            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                // Audio-only calls have no remoteView in their layout, so their video tracks are
                // ignored.
                if (!audioOnly) {
                    remoteView.setMirror(false);
                    remoteVideoTrack.addSink(remoteView);
                }
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
                // Video and data subscription failures are only logged and do not change the
                // call's state.
                Log.i("Twilio", "Subscription failed");
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
                Log.i("Twilio", "Subscription failed");
            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }
        };
    }

    /**
     * Flips the microphone track's enabled state and shows a green mic icon when it is live and a
     * red one when it is muted. Nothing happens before the track exists.
     */
    private void toggleMute() {
        if (audio != null) {
            boolean enable = !audio.isEnabled();
            audio.enable(enable);
            int icon = enable ? R.drawable.ic_mic_green_24px : R.drawable.ic_mic_off_red_24px;
            muteActionFab.setImageDrawable(ContextCompat.getDrawable(this, icon));
        }
    }

    // Timer methods and runnable
    private void startCallTimer() {
        if (timerStarted) return;
        timerStarted = true;
        startTime = System.currentTimeMillis();
        // A zero delay runs the first tick at once, so the display starts at 00:00 instead of
        // waiting a second.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Shows elapsed time as minutes:seconds. For example, 125,400 ms gives 125 whole seconds,
     * which is 2 minutes and 5 seconds, shown as "02:05". Minutes are not wrapped into hours, so
     * 61 minutes shows as "61:00". The runnable reposts itself every 1000 ms until onDestroy
     * removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedTime = System.currentTimeMillis() - startTime;
            int seconds = (int) (elapsedTime / 1000) % 60;
            int minutes = (int) (elapsedTime / 1000) / 60;
            callTimerTextView.setText(String.format("%02d:%02d", minutes, seconds));
            timerHandler.postDelayed(this, 1000);
        }
    };

    //Handles Ringback tone
    private void startRingback() {
        // Each cycle plays a 5-second tone and then sleeps 7 seconds, leaving a 2-second gap. The
        // flag is read only once per cycle, so clearing it can take up to 7 seconds to end the
        // loop, and a tone that is already playing runs out its 5 seconds.
        new Thread(() -> {
            try {
                while (ringback) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 5000);
                    Thread.sleep(7000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disconnect runs here as well, so the tracks and room are released however the activity
        // ends.
        disconnect();
        runOnUiThread(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });

        // Clearing the flag lets the ringback thread leave its loop at its next check.
        ringback = false;
        // Removing the pending callback ends the timer's repost chain, so it stops updating the
        // text view.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Set by connectToRoom and read by disconnect to leave the room.
     */
    private Room room;
    private Room.Listener listener;
    /**
     * Created in initializeTracks, shared by connectToRoom, toggleMute and disconnect, and
     * released in disconnect. video stays null in audio calls.
     */
    private LocalAudioTrack audio;
    private LocalVideoTrack video;


}
