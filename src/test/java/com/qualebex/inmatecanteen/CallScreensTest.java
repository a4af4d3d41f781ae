/*
 * Drives the TKC and Twilio call screens under Robolectric. setUp grants microphone and camera and
 * offers an earpiece and a speaker as communication devices. createUntilNative builds a screen
 * with a call's extras, requires create to throw an error naming the expected native library,
 * idles the main looper and returns the half-created activity. The tests then read its views,
 * audio routing and played tones, or call its members directly. Ringback is observed through
 * ShadowToneGenerator, and the Twilio remote-audio event is raised through the screen's private
 * listener.
 */
package com.qualebex.inmatecanteen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.twilio.video.RemoteParticipant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import stubs.AppServerStub;

/**
 * The TKC and Twilio call screens as far as they run on the JVM: onCreate runs the screens' own
 * code up to their first LiveKit or Twilio call, which needs Android native libraries and throws
 * here.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    /**
     * audioManager is the service the assertions read; audio is its shadow, used to set the
     * devices the system reports.
     */
    private AudioManager audioManager;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
        // Both devices are listed so a screen can choose between them: the TKC audio call ends on
        // the earpiece and the TKC video call on the speaker.
        audio.setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
    }

    @Test
    public void twilioOutgoingAudioCallRingsBackAndTimesFromRemoteAudio() throws Exception {
        // Arguments are audioOnly true and outgoing true; the last one names the native library
        // the thrown error must mention.
        TwilioVisitationActivity activity = createUntilNative(TwilioVisitationActivity.class, true, true, "twilio_video_android");

        assertEquals("Calling...", text(activity, R.id.call_status));
        assertIcon(activity, R.id.mute_action_fab, R.drawable.ic_mic_green_24px);
        assertIcon(activity, R.id.btn_end_call, R.drawable.ic_call_end_white_24px);
        // The outgoing screen plays ringback on its own after create, before any remote audio.
        awaitRingback();
        remoteAudioArrives(activity);
        assertEquals("00:00", text(activity, R.id.call_timer));
        // The screen counts wall-clock time, which Robolectric's clock does not move.
        Thread.sleep(1100);
        // After the real 1.1 s sleep, the looper is moved one second so the screen's scheduled
        // update runs. The pattern accepts 00:01 through 00:09 in case more wall time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity, R.id.call_timer).matches("00:0[1-9]"));
    }

    @Test
    public void twilioIncomingAudioCallIsAnsweredWithoutRingbackOrTimer() throws Exception {
        TwilioVisitationActivity activity = createUntilNative(TwilioVisitationActivity.class, true, false, "twilio_video_android");

        // The incoming audio screen starts as Answered. Remote audio then leaves the timer empty,
        // and no tone has been played.
        assertEquals("Answered", text(activity, R.id.call_status));
        remoteAudioArrives(activity);
        assertEquals("", text(activity, R.id.call_timer));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // The end button finishes the activity even though create never completed.
        activity.findViewById(R.id.btn_end_call).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twilioOutgoingVideoCallShowsBothTilesOnTheSpeakerWithoutTimer() throws Exception {
        TwilioVisitationActivity activity = createUntilNative(TwilioVisitationActivity.class, false, true, "twilio_video_android");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.participant_tile_surface).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remote_participant_tile_surface).getVisibility());
        // The video call switches the speakerphone on.
        assertTrue(audioManager.isSpeakerphoneOn());
        // The video layout has no timer view, so remote audio must not start the timer.
        remoteAudioArrives(activity);
    }

    @Test
    public void tkcOutgoingAudioCallRingsBackTimesAndUsesTheEarpiece() {
        // The TKC screen fails on a different native library from the Twilio screen, so the
        // expected message names lkjingle_peerconnection_so.
        TKCVisitationActivity activity = createUntilNative(TKCVisitationActivity.class, true, true, "lkjingle_peerconnection_so");

        assertEquals("Calling...", text(activity, R.id.call_status));
        // The remote name is still empty at this point, although the extras pass inmateName
        // "Inmate".
        assertEquals("", text(activity, R.id.remote_participant_name));
        assertIcon(activity, R.id.mute_action_fab, R.drawable.ic_mic_green_24px);
        assertIcon(activity, R.id.btn_end_call, R.drawable.ic_call_end_white_24px);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audioManager.getCommunicationDevice().getType());
        awaitRingback();
        // setRingback is called directly; after it the timer reads 00:00.
        activity.setRingback(false);
        assertEquals("00:00", text(activity, R.id.call_timer));
    }

    @Test
    public void tkcVideoCallRoutesToTheSpeakerUntilHeadphonesArePlugged() {
        TKCVisitationActivity activity = createUntilNative(TKCVisitationActivity.class, false, false, "lkjingle_peerconnection_so");

        assertNotNull(activity.findViewById(R.id.tkc_remote_participant_tile_surface));
        assertIcon(activity, R.id.tkc_mute_action_fab, R.drawable.ic_mic_green_24px);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audioManager.getCommunicationDevice().getType());
        // Headphones without a microphone are an output only.
        audio.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)));
        // After the plug broadcast and an idle, the communication device moves from the speaker to
        // the earpiece. The headphones are set only as an output device and never as a
        // communication device.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audioManager.getCommunicationDevice().getType());
    }

    @Test
    public void tkcKeepsTheCallWhenAMonitorLeaves() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        AppServerStub server = AppServerStub.start(0);
        try {
            // The server will answer that monitor-1 is monitoring room-1, so that participant's
            // leaving must not end the call.
            server.setMonitoring("room-1", "monitor-1", true);
            TKCVisitationActivity activity = createUntilNative(TKCVisitationActivity.class, false, false, "lkjingle_peerconnection_so",
                    "http://127.0.0.1:" + server.getPort());
            // Called directly with the url and jwt the screen read from its extras. The query runs
            // asynchronously: the loop polls up to 5 s (100 × 50 ms) until the server logs it,
            // then 200 ms more and an idle let any answer reach the main thread before isFinishing
            // is checked.
            activity.checkParticipantMonitoring(activity.getUrl(), activity.getJwt(), "monitor-1", "room-1");
            for (int i = 0; i < 100 && server.getMonitoringQueries().isEmpty(); i++) Thread.sleep(50);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(List.of(new AppServerStub.MonitoringQuery("room-1", "monitor-1")), server.getMonitoringQueries());
            // The jwt extra reaches the server as a bearer Authorization header.
            assertEquals("Bearer jwt-1", server.getLastAuthorization());
            assertFalse(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** The extras TKCDevice.OpenVideoRoom passes; create() stops at the library's native load. */
    private static <T extends Activity> T createUntilNative(Class<T> screen, boolean audioOnly, boolean outgoing, String library) {
        // The default url is a loopback address on port 1, for tests whose screens make no server
        // call.
        return createUntilNative(screen, audioOnly, outgoing, library, "http://127.0.0.1:1");
    }

    /**
     * Mirrors the extras a real call passes: identity travels as oldIdentity, idVideoCall as a
     * long, and serverUrl is given without a scheme, unlike url.
     */
    private static <T extends Activity> T createUntilNative(Class<T> screen, boolean audioOnly, boolean outgoing, String library, String url) {
        Bundle args = new Bundle();
        args.putString("roomName", "room-1");
        args.putString("token", "token-1");
        args.putString("jwt", "jwt-1");
        args.putString("url", url);
        args.putLong("idVideoCall", 7L);
        args.putString("oldIdentity", "identity-1");
        args.putBoolean("audioOnly", audioOnly);
        args.putString("inmateName", "Inmate");
        args.putString("serverUrl", "127.0.0.1:1");
        args.putBoolean("outgoing", outgoing);
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(args));
        // create must throw, and the message must contain the library name. Any other failure
        // fails the test, with the Throwable's text as the assertion message.
        Throwable thrown = assertThrows(Throwable.class, controller::create);
        assertTrue(thrown.toString(), thrown.getMessage().contains(library));
        // Runs whatever onCreate posted to the main looper before it threw.
        shadowOf(Looper.getMainLooper()).idle();
        // The controller still holds the activity instance that the failed create left behind.
        return controller.get();
    }

    /** Calls the Twilio screen's own listener as Twilio does when the other side's audio is subscribed. */
    private static void remoteAudioArrives(TwilioVisitationActivity activity) throws Exception {
        // remoteParticipantListener is a private method returning the listener, so reflection is
        // needed to reach it. The three null arguments are never inspected by the assertions.
        Method listener = TwilioVisitationActivity.class.getDeclaredMethod("remoteParticipantListener");
        listener.setAccessible(true);
        ((RemoteParticipant.Listener) listener.invoke(activity)).onAudioTrackSubscribed(null, null, null);
        // Runs the UI work the event posted, such as setting the timer text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitRingback() {
        // Polls real time for up to 2 s (100 × 20 ms) without idling the looper. An interrupt is
        // turned into a test failure.
        for (int i = 0; i < 100 && ShadowToneGenerator.getPlayedTones().isEmpty(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Only the first played tone is checked, and its type must be 35. If no tone was played,
        // get(0) throws instead of a failed assertion.
        assertEquals(35, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    private static String text(Activity activity, int id) {
        // A view of another type at that id would throw ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertIcon(Activity activity, int id, int drawable) {
        FloatingActionButton button = activity.findViewById(id);
        // Compares the resource id the shadow recorded for the drawable's source, not the pixels.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static AudioDeviceInfo device(int type) {
        // Only the type is set; every other field keeps the builder's default.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
