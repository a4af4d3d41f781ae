/*
 * Logs the OneSignal SDK in under a user id passed from JS, and fails the call when no id is
 * given.
 */
package com.qualebex.inmatecanteen.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.onesignal.OneSignal;

@CapacitorPlugin(name = "OneSignalPlugin")
public class OneSignalPlugin extends Plugin {
    @PluginMethod
    public void login(PluginCall call){
        String userId = call.getString("userId");
        if(userId != null) {
            // This links OneSignal's push subscription to the given external id.
            OneSignal.login(userId);
            call.resolve();
        }else{
            call.errorCallback("Invalid Icc User Id");
        }
    }
}
