/*
 * Holds a server reply's success flag and raw payload string, which VideoVisitation fills from
 * JSON.
 */
package com.qualebex.inmatecanteen.models;

public class HttpResponse {
    public boolean IsSuccess;
    public String Payload;
}
