/*
 * Checks that the Authentication bridge plugin keeps the session values the web layer gives it and
 * hands them back. Each test starts a new MainActivity, posts messages built by StartTest.call
 * through AppHost.post, and reads the first reply with data or error, which assert the reply's
 * success flag. Getters return what earlier setters stored, and the reply key can differ from the
 * option name: user goes in, User comes out.
 */
package com.qualebex.inmatecanteen;

import static com.qualebex.inmatecanteen.StartTest.call;
import static com.qualebex.inmatecanteen.StartTest.data;
import static com.qualebex.inmatecanteen.StartTest.error;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.startApp();
    }

    /**
     * Every message gets the Authentication plugin id. The options are lenient JSON text such as
     * "{jwt:'a.b.c'}", with unquoted keys and single quotes, which call parses into a JSONObject.
     */
    private List<String> post(String methodName, String options) throws Exception {
        return AppHost.post(activity, call("Authentication", methodName, options));
    }

    @Test
    public void tokensAreKept() throws Exception {
        data(post("SetJwt", "{jwt:'a.b.c'}"));
        data(post("SetRefreshToken", "{refreshToken:'r-1'}"));
        assertEquals("a.b.c", data(post("GetJwt", "{}")).getString("jwt"));
        assertEquals("r-1", data(post("GetRefreshToken", "{}")).getString("refreshToken"));
    }

    @Test
    public void userAndInmateAreKept() throws Exception {
        data(post("SetUser", "{user:{Id:7,Name:'Ann'}}"));
        data(post("SetInmate", "{inmate:{Id:9,Number:'A-12'}}"));
        // The comparison is on serialized text, so it depends on the stored object coming back
        // with its keys in the order Id, Name.
        assertEquals("{\"Id\":7,\"Name\":\"Ann\"}", data(post("GetUser", "{}")).getJSONObject("User").toString());
        assertEquals("{\"Id\":9,\"Number\":\"A-12\"}", data(post("GetInmate", "{}")).getJSONObject("Inmate").toString());
    }

    @Test
    public void contactsAreKept() throws Exception {
        data(post("SetIccUserInmateContacts", "{contacts:[{Id:1},{Id:2}]}"));
        assertEquals("[{\"Id\":1},{\"Id\":2}]",
                data(post("GetIccUserInmateContacts", "{}")).getJSONArray("Contacts").toString());
    }

    @Test
    public void clearLocalStorageRemovesAllAndAbsentValuesResolveEmpty() throws Exception {
        data(post("SetJwt", "{jwt:'a.b.c'}"));
        data(post("SetRefreshToken", "{refreshToken:'r-1'}"));
        data(post("SetUser", "{user:{Id:7}}"));
        data(post("SetInmate", "{inmate:{Id:9}}"));
        data(post("SetIccUserInmateContacts", "{contacts:[{Id:1}]}"));

        // After ClearLocalStorage the token getters still answer with their key and an empty
        // string. The object getters give "{}", which data returns whether the reply's data is
        // empty or absent.
        data(post("ClearLocalStorage", "{}"));
        assertEquals("{\"jwt\":\"\"}", data(post("GetJwt", "{}")).toString());
        assertEquals("{\"refreshToken\":\"\"}", data(post("GetRefreshToken", "{}")).toString());
        assertEquals("{}", data(post("GetUser", "{}")).toString());
        assertEquals("{}", data(post("GetInmate", "{}")).toString());
        assertEquals("{}", data(post("GetIccUserInmateContacts", "{}")).toString());
    }

    @Test
    public void setUserOrInmateWithoutItsObjectReportsTheError() throws Exception {
        // The NullPointerException's message, as this JVM words it, goes to a toast and the reply.
        assertEquals("Cannot invoke \"org.json.JSONObject.toString()\" because \"user\" is null",
                error(post("SetUser", "{}")));
        // The second error's text is also compared with the latest toast, so one message reaches
        // both the reply and the screen.
        String inmate = error(post("SetInmate", "{}"));
        assertEquals("Cannot invoke \"org.json.JSONObject.toString()\" because \"inmate\" is null", inmate);
        assertEquals(inmate, ShadowToast.getTextOfLatestToast());
    }
}
