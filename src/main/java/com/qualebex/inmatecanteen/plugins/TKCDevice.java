/*
 * Capacitor plugin for native device work: it asks for runtime permissions and opens the native
 * video visitation screens. The permission calls send request code 5523. CheckPermissions also
 * saves its call with the bridge and stores the call's id in the Global singleton. The Open
 * methods copy the JS arguments into Intent extras and start the matching activity. Each Open
 * method resolves once the activity has been launched, or rejects if reading the arguments fails.
 */
package com.qualebex.inmatecanteen.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.qualebex.inmatecanteen.Global;
import com.qualebex.inmatecanteen.TKCVisitationActivity;
import com.qualebex.inmatecanteen.MeldarexVisitationActivity;
import com.qualebex.inmatecanteen.TwilioVisitationActivity;
import com.qualebex.inmatecanteen.models.VideoProviderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@CapacitorPlugin(name = "TKCDevice")
public class TKCDevice extends Plugin {

    /**
     * This request code goes with both permission requests below, so their results arrive under
     * the same code.
     */
    private final int permissionCode = 5523;

    @PluginMethod
    public void CheckPermissions(PluginCall call) {
        // Asks for notification permission without falling back to the settings screen, and
        // Continue.none() ignores the outcome.
        OneSignal.getNotifications().requestPermission(false, Continue.none());
        //Request the phone state, storage and SIP permissions if any of them is missing
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and the user's answer arrives after this method has
            // returned.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.USE_SIP},
                    permissionCode);
            // The call resolves at once, before the user answers the dialog; it is then kept by
            // the bridge below.
            call.resolve();
            //We stash the callbackId globally so the saved call can be found again later.
            String callbackId = call.getCallbackId();
            // Global stores only the latest id, so a second CheckPermissions call before the first
            // finishes overwrites it.
            Global.getInstance().callbackId = callbackId;
            //We instruct the bridge to retain this call and not release it from memory.
            bridge.saveCall(call);
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void CheckVideoCallPermissions(PluginCall call) {
        // Objects.equals turns a missing or false argument into false, so only an explicit true
        // means audio-only.
        Boolean audioOnly = Objects.equals(call.getBoolean("audioOnly"), true);
        boolean audioPermission = false;
        boolean cameraPermission = false;

        //Check the microphone and camera permissions
        audioPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        cameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // For example, with the microphone denied, the camera granted and audioOnly false, the
        // list holds only RECORD_AUDIO and the response is {audioPermission:false,
        // cameraPermission:true}.
        List<String> permissions = new ArrayList<>();
        if (!audioPermission)
            permissions.add(Manifest.permission.RECORD_AUDIO);
        // The camera is asked for only on video calls, but cameraPermission is still reported for
        // audio-only calls.
        if (!audioOnly)
            if (!cameraPermission)
                permissions.add(Manifest.permission.CAMERA);

        // When nothing is missing, no dialog is shown and the call just reports both flags.
        if (!permissions.isEmpty()) {
            String[] permissionArray = permissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(
                    getActivity(),
                    permissionArray,
                    permissionCode);
        }

        JSObject response = new JSObject();
        response.put("audioPermission", audioPermission);
        response.put("cameraPermission", cameraPermission);
        call.resolve(response);
    }

    @PluginMethod
    public void OpenMeldarexRoom(PluginCall call) {
        try {
            // The JS "identity" argument is passed to the activity under the key "oldIdentity".
            String roomName = call.getString("roomName");
            String token = call.getString("token");
            String idVideoCall = call.getString("idVideoCall");
            String jwt = call.getString("jwt");
            String url = call.getString("url");
            String oldIdentity = call.getString("identity");
            String inmateName = call.getString("inmateName");
            Boolean audioOnly = Objects.equals(call.getBoolean("audioOnly"), true);
            Intent intent = new Intent(getContext(), MeldarexVisitationActivity.class);
            Bundle args = new Bundle();
            args.putString("roomName", roomName);
            args.putString("token", token);
            args.putString("jwt", jwt);
            args.putString("url", url);
            // Long.parseLong throws NumberFormatException when idVideoCall is missing or not
            // numeric, so the call rejects and no activity starts.
            args.putLong("idVideoCall", Long.parseLong(idVideoCall));
            args.putString("oldIdentity", oldIdentity);
            args.putBoolean("audioOnly", audioOnly);
            args.putString("inmateName", inmateName);
            intent.putExtras(args);
            // The started activity reads its setup from these extras by key, so the names must
            // match what it expects.
            getActivity().startActivity(intent);
        } catch (Exception e) {
            call.reject("Unable to open room", e);
            return;
        }
        // The call resolves once the activity has been launched, without waiting for the visit to
        // end.
        call.resolve();
    }

    @PluginMethod
    public void OpenTwilioRoom(PluginCall call) {
        try {
            String roomName = call.getString("roomName");
            String token = call.getString("token");
            String idVideoCall = call.getString("idVideoCall");
            String jwt = call.getString("jwt");
            String url = call.getString("url");
            String oldIdentity = call.getString("identity");
            String inmateName = call.getString("inmateName");
            Boolean audioOnly = Objects.equals(call.getBoolean("audioOnly"), true);
            // This method builds the same extras as OpenMeldarexRoom but opens the Twilio
            // activity.
            Intent intent = new Intent(getContext(), TwilioVisitationActivity.class);
            Bundle args = new Bundle();
            args.putString("roomName", roomName);
            args.putString("token", token);
            args.putString("jwt", jwt);
            args.putString("url", url);
            // As above, a missing or non-numeric idVideoCall rejects the call through the catch
            // block.
            args.putLong("idVideoCall", Long.parseLong(idVideoCall));
            args.putString("oldIdentity", oldIdentity);
            args.putBoolean("audioOnly", audioOnly);
            args.putString("inmateName", inmateName);
            intent.putExtras(args);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            call.reject("Unable to open room", e);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void OpenVideoRoom(PluginCall call) {
        try {
            String roomName = call.getString("roomName");
            String token = call.getString("token");
            String idVideoCall = call.getString("idVideoCall");
            String jwt = call.getString("jwt");
            String url = call.getString("url");
            String oldIdentity = call.getString("identity");
            String inmateName = call.getString("inmateName");
            // getInt returns null when videoProvider is absent, which the branch below handles.
            Integer videoProvider = call.getInt("videoProvider");
            String serverUrl = call.getString("serverUrl");
            Boolean audioOnly = Objects.equals(call.getBoolean("audioOnly"), true);
            // The JS "initiatingCall" argument is passed to the activity under the key "outgoing".
            Boolean isOutgoing = Objects.equals(call.getBoolean("initiatingCall"), true);

            // The null check runs first so that the == comparison with the int id only unboxes a
            // non-null Integer.
            Intent intent;
            // A missing videoProvider falls back to Twilio. Every id other than Twilio's opens the
            // TKC activity, so Meldarex is never chosen here.
            if (videoProvider == null || videoProvider == VideoProviderTypes.TWILIO.getId()) {
                intent = new Intent(getContext(), TwilioVisitationActivity.class);
            } else {
                intent = new Intent(getContext(), TKCVisitationActivity.class);
            }

            Bundle args = new Bundle();
            args.putString("roomName", roomName);
            args.putString("token", token);
            args.putString("jwt", jwt);
            args.putString("url", url);
            args.putLong("idVideoCall", Long.parseLong(idVideoCall));
            args.putString("oldIdentity", oldIdentity);
            args.putBoolean("audioOnly", audioOnly);
            args.putString("inmateName", inmateName);
            // Only this method passes serverUrl and the outgoing flag, which the other two Open
            // methods leave out.
            args.putString("serverUrl", serverUrl);
            args.putBoolean("outgoing", isOutgoing);
            intent.putExtras(args);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // Any failure, for example a bad idVideoCall, rejects with this message and returns
            // before the resolve below.
            call.reject("Unable to start call", e);
            return;
        }

        call.resolve();
    }
}
