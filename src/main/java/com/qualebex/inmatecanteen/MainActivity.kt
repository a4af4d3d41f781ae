package com.qualebex.inmatecanteen

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.BridgeActivity
import com.getcapacitor.PluginCall
import com.onesignal.OneSignal
import com.qualebex.inmatecanteen.plugins.AuthenticationPlugin
import com.qualebex.inmatecanteen.plugins.OneSignalPlugin
import com.qualebex.inmatecanteen.plugins.TKCDevice

class MainActivity : BridgeActivity() {
    var showAlert: Boolean = false
    // --------------------- TKC Native Plugins ------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers the native plugins with the bridge
        registerPlugin(OneSignalPlugin::class.java)
        registerPlugin(AuthenticationPlugin::class.java)
        registerPlugin(TKCDevice::class.java)

        // If notifications are disabled give an alert box
        if(OneSignal.isInitialized && !OneSignal.Notifications.permission && !OneSignal.Notifications.canRequestPermission){
            // Only set the flag here; the dialog waits for onStart, when the activity is visible.
            showAlert = true;
        }
        // super.onCreate runs last so the bridge starts with all three plugins already registered.
        super.onCreate(savedInstanceState)
    }

    // The start up method of the main activity
    override fun onStart() {
        super.onStart()
        // If the user turned off notifications
        if(showAlert){
            // Create an alert builder
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage("This app works best when Notifications are allowed! Please go to Settings > Notifications to enable them.")
            builder.setTitle("Notifications")
            // Build the alert
            val alert: AlertDialog = builder.create()
            // Show the alert
            alert.show()
            // Reset so later restarts of the activity, such as returning from Settings, don't show
            // it again.
            showAlert = false;
        }
    }

    // This method here is responsible for handling the result of a permissions request
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {

        // The saved call resolves with no data whatever the grant results; if nothing is saved
        // under that id, nothing resolves.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Get the plugin call saved under the Global callback id
        val savedCall: PluginCall? = bridge.getSavedCall(Global.getInstance().callbackId);
        // If the permissions check we saved according to the Global instance exists
        savedCall?.resolve();
    }
}
