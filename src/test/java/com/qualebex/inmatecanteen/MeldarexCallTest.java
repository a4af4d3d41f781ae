/*
 * Runs the Meldarex call screen end to end in the JVM against a local signalling server and a
 * local app server. startStandIns starts both servers on free ports and points the SDK's static
 * BuildConfig at the signalling one, with testing mode on. open posts OpenMeldarexRoom through the
 * bridge and builds the activity the bridge started. join connects a second Room to the same room.
 * await idles the main looper and sleeps until a condition holds. stopStandIns waits for the
 * camera setup, then turns testing mode off and stops both servers.
 */
package com.qualebex.inmatecanteen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldarex.video.meldarex_video.BuildConfig;
import com.meldarex.video.sdk.Room;
import com.meldarex.video.sdk.webSocket.model.send.ExternalData;
import com.meldarex.video.sdk.webSocket.model.ui.Participant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.SurfaceViewRenderer;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import stubs.AppServerStub;
import stubs.SignallingServerStub;

/**
 * The Meldarex call screen opened through the bridge, as the web layer opens it, joining
 * a room on the signalling stand-in, with another caller's app as a second Room.
 */
@RunWith(RobolectricTestRunner.class)
public class MeldarexCallTest {
    private SignallingServerStub signalling;
    private AppServerStub server;
    private ActivityController<MeldarexVisitationActivity> controller;
    /**
     * A random UUID per test instance keeps rooms apart; join parses it back with UUID.fromString,
     * so it must stay a valid UUID.
     */
    private final String roomName = UUID.randomUUID().toString();

    @Before
    public void startStandIns() throws Exception {
        signalling = SignallingServerStub.start(0);
        server = AppServerStub.start(0);
        // These are static: stopStandIns resets IS_SDK_TESTING, and each test overwrites the host
        // and port before a screen is opened.
        BuildConfig.IS_SDK_TESTING.set(true);
        BuildConfig.SIGNALLING_HOST = "127.0.0.1";
        BuildConfig.SIGNALLING_PORT = signalling.getPort();
    }

    @After
    public void stopStandIns() {
        // The screen sets its camera up on a worker thread 2 s after joining and queues its audio
        // capture then: waiting for it keeps both out of later tests (the looper's queue is reset).
        if (controller != null) await("the camera setup", () -> controller.get().cameraStarted);
        // controller stays null when a test fails before open, and then the camera wait is
        // skipped.
        BuildConfig.IS_SDK_TESTING.set(false);
        signalling.stop();
        server.stop();
    }

    @Test
    public void audioCallIsAnsweredTimedAndEndedOnlyByANonMonitoringLeaver() throws Exception {
        MeldarexVisitationActivity screen = open(true);
        // selfOf stays null until the screen's Room lists its own participant, so await returns
        // that participant.
        Participant self = await("the screen joins", () -> selfOf(screen.room));
        // Its own audio bridge handle has joined too once self has that stream: no answer yet.
        await("the screen's audio bridge", () -> !self.getStreams().isEmpty());
        // The real sleep and idle give the status time to change before it is checked, so a
        // premature Answered would show here.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calling...", text(screen, R.id.call_status));

        // A second participant joining the room moves the status to Answered.
        Room monitor = join();
        await("Answered", () -> text(screen, R.id.call_status).equals("Answered"));
        assertEquals("00:00", text(screen, R.id.call_timer));
        // The timer counts wall-clock time; the looper clock must stay under 2 s (see the activity's
        // audio capture, which can't run here).
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly 00:01 here, because the looper moved one second after a real sleep of 1.1 s.
        assertEquals("00:01", text(screen, R.id.call_timer));
        // The expected update carries the idVideoCall and identity options from open, plus the
        // screen's own new participant id. The screen sends it with the jwt as a bearer token.
        AppServerStub.IdentityUpdate update = new AppServerStub.IdentityUpdate("42", "old-id", self.getParticipantId());
        await("the identity update", () -> server.getIdentityUpdates().contains(update));
        assertEquals("Bearer jwt-1", server.getLastAuthorization());

        String monitorId = selfOf(monitor).getParticipantId();
        // Set before the monitor leaves, so the query its leaving triggers gets "monitoring" as
        // the answer.
        server.setMonitoring(roomName, monitorId, true);
        monitor.disconnect();
        await("ismonitoring for the monitor", () -> server.getMonitoringQueries()
                .contains(new AppServerStub.MonitoringQuery(roomName, monitorId)));
        // The screen gets real time and an idle to end the call, if it were going to, before
        // isFinishing is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        Room caller = join();
        String callerId = selfOf(caller).getParticipantId();
        // The caller must be in the screen's participant list before it leaves, so the screen sees
        // its departure.
        await("the caller reaches the screen", () -> screen.participants.stream().anyMatch(p -> p.getParticipantId().equals(callerId)));
        caller.disconnect();
        await("the call ends", screen::isFinishing);
        // Exactly two queries, in this order: one per participant who left, and none for joins.
        assertEquals(List.of(new AppServerStub.MonitoringQuery(roomName, monitorId),
                new AppServerStub.MonitoringQuery(roomName, callerId)), server.getMonitoringQueries());
        controller.pause(); // disconnects the Room the ended call has disconnected already
    }

    @Test
    public void videoCallShowsTwoWebRtcTiles() throws Exception {
        MeldarexVisitationActivity screen = open(false);

        // Both tiles are WebRTC SurfaceViewRenderer views in the video layout.
        assertTrue(screen.findViewById(R.id.participant_tile_surface) instanceof SurfaceViewRenderer);
        assertTrue(screen.findViewById(R.id.remote_participant_tile_surface) instanceof SurfaceViewRenderer);
        await("the screen joins", () -> selfOf(screen.room));
        // Not paused: onPause would stop a camera capture that no camera here can give.
    }

    /** Posts TKCDevice.OpenMeldarexRoom to the bridge and launches the screen it starts. */
    private MeldarexVisitationActivity open(boolean audioOnly) throws Exception {
        MainActivity app = AppHost.startApp();
        // url ends in /api. idVideoCall is the string "42", which reappears in the identity
        // update.
        JSONObject options = new JSONObject().put("roomName", roomName).put("token", "token-1").put("jwt", "jwt-1")
                .put("url", "http://127.0.0.1:" + server.getPort() + "/api").put("idVideoCall", "42")
                .put("identity", "old-id").put("audioOnly", audioOnly).put("inmateName", "Inmate");
        AppHost.post(app, new JSONObject().put("pluginId", "TKCDevice").put("methodName", "OpenMeldarexRoom")
                .put("options", options).toString());
        // The bridge only starts the screen through an intent; the test takes that intent and
        // builds the activity with setup, which runs the lifecycle through resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MeldarexVisitationActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MeldarexVisitationActivity.class, intent).setup();
        return controller.get();
    }

    /** The other caller's app: a Room of its own in the same room, joined. */
    private Room join() {
        // Uses the same room UUID, with a token different from the screen's. connect reaches the
        // signalling host and port set in BuildConfig.
        Room room = new Room(RuntimeEnvironment.getApplication(), UUID.fromString(roomName), "token-2", new ExternalData(2, "token-2"), false);
        room.connect();
        await("the other caller joins", () -> selfOf(room));
        return room;
    }

    private static Participant selfOf(Room room) {
        List<Participant> participants = room.getParticipantsObservable().getValue();
        // Null until the observable holds a list, and also null if no participant is marked self;
        // await treats both as "not yet".
        return participants == null ? null : participants.stream().filter(Participant::isSelf).findFirst().orElse(null);
    }

    /** Idles the main looper until the value is there (non-null, or true), for at most 5 s. */
    private static <T> T await(String what, Supplier<T> value) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Any non-null value other than Boolean.FALSE ends the wait, so a Boolean supplier
            // works as a condition and any other supplier as a lookup.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String text(MeldarexVisitationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
