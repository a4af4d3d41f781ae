/*
 * Wraps one OkHttpClient that VideoVisitation uses to run its HTTP calls.
 */
package com.qualebex.inmatecanteen.models;

import okhttp3.OkHttpClient;

public class ServerClient {
    public final OkHttpClient client;

    public ServerClient() {
        this.client = new OkHttpClient();
    }
}
