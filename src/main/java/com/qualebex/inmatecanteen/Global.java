/*
 * Eager singleton: the instance is created when the class loads, and the private constructor
 * blocks any other instance. Every caller of getInstance() therefore reads and writes the same
 * public fields.
 */
package com.qualebex.inmatecanteen;

import com.qualebex.inmatecanteen.models.ServerClient;

/**
 * The one instance shared by the plugins and the call screens, reached through getInstance().
 */
public class Global {
    private static final Global instance = new Global();

    // The callback id of the call that TKCDevice.CheckPermissions saves. MainActivity reads it in
    // onRequestPermissionsResult to find that call again.
    public String callbackId;

    // Created once, so every VideoVisitation shares one OkHttpClient.
    public ServerClient teamClient = new ServerClient();

    private Global() {
    }

    public static Global getInstance() {
        return instance;
    }
}
