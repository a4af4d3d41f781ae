/*
 * Capacitor plugin that stores the JS side's session data in the activity's private
 * SharedPreferences and reads it back. The data is the jwt, the refresh token, the user and inmate
 * objects, and the contacts array. Objects and arrays are saved as JSON text and parsed again on
 * read. Since every method opens the same preferences file, a value set through one call can be
 * read back by its matching getter. A failure in any method shows its message as a long toast and
 * returns it through errorCallback.
 */
package com.qualebex.inmatecanteen.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Authentication")
public class AuthenticationPlugin extends Plugin {

    @PluginMethod
    public void SetJwt(PluginCall call) {
        // A missing "jwt" argument gives null, and putString with null removes the key instead of
        // storing it.
        String jwt = call.getString("jwt");
        try {
            // getPreferences is scoped to the hosting activity, so these keys live in that
            // activity's own preferences file.
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("jwt", jwt);
            // apply writes to disk in the background, but the in-memory value is already visible
            // to a following get call.
            editor.apply();
            call.resolve();
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void GetJwt(PluginCall call){
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // When no token is stored, the call resolves with an empty string instead of failing.
            String jwtToken = preferences.getString("jwt", "");
            JSObject response = new JSObject();
            response.put("jwt", jwtToken);
            call.resolve(response);
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            Logger.error(e.getMessage());
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void SetRefreshToken(PluginCall call) {
        // As with SetJwt, a missing argument removes the stored value.
        String refreshToken = call.getString("refreshToken");
        try {
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("refreshToken", refreshToken);
            editor.apply();
            call.resolve();
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void GetRefreshToken(PluginCall call){
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // When no refresh token is stored, the call resolves with an empty string.
            String jwtToken = preferences.getString("refreshToken", "");
            JSObject response = new JSObject();
            response.put("refreshToken", jwtToken);
            call.resolve(response);
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            Logger.error(e.getMessage());
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void SetUser(PluginCall call) {
        // If "user" is absent, user is null and the toString below throws, which sends the call to
        // the catch block.
        JSONObject user = call.getObject("user");
        try {
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The key is "User" with a capital letter, and GetUser reads the same key.
            editor.putString("User", user.toString());
            editor.apply();
            call.resolve();
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void SetInmate(PluginCall call) {
        // If "inmate" is absent, the toString below throws and the call fails through the catch
        // block.
        JSONObject inmate = call.getObject("inmate");
        try {
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Inmate", inmate.toString());
            editor.apply();
            call.resolve();
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void GetUser(PluginCall call){
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            String userString = preferences.getString("User", "");
            // The default here is an empty string, so with nothing stored the call resolves with
            // no data.
            if(!userString.isEmpty()) {
                // Malformed stored text throws a JSONException, which is reported through the
                // catch block.
                JSONObject user = new JSONObject(userString);
                JSObject response = new JSObject();
                response.put("User", user);
                call.resolve(response);
            } else {
                call.resolve();
            }
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            Logger.error(e.getMessage());
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void GetInmate(PluginCall call){
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // This getter uses null rather than "" as its "not stored" marker.
            String inmateString = preferences.getString("Inmate", null);
            if(inmateString != null){
                JSONObject inmate = new JSONObject(inmateString);
                JSObject response = new JSObject();
                // The response key "Inmate" matches the storage key SetInmate uses.
                response.put("Inmate", inmate);
                call.resolve(response);
            }else{
                call.resolve();
            }
        }catch (Exception e){
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void SetIccUserInmateContacts(PluginCall call) {
        // getArray returns null when "contacts" is absent, so the toString below then throws into
        // the catch block.
        JSONArray contacts = call.getArray("contacts");
        try {
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The array is stored as JSON text under "Contacts", which GetIccUserInmateContacts
            // parses back.
            editor.putString("Contacts", contacts.toString());
            editor.apply();
            call.resolve();
        } catch (Exception e) {
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void GetIccUserInmateContacts(PluginCall call){
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            String contactString = preferences.getString("Contacts", null);
            if(contactString != null){
                // Logs the full stored contacts JSON at verbose level.
                Logger.verbose("ContactString: " + contactString);
                // Parsing rebuilds the array, so the JS side receives structured contacts rather
                // than the raw string.
                JSONArray contacts = new JSONArray(contactString);
                JSObject response = new JSObject();
                response.put("Contacts", contacts);
                call.resolve(response);
            }else{
                call.resolve();
            }
        }catch (Exception e){
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod
    public void ClearLocalStorage(PluginCall call){
        Logger.verbose("Clearing Local Storage");
        try{
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // clear removes every key in this file, including both tokens, the user, the inmate
            // and the contacts.
            editor.clear();
            editor.apply();
            call.resolve();
        }catch (Exception e){
            Toast.makeText(this.getActivity().getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            call.errorCallback(e.getMessage());
        }
    }
}
