/*
 * Checks the TKCDevice bridge plugin: its permission checks, which call screen each Open method
 * starts and with which extras, and the rejection of a non-numeric idVideoCall. ROOM is the shared
 * options text. EXTRAS and LAST_EXTRAS are pieces of the text AppHost.describe gives for a started
 * intent. The expected strings list the extras in alphabetical key order, so the method-specific
 * ones (audioOnly, outgoing, roomName, serverUrl) are placed around these pieces.
 */
package com.qualebex.inmatecanteen;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static com.qualebex.inmatecanteen.StartTest.call;
import static com.qualebex.inmatecanteen.StartTest.data;
import static com.qualebex.inmatecanteen.StartTest.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TKCDevicePluginTest {
    private static final String ROOM = "roomName:'room-1',token:'tok',jwt:'a.b.c',url:'http://127.0.0.1:8990/',"
            + "idVideoCall:'42',identity:'old-id',inmateName:'John'";
    /**
     * The identity option arrives as the oldIdentity extra.
     */
    private static final String EXTRAS = "idVideoCall=42 inmateName=John jwt=a.b.c oldIdentity=old-id";
    private static final String LAST_EXTRAS = "token=tok url=http://127.0.0.1:8990/";
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.startApp();
    }

    private List<String> post(String methodName, String options) throws Exception {
        return AppHost.post(activity, call("TKCDevice", methodName, options));
    }

    /**
     * Requires a successful reply and takes the intent it started. The string '42' must arrive as
     * the long extra 42.
     */
    private String open(String methodName, String options) throws Exception {
        data(post(methodName, options));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(42L, screen.getLongExtra("idVideoCall", 0));
        return AppHost.describe(screen);
    }

    @Test
    public void checkPermissionsAsksForAllThreeAndResolvesTheSavedCallAgain() throws Exception {
        // Only two of the three permissions are granted, yet the request still lists all three.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE);
        String message = call("TKCDevice", "CheckPermissions", "{}");
        // The callbackId makes the bridge save the call. The plugin records the id in Global and
        // the bridge keeps the call, so the permission result can resolve it a second time.
        data(AppHost.post(activity, new JSONObject(message).put("callbackId", "check-1").toString()));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_EXTERNAL_STORAGE, USE_SIP}, request.requestedPermissions);
        assertEquals("check-1", Global.getInstance().callbackId);
        assertNotNull(activity.getBridge().getSavedCall("check-1"));

        // The script from the first reply is kept so the later one can be told apart from it.
        String first = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // USE_SIP is denied here.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertNotSame(first, script);
        // The reply is the JSON between the script's first '(' and its last ')'.
        JSONObject again = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals("check-1", again.getString("callbackId"));
        // The call resolves as a success even though USE_SIP was denied.
        assertTrue(again.getBoolean("success"));
    }

    @Test
    public void checkVideoCallPermissionsReportsTheStateAndAsksOnlyForWhatIsMissing() throws Exception {
        // Only the microphone is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        JSONObject audioOnly = data(post("CheckVideoCallPermissions", "{audioOnly:true}"));
        assertTrue(audioOnly.getBoolean("audioPermission"));
        assertFalse(audioOnly.getBoolean("cameraPermission"));
        // For audio only, nothing is requested because audio is granted; the camera is still
        // reported as not granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        JSONObject video = data(post("CheckVideoCallPermissions", "{}"));
        assertTrue(video.getBoolean("audioPermission"));
        assertFalse(video.getBoolean("cameraPermission"));
        // Without audioOnly, only the missing camera is requested.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void openMeldarexRoomStartsItsScreenWithTheCallsExtras() throws Exception {
        // audioOnly, roomName and the shared extras go to the Meldarex screen, without outgoing or
        // serverUrl.
        assertEquals(".MeldarexVisitationActivity audioOnly=true " + EXTRAS + " roomName=room-1 " + LAST_EXTRAS,
                open("OpenMeldarexRoom", "{" + ROOM + ",audioOnly:true}"));
    }

    @Test
    public void openTwilioRoomStartsItsScreenWithTheCallsExtras() throws Exception {
        // audioOnly is absent from the options and arrives as false.
        assertEquals(".TwilioVisitationActivity audioOnly=false " + EXTRAS + " roomName=room-1 " + LAST_EXTRAS,
                open("OpenTwilioRoom", "{" + ROOM + "}"));
    }

    @Test
    public void openVideoRoomPicksTwilioForProviderOneOrNoneAndTkcOtherwise() throws Exception {
        // videoProvider 3 picks the TKC screen, which alone gets serverUrl and an outgoing extra
        // taken from initiatingCall.
        assertEquals(".TKCVisitationActivity audioOnly=true " + EXTRAS
                        + " outgoing=true roomName=room-1 serverUrl=127.0.0.1:8990 " + LAST_EXTRAS,
                open("OpenVideoRoom", "{" + ROOM + ",audioOnly:true,videoProvider:3,serverUrl:'127.0.0.1:8990',initiatingCall:true}"));
        // Provider 1 and an absent provider both pick the Twilio screen.
        assertTrue(open("OpenVideoRoom", "{" + ROOM + ",videoProvider:1}").startsWith(".TwilioVisitationActivity "));
        assertTrue(open("OpenVideoRoom", "{" + ROOM + "}").startsWith(".TwilioVisitationActivity "));
    }

    @Test
    public void anIdVideoCallThatIsNotANumberIsRejectedAndOpensNothing() throws Exception {
        // Each pair is a method and its expected message; OpenVideoRoom words its rejection
        // differently from the other two.
        String[][] rejections = {{"OpenMeldarexRoom", "Unable to open room"}, {"OpenTwilioRoom", "Unable to open room"},
                {"OpenVideoRoom", "Unable to start call"}};
        for (String[] rejection : rejections) {
            // The web layer's promise settles on the first reply.
            assertEquals(rejection[1], error(post(rejection[0], "{roomName:'room-1',idVideoCall:'call-42'}")));
            // A null result means the rejected call started no screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
