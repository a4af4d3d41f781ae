/*
 * Asks the server whether a participant in a named video room is being monitored. The method sends
 * a GET request with a bearer token and reads the reply body into an HttpResponse envelope. It
 * then decodes the envelope's Payload string as a Boolean. Any exception, including a non-success
 * status, makes it return true.
 */
package com.qualebex.inmatecanteen.models;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class VideoVisitation {
    private ServerClient serverClient;

    public VideoVisitation(ServerClient serverClient) {
        this.serverClient = serverClient;
    }

    public boolean IsVideoParticipantMonitoring(String serverUrl, String jwtToken, String identity, String videoRoomName) throws IOException {
        Request request = new Request.Builder()
                .url(String.format("%s/mobile/video/participant/%s/ismonitoring?roomname=%s",
                        serverUrl,
                        identity,
                        videoRoomName))
                .addHeader("Authorization", String.format("Bearer %s", jwtToken))
                .build();

        // Try-with-resources closes the response and its body on every path.
        try (Response response = serverClient.client.newCall(request).execute()) {
            //Return Data
            Gson gson = new Gson();
            // The body is parsed before the status check so that an error reply's Payload can
            // become the exception message.
            HttpResponse httpResponse = gson.fromJson(response.body().charStream(), HttpResponse.class);

            if (response.isSuccessful()) {
                // Payload is itself JSON text, so a payload of "false" becomes Boolean false.
                return gson.fromJson(httpResponse.Payload, Boolean.class);
            } else {
                throw new IOException(httpResponse.Payload);
            }
        } catch (Exception ex) {
            // Every failure, whether network, parse or the IOException thrown above, ends here and
            // reports the participant as monitoring.
            return true;
        }
    }
}
