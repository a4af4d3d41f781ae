/*
 * Runs one audio-only or video visitation call. onCreate reads the room, token, identities and
 * mode from the launching intent, builds the room and connects; the room's joined event then
 * installs the observers in getObservers. The participant list hands the self participant to
 * setupSelfParticipant, which starts the ringback loop and, two seconds later, local capture,
 * while other participants are subscribed to through setupRemoteParticipant. In audio mode a
 * joining participant counts as the answer and starts the call timer. The call ends on the
 * end-call button, on any pause, or when the backend does not report a leaving participant as
 * monitoring.
 */
package com.qualebex.inmatecanteen;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.meldarex.video.sdk.Room;
import com.meldarex.video.sdk.utilities.CameraDirection;
import com.meldarex.video.sdk.utilities.PublishConfigHelper;
import com.meldarex.video.sdk.webSocket.model.send.ExternalData;
import com.meldarex.video.sdk.webSocket.model.ui.Participant;
import com.meldarex.video.sdk.webSocket.model.ui.ParticipantStream;
import com.meldarex.video.sdk.webSocket.model.ui.StreamConfig;
import com.meldarex.video.sdk.webSocket.model.ui.StreamStatus;
import com.qualebex.inmatecanteen.models.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MeldarexVisitationActivity extends AppCompatActivity
{
    /**
     * Built with the activity on the main thread, so the timer runnable it posts updates the text
     * view from the main looper.
     */
    private Handler timerHandler = new Handler();
    /**
     * Wall-clock start in milliseconds, set once by startCallTimer; every tick measures the
     * elapsed time from it.
     */
    private long startTime = 0;
    private TextView callTimerTextView;
    private ToneGenerator toneGenerator;
    // ringBack, read by the ringback thread
    private volatile boolean ringback = true;

    /**
     * Keeps startCallTimer to one start, however many participants join.
     */
    boolean timerStarted = false;
    long idVideoCall = 0;
    /**
     * jwt and url come from the intent and are used by both backend calls; oldIdentity is sent as
     * the "old" query value, and currentIdentity is set when the self participant joins again.
     */
    private String jwt, url, oldIdentity, currentIdentity;

    /**
     * Replaced by the token in onCreate; any stream with this key is treated as local, and any
     * other as remote.
     */
    private String LocalStreamKey = "self";
    private String SELF_STREAM_ID = UUID.randomUUID().toString();    // ID for the local stream which is published
    private String VIDEO_TRACK_KEY = "099";
    private String AUDIO_TRACK_KEY = "002";

    /**
     * Stays empty until the first remote subscription; once set, setupRemoteParticipant subscribes
     * to no further remote stream.
     */
    private String remoteKey = "";

    /**
     * Set by setupCamera and cleared by stopCameraCapture; disconnect reads it to decide whether
     * capture must be stopped.
     */
    boolean cameraStarted = false;
    boolean audioOnly= false;

    private Participant remoteParticipant;
    private SurfaceViewRenderer remoteParticipantTileSurface;

    Room room;
    /**
     * Filled both by joined events and by setupRemoteParticipant, so it can hold the same
     * participant more than once; the leaving observer stops at the first match.
     */
    List<Participant> participants;
    private Participant selfParticipant;
    private PublishConfigHelper publishConfigHelper;

    private SurfaceViewRenderer selfTileSurface;

    private TextView callStatusTextView;

    /**
     * Delays startAudioCapture by 2000 ms on the main looper, even when setupCamera is called from
     * a background thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = getIntent().getExtras();
        String roomNameStr = bundle.getString("roomName");
        String token = bundle.getString("token");
        String inmateName = bundle.getString("inmateName");
        // Bundle.getLong yields 0 when the extra is absent, so the identity update would then use
        // id 0.
        idVideoCall = bundle.getLong("idVideoCall");
        jwt = bundle.getString("jwt");
        url = bundle.getString("url");
        oldIdentity = bundle.getString("oldIdentity");
        audioOnly = bundle.getBoolean("audioOnly");
        // UUID.fromString rejects any room name that is not a UUID string, so the activity fails
        // here before any view is set.
        UUID roomId = UUID.fromString(roomNameStr);

        // Created in both modes at the ToneGenerator maximum of 100; it is released either by
        // stopRingback or in onDestroy.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 100);


            // A video call starts with ringback false, so the tone thread's loop never runs and
            // stopRingback does nothing.
            ringback = audioOnly;

        if (audioOnly) {
            setContentView(R.layout.activity_audio_meldarex);
            callTimerTextView = findViewById(R.id.call_timer);
            TextView name = findViewById(R.id.remote_participant_name);
            callStatusTextView = findViewById(R.id.call_status);

            // Stays "Calling..." until the first joined participant switches it to "Answered".
            callStatusTextView.setText("Calling...");
            name.setText(inmateName);
        }else {
            setContentView(R.layout.activity_video_meldarex);
            // The layout's tiles are Twilio VideoViews; this screen renders with org.webrtc, so
            // each tile is replaced in place by a SurfaceViewRenderer with the same id.
            selfTileSurface = replaceTile(R.id.participant_tile_surface);
            selfTileSurface.setZOrderMediaOverlay(true);
            replaceTile(R.id.remote_participant_tile_surface);
        }
        participants = new ArrayList<>();

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Routes the hardware volume keys to the voice call stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        runOnUiThread(() -> {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);});

        // The token doubles as the local stream key, so the key matching in every setup method
        // compares against it.
        LocalStreamKey = token;

        // The external data carries a random number of at most seven digits together with the
        // token.
        room = new Room(getBaseContext(), roomId, token, new ExternalData(randomInt(7), token), false);

        // setup, and with it every other observer, is registered only after the room reports a
        // join.
        room.getJoinedRoomObservable().observe(this, roomJoinedEvent ->
        {
            if (roomJoinedEvent.getContentIfNotHandled().getJoined())
            {
                setup();
            }
        });

        FloatingActionButton btnEndCall = findViewById(R.id.btn_end_call);
         btnEndCall.setOnClickListener(v ->
        {
            runOnUiThread(() ->
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
              // The room is disconnected before the activity finishes; onPause then calls
              // disconnect again as the activity goes away.
              disconnect();
            finish();
        });

        // Connects only once the joined observer is registered, so the join event has a listener.
        room.connect();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Without this the timer runnable would keep reposting itself every second after the
        // activity is gone.
        timerHandler.removeCallbacks(timerRunnable);
        // Video calls never play the tone, and releasing a released generator does nothing.
        toneGenerator.release();
    }

    @Override
    protected void onPause()
    {
        // Any pause ends the call: ringback is stopped first so the tone thread's loop exits, then
        // the room is disconnected.
        stopRingback();
        disconnect();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Stops the tone and releases the generator once, under the lock the ringback thread starts
     * each tone with.
     */
    private void stopRingback()
    {
        // Shares the lock the tone thread takes, and the check-and-clear means the generator is
        // stopped and released at most once.
        synchronized (toneGenerator)
        {
            if ( ringback )
            {
                ringback = false;
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        }
    }

    private void setup()
    {
        getObservers();
    }

    private void disconnect()
    {
        if (room != null)
        {
            room.disconnect();
            if (cameraStarted) stopCameraCapture();
        }
    }

    private void startCallTimer()
    {
        // A second call is ignored, so the displayed time keeps counting from the first answer.
        if (timerStarted) return;
        timerStarted = true;
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Example: 125000 ms elapsed gives 125 s, then 2 minutes and 5 seconds, shown as
            // "02:05"; past 99 minutes the minutes just widen.
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            callTimerTextView.setText(String.format("%02d:%02d", minutes, seconds));

            // Reposts itself every second; the loop ends only when onDestroy removes the callback.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Blocking GET on {url}/video/participant/{id}/ismonitoring?roomname={room}, so it must run
     * off the main thread. A non-2xx status, an unsuccessful payload or a parse error is printed
     * and yields false.
     */
    public boolean isVideoParticipantMonitoring(String participantId, String roomName, String url)
    {
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder httpBuilder = HttpUrl.parse(url)
                .newBuilder()
                .addPathSegment("video")
                .addPathSegment("participant")
                .addPathSegment(participantId).addPathSegment("ismonitoring")
                .addQueryParameter("roomname", roomName);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .header("Authorization", String.format("Bearer %s", jwt))
                .get()
                .build();

        try (Response response = client.newCall(request).execute())
        {
            if (!response.isSuccessful())
            {
                throw new IOException("Unexpected code " + response);
            }

            String responseData = response.body().string();

            Gson gson = new Gson();
            HttpResponse r = gson.fromJson(responseData, HttpResponse.class);

            if (r.IsSuccess)
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // payload, null included, is false.
                return Boolean.parseBoolean(r.Payload);
            } else
            {
                throw new IOException("Unexpected payload");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asynchronous PATCH to {url}/video/{id}/update-identity?old={old}&new={new} with an empty
     * JSON body; nothing about the outcome reaches the caller, and failures are only printed or
     * thrown on the callback thread.
     */
    public void updateVideoIdentity(long id, String oldIdentity, String newIdentity, String url)
    {
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder httpBuilder = HttpUrl.parse(url)
                .newBuilder()
                .addPathSegment("video")
                .addPathSegment(String.valueOf(id))
                .addPathSegment("update-identity")
                .addQueryParameter("old", oldIdentity)
                .addQueryParameter("new", newIdentity);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .header("Authorization", String.format("Bearer %s", jwt))
                .patch(RequestBody.create("", MediaType.get("application/json")))
                .build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is not read, so it is closed at once; the status stays readable.
                response.close();
                if (!response.isSuccessful())
                {
                    throw new IOException("Unexpected code " + response);
                }
            }
        });
    }

    private void setupSelfParticipant(Participant participant)
    {
        // A 5000 ms tone every 7000 ms gives 5 s of ringback and 2 s of silence. The flag is read
        // again under the generator's lock, so no tone starts once ringback has been released.
        Thread t = new Thread(() -> {

        // Stops when the ringback flag is cleared, or when the thread is interrupted, which is
        // only logged.
        try {
            while (ringback)
            {
                synchronized (toneGenerator)
                {
                    if (ringback) toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 5000);
                }
                Thread.sleep(7000);
            }
        }
        catch (InterruptedException e)
        {
            Logger.error(e.getMessage());
        }
        });
        t.start();

        // Sleeps 2 s on its own thread, then calls setupCamera there. Each call to
        // setupSelfParticipant starts this again, and since setupCamera toggles, a second self
        // setup stops capture instead of starting it.
        final Runnable updateTask = () -> {
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            setupCamera();
        };

        new Thread(updateTask).start();

        // The local stream is found by the token key; without one the method returns, though the
        // ringback and camera threads are already running.
        ParticipantStream stream = null;
        for (ParticipantStream s : participant.getStreams())
        {
            if (LocalStreamKey.equals(s.getStreamKey()))
            {
                stream = s;
                break;
            }
        }
        if (stream == null)
            return;

        // Audio mode judges the stream by its audio flag and video mode by its video flag.
        StreamStatus isEnabled;

        if (audioOnly)
        {
            isEnabled = stream.getAudioEnabled();
        } else
        {
            isEnabled = stream.getVideoEnabled();
        }

        if (StreamStatus.ENABLED.equals(isEnabled))
        {
            // The stream was either previously published or enabled... let's add a subscription
            room.addSubscription(participant.getParticipantId(), LocalStreamKey, new StreamConfig(true, !audioOnly));
            // Only video mode binds the self tile and feeds the local video track into it.
            if (!audioOnly)
            {
                room.setParticipantSurface(participant.getParticipantId(), selfTileSurface, LocalStreamKey);
                VideoTrack videoTrack = stream.getVideoTrack();
                videoTrack.addSink(selfTileSurface);
                videoTrack.setEnabled(true);
            }
        }
        else
        {
            // A disabled local stream drops the subscription rather than leaving it in place.
            room.removeSubscription(participant.getParticipantId(), LocalStreamKey);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus, since the system
        // bars can come back while focus is elsewhere.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }

    private void hideSystemUI()
    {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Handles stream changes of the self participant. Unlike setupSelfParticipant it checks the
     * video flag in both modes, starts no threads, and returns once the surface is bound if the
     * track is still null.
     */
    private void streamParticipant(Participant participant )
    {
        ParticipantStream stream = null;
        for (ParticipantStream s : participant.getStreams())
        {
            if (LocalStreamKey.equals(s.getStreamKey()))
            {
                stream = s;
                break;
            }
        }

        if (stream != null && StreamStatus.ENABLED.equals(stream.getVideoEnabled()))
        {
            // The stream was either previously published or enabled... let's add a subscription
            room.addSubscription(participant.getParticipantId(), LocalStreamKey, new StreamConfig(true, !audioOnly));
            room.setParticipantSurface(participant.getParticipantId(), selfTileSurface, LocalStreamKey);
            VideoTrack videoTrack = stream.getVideoTrack();
            if (videoTrack == null)
            {
                return;
            }
            videoTrack.addSink(selfTileSurface);
            videoTrack.setEnabled(true);
        } else
        {
            room.removeSubscription(participant.getParticipantId(), LocalStreamKey);
        }
    }

    private void setupCamera()
    {
        // Toggles capture. Starting schedules audio 2000 ms after the camera, so audio begins
        // about 4 s after self setup once the 2 s delay of the update task is added.
        if (!cameraStarted)
        {startCameraCapture();
            handler.postDelayed(this::startAudioCapture, 2000);
            cameraStarted = true;
        }
        else
            stopCameraCapture();
    }

    private void startCameraCapture() {

        // Audio-only calls capture no camera, so only startAudioCapture creates the helper then.
        if ( audioOnly)
            return;

        // One helper is shared by camera capture, audio capture and stopCameraCapture, so it is
        // created only if neither capture call has made it yet.
        boolean newPublishHelper = publishConfigHelper == null;

        if (newPublishHelper)
        {
            publishConfigHelper = new PublishConfigHelper(this, CameraDirection.FRONT, LocalStreamKey, SELF_STREAM_ID);
        }
        if (newPublishHelper)
        {
            publishConfigHelper.setSurfaceView(selfTileSurface);
        }

        // The front camera preview is mirrored so the caller sees themselves as in a mirror.
        selfTileSurface.setMirror(true);     // Mirror the self participant

    }
    private void startAudioCapture()
    {
        boolean newPublishHelper = publishConfigHelper == null;

        if (newPublishHelper)
        {
            publishConfigHelper = new PublishConfigHelper(this, CameraDirection.FRONT, LocalStreamKey, SELF_STREAM_ID);
        }

        publishConfigHelper.createAudioTrack(true, AUDIO_TRACK_KEY);

        // In audio mode the helper is created here, so the stream is added to the room; when
        // startCameraCapture has already made it, the existing stream is updated instead.
        if (newPublishHelper)
        {
            room.addStream(publishConfigHelper);
        }
        else
        {
            room.updateStream(publishConfigHelper);
        }
    }
    private void stopCameraCapture() {
        // Nothing has been captured yet, so there is nothing to stop.
        if (publishConfigHelper == null)
        {
            return;
        }

        publishConfigHelper.stopCapture();

        // The room is updated after capture stops so it sees the changed stream.
        room.updateStream(publishConfigHelper);

        if (selfTileSurface != null)
            publishConfigHelper.releaseSurfaceView(selfTileSurface);

        // Clearing the flag lets the next setupCamera start capture again.
        cameraStarted = false;


    }

    /**
     * All observers are tied to the activity lifecycle and are registered once, from the join
     * event.
     */
    private void getObservers() {
        if (room == null)
            return;

       room.getLeavingParticipantId().observe(this, pair ->{

           Participant found = null;

           for(Participant p: participants)
           {
               // The leaving id is matched against the participants gathered so far; an unknown
               // participant is ignored.
               if ( p.getId() == pair.getFirst() )
               {
                   found = p;
                   break;
               }
           }

           if ( found == null)
               return;

          Participant leavingParticipant= found;

           // The monitoring check blocks on the network, so it runs on its own thread.
           new Thread(() -> {

                boolean isMonitoring  =isVideoParticipantMonitoring(leavingParticipant.getParticipantId(), room.getRoomId().toString(), this.url);

  // A failed check also yields false, so any error ends the call just as a non-monitoring
  // participant does.
  if (!isMonitoring)
  {
      room.disconnect();
      finish();
  }
               }).start();

        });

        room.getJoinedParticipant().observe(this, event ->
        {
            Participant participant = event.getContentIfNotHandled();
            participants.add( participant );
            // Self and remote are refreshed only if they are already known, and a rejoining self
            // participant reports its new identity to the backend.
            if ( selfParticipant != null && participant.getParticipantId().equals( selfParticipant.getParticipantId()))
            {
                selfParticipant = participant;
                currentIdentity = selfParticipant.getParticipantId();
                updateVideoIdentity(idVideoCall, oldIdentity, currentIdentity, url);
            }

            if ( remoteParticipant != null && participant.getParticipantId().equals( remoteParticipant.getParticipantId()))
            {
                remoteParticipant = participant;
            }

            // In audio mode any participant joining counts as the answer, so the timer starts and
            // ringback stops, once: the generator is released then.
            if (audioOnly)
            {
                startCallTimer();
                stopRingback();

                callStatusTextView.setText("Answered");
            }

            setupRemoteParticipant(participant);
        });

        room.getParticipantsObservable().observe(this, participants ->
        {
            for (Participant participant : participants)
            {
                // Every self participant in the list updates the identity and runs the full self
                // setup, including the ringback and camera threads.
                if (participant.isSelf())
                {
                    selfParticipant = participant;
                    updateVideoIdentity(idVideoCall, oldIdentity, participant.getParticipantId(), url);
                }
                else
                {
                    remoteParticipant = participant;
                }

                if (participant.isSelf())
                {
                    setupSelfParticipant(participant);
                }
                else
                {
                    setupRemoteParticipant(participant);
                }
            }
        });

        room.getParticipantStreamChanged().observe(this, event -> {

            Participant participant = event.getContentIfNotHandled();

            if (participant == null)
            {
                return;
            }

            // Relies on selfParticipant having been set by the participant list before any stream
            // change arrives.
            if (participant.getParticipantId().equals(selfParticipant.getParticipantId()))
            {
                selfParticipant = participant;
                streamParticipant(participant);
            }
            else
            {
                remoteParticipant = participant;
                setupRemoteParticipant(participant);
            }
        });
    }

    /**
     * Subscribes to the first stream of the participant that is not local, and only if no remote
     * stream has been subscribed yet.
     */
    private void setupRemoteParticipant(Participant participant)
    {
        ParticipantStream stream = null;
        String streamKey = "";
        for (ParticipantStream s : participant.getStreams())
        {
            // streamKey follows the loop so it ends on the chosen stream; it is read again from
            // the stream below in any case.
            streamKey = s.getStreamKey();

            if (!LocalStreamKey.equals(streamKey))
            {
                stream = s;
                break;
            }
        }

        if (stream == null)
            return;

        // Recorded here as well as in the joined observer, so the leaving observer can find it.
        participants.add(participant);
        StreamStatus isEnabled;

        if (audioOnly)
        {
            isEnabled = stream.getAudioEnabled();
        } else
        {
            isEnabled = stream.getVideoEnabled();
        }

        streamKey = stream.getStreamKey();

        // remoteKey is never reset, so one remote stream at most is subscribed for the life of the
        // activity.
        if (StreamStatus.ENABLED.equals(isEnabled)&& remoteKey.length() <= 0 )
        {
            remoteKey = streamKey;
            // The stream was either previously published or enabled... let's add a subscription
            room.addSubscription(participant.getParticipantId(), streamKey, new StreamConfig(true, !audioOnly));

            if (!audioOnly)
            {
                // The lookup finds the renderer that replaceTile put under this id.
                remoteParticipantTileSurface = findViewById(R.id.remote_participant_tile_surface);

                room.setParticipantSurface(participant.getParticipantId(), remoteParticipantTileSurface, streamKey);

                VideoTrack videoTrack = stream.getVideoTrack();
                if (videoTrack == null)
                {
                    // One retry after a 1-second sleep on the calling thread gives the track time
                    // to appear.
                    try {
                        TimeUnit.SECONDS.sleep(1);
                        videoTrack = stream.getVideoTrack();
                    } catch (InterruptedException e) {
                        Logger.error(e.getMessage());
                    }
                }

                // The track may still be unavailable after the retry
                if (videoTrack == null)
                {
                    return;
                }

                videoTrack.addSink(remoteParticipantTileSurface);
                videoTrack.setEnabled(true);
            }
        }
    }
    /**
     * Swaps a layout view for a new renderer at the same child index, with the same layout params
     * and id, so position, size and later id lookups stay the same.
     */
    private SurfaceViewRenderer replaceTile(int id)
    {
        View tile = findViewById(id);
        ViewGroup parent = (ViewGroup) tile.getParent();
        int index = parent.indexOfChild(tile);
        SurfaceViewRenderer surface = new SurfaceViewRenderer(this);
        surface.setId(id);
        parent.removeViewAt(index);
        parent.addView(surface, index, tile.getLayoutParams());
        return surface;
    }

    /**
     * Builds len random decimal digits and parses them, so leading zeros drop out: "0045123"
     * becomes 45123. A len of zero or above nine can throw NumberFormatException.
     */
    public int randomInt(int len) {
        StringBuilder sb = new StringBuilder(len);
        final String chars = "0123456789";
        Random r = new Random();
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(r.nextInt(chars.length())));
        return Integer.parseInt(sb.toString());
    }
}
