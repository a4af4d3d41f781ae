/*
 * Checks under Robolectric how VideoVisitation.IsVideoParticipantMonitoring answers against an
 * AppServerStub started fresh for each test on a free port. When the request succeeds, the stub's
 * kept monitoring set decides the answer. A 404 or an unreachable server makes the method report
 * monitoring.
 */
package com.qualebex.inmatecanteen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualebex.inmatecanteen.models.VideoVisitation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.AppServerStub;

/** VideoVisitation.IsVideoParticipantMonitoring against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitationTest {
    private AppServerStub server;
    private String url;
    private final VideoVisitation visitation = new VideoVisitation(Global.getInstance().teamClient);

    @Before
    public void startServer() throws Exception {
        server = AppServerStub.start(0);
        // The /api prefix is arbitrary, because the stub matches its routes after any path prefix.
        url = "http://127.0.0.1:" + server.getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void answersAsTheServerKeepsIt() throws Exception {
        server.setMonitoring("room-1", "monitor-1", true);

        assertTrue(visitation.IsVideoParticipantMonitoring(url, "jwt-1", "monitor-1", "room-1"));
        assertFalse(visitation.IsVideoParticipantMonitoring(url, "jwt-1", "inmate-2", "room-1"));
        // The stub records each ismonitoring question in arrival order, so both calls are shown
        // reaching the route with the identity in the path and room-1. The token went as a Bearer
        // value.
        assertEquals("Bearer jwt-1", server.getLastAuthorization());
        assertEquals(List.of(new AppServerStub.MonitoringQuery("room-1", "monitor-1"),
                new AppServerStub.MonitoringQuery("room-1", "inmate-2")), server.getMonitoringQueries());
    }

    @Test
    public void nonSuccessStatusCountsAsMonitoring() throws Exception {
        // An identity with a slash asks for a path the server does not serve: 404.
        assertTrue(visitation.IsVideoParticipantMonitoring(url, "jwt-1", "inmate/2", "room-1"));
        assertTrue(server.getMonitoringQueries().isEmpty());
    }

    @Test
    public void unreachableServerCountsAsMonitoring() throws Exception {
        // Stopping first leaves nothing listening on the port, so the call cannot connect.
        server.stop();
        assertTrue(visitation.IsVideoParticipantMonitoring(url, "jwt-1", "inmate-2", "room-1"));
    }
}
