/*
 * Checks the OneSignalPlugin login call: a userId becomes OneSignal's external id, and a call
 * without one gets the error "Invalid Icc User Id". Each test starts its own MainActivity.
 */
package com.qualebex.inmatecanteen;

import static com.qualebex.inmatecanteen.StartTest.call;
import static com.qualebex.inmatecanteen.StartTest.data;
import static com.qualebex.inmatecanteen.StartTest.error;
import static org.junit.Assert.assertEquals;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneSignalPluginTest {

    @Test
    public void loginLinksTheUserIdWithOneSignal() throws Exception {
        data(AppHost.post(AppHost.startApp(), call("OneSignalPlugin", "login", "{userId:'icc-42'}")));
        // The id is read back from OneSignal's process-wide user, not from the reply.
        assertEquals("icc-42", OneSignal.getUser().getExternalId());
    }

    @Test
    public void aMissingUserIdIsRefused() throws Exception {
        assertEquals("Invalid Icc User Id",
                error(AppHost.post(AppHost.startApp(), call("OneSignalPlugin", "login", "{}"))));
    }
}
