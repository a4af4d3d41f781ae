/*
 * Starts the app once in a sandbox of its own. It checks that MainApplication initialized
 * OneSignal, that MainActivity answers the Authentication, OneSignalPlugin and TKCDevice plugins
 * over the bridge, and that a notifications alert appears once when notifications are off and may
 * not be requested again. It also holds call, data and error, the message builder and reply
 * readers the other plugin tests import statically.
 */
package com.qualebex.inmatecanteen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * OneSignal is one object per process and keeps the first Application it is given, while
 * Robolectric gives each test a new Application in a sandbox that tests of the same configuration
 * share. This class's configuration (an instrumented package no other test names) gives it a
 * sandbox of its own, so its one test starts the app as a new process does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualebex.inmatecanteen.MainApplication")
public class StartTest {

    @Test
    public void startRegistersThePluginsAndAlertsOnceWhenNotificationsAreOffForGood() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainApplication has already run by the time the test body starts.
        assertTrue(OneSignal.isInitialized());

        // The user has turned the app's notifications off, and OneSignal's preference records its
        // prompt as refused for good (OneSignal writes it when a prompt with the settings
        // fallback is denied and Android will not ask again).
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // commit writes synchronously, so the preference is stored before MainActivity starts.
        app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit()
                .putBoolean("USER_RESOLVED_PERMISSION_" + Manifest.permission.POST_NOTIFICATIONS, true).commit();

        // OneSignal read the notification state when MainApplication started it, before this
        // test's body, and reads it again when the app comes to the foreground.
        MainActivity first = AppHost.startApp();
        // Both are false: notifications are off, and OneSignal may not ask for them again.
        assertFalse(OneSignal.getNotifications().getPermission());
        assertFalse(OneSignal.getNotifications().getCanRequestPermission());
        // In a new process no jwt is stored, so GetJwt answers with an empty string.
        assertEquals("", data(AppHost.post(first, call("Authentication", "GetJwt", "{}"))).getString("jwt"));
        assertEquals("Invalid Icc User Id", error(AppHost.post(first, call("OneSignalPlugin", "login", "{}"))));
        // Only the presence of audioPermission is checked, not its value.
        assertTrue(data(AppHost.post(first, call("TKCDevice", "CheckVideoCallPermissions", "{}"))).has("audioPermission"));

        // A later start of MainActivity, whose controller then stops and starts it again.
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        // setup brings the later activity to resumed, and the alert is showing by then.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Notifications", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The count of shown dialogs is kept so the restart can be shown to add none.
        int shown = ShadowDialog.getShownDialogs().size();

        // Stopping and resuming the same activity must not raise a second alert: the latest dialog
        // is the same object, and the shown count is unchanged.
        later.pause().stop().restart().resume();
        assertSame(alert, ShadowDialog.getLatestDialog());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    static String call(String pluginId, String methodName, String options) throws Exception {
        // The options text is parsed leniently, so tests can write {jwt:'a.b.c'}. Malformed text
        // throws JSONException before anything is posted.
        return new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", new JSONObject(options)).toString();
    }

    static JSONObject data(List<String> replies) throws Exception {
        // Only the first reply is read; any later replies are ignored.
        JSONObject reply = new JSONObject(replies.get(0));
        // A failed reply fails the test with the whole reply text as the message.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // Missing or non-object data yields an empty JSONObject, so data-less answers compare
        // equal to "{}".
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    static String error(List<String> replies) throws Exception {
        JSONObject reply = new JSONObject(replies.get(0));
        assertFalse(reply.toString(), reply.getBoolean("success"));
        // The error text is read from error.message and must be present.
        return reply.getJSONObject("error").getString("message");
    }
}
