// Stands in for the app's own server (the `url`/`serverUrl` the web layer passes to the call
// screens), which can't be had here. It serves, on 127.0.0.1 under any path prefix:
//   GET   {base}/video/participant/{id}/ismonitoring?roomname=R         (MeldarexVisitationActivity)
//   GET   {base}/mobile/video/participant/{identity}/ismonitoring?roomname=R (VideoVisitation)
//   PATCH {base}/video/{id}/update-identity?old=O&new=N
// and answers in the HttpResponse envelope {"IsSuccess":..,"Payload":..}. It keeps which participants
// monitor which room (set through setMonitoring), records the monitoring questions, the identity
// updates and the Authorization header received; a request without "Authorization: Bearer ..." gets
// 401.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServerStub {

    /** One PATCH update-identity: the video call's id and the identities it reported. */
    public record IdentityUpdate(String videoCallId, String oldIdentity, String newIdentity) {
    }

    /** One ismonitoring question. */
    public record MonitoringQuery(String room, String participant) {
    }

    private static final Pattern IS_MONITORING = Pattern.compile(".*/video/participant/([^/]+)/ismonitoring");
    private static final Pattern UPDATE_IDENTITY = Pattern.compile(".*/video/([^/]+)/update-identity");

    /** The envelope the app parses (models/HttpResponse). */
    private static class Envelope {
        final boolean IsSuccess;
        final String Payload;

        Envelope(boolean isSuccess, String payload) {
            IsSuccess = isSuccess;
            Payload = payload;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final Map<String, Set<String>> monitors = new HashMap<>();
    private final List<IdentityUpdate> identityUpdates = new ArrayList<>();
    private final List<MonitoringQuery> monitoringQueries = new ArrayList<>();
    private volatile String lastAuthorization;

    private AppServerStub(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static AppServerStub start(int port) throws IOException {
        AppServerStub stub = new AppServerStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks the participant (an id or identity, as the app asks for it) as monitoring the room, or not. */
    public synchronized void setMonitoring(String room, String participant, boolean monitoring) {
        Set<String> roomMonitors = monitors.computeIfAbsent(room, key -> new HashSet<>());
        if (monitoring) {
            roomMonitors.add(participant);
        } else {
            roomMonitors.remove(participant);
        }
    }

    public synchronized List<IdentityUpdate> getIdentityUpdates() {
        return new ArrayList<>(identityUpdates);
    }

    public synchronized List<MonitoringQuery> getMonitoringQueries() {
        return new ArrayList<>(monitoringQueries);
    }

    /** The Authorization header of the last request, or null before any. */
    public String getLastAuthorization() {
        return lastAuthorization;
    }

    /** Args: [port] then room:participant pairs to mark as monitoring. */
    public static void main(String[] args) throws IOException {
        int first = args.length > 0 && args[0].matches("\\d+") ? 1 : 0;
        AppServerStub stub = start(first == 1 ? Integer.parseInt(args[0]) : 8990);
        for (int i = first; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            stub.setMonitoring(args[i].substring(0, colon), args[i].substring(colon + 1), true);
        }
        System.out.println("AppServerStub listening on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        lastAuthorization = authorization;
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();

        if (authorization == null || !authorization.startsWith("Bearer ")) {
            reply(exchange, 401, false, "Unauthorized");
            return;
        }
        Matcher monitoring = IS_MONITORING.matcher(path);
        Matcher identity = UPDATE_IDENTITY.matcher(path);
        if (monitoring.matches() && method.equals("GET")) {
            String room = query.get("roomname");
            if (room == null) {
                reply(exchange, 400, false, "roomname is required");
                return;
            }
            boolean isMonitoring;
            synchronized (this) {
                monitoringQueries.add(new MonitoringQuery(room, monitoring.group(1)));
                isMonitoring = monitors.getOrDefault(room, Set.of()).contains(monitoring.group(1));
            }
            reply(exchange, 200, true, String.valueOf(isMonitoring));
        } else if (identity.matches() && method.equals("PATCH")) {
            String oldIdentity = query.get("old");
            String newIdentity = query.get("new");
            if (oldIdentity == null || newIdentity == null) {
                reply(exchange, 400, false, "old and new are required");
                return;
            }
            synchronized (this) {
                identityUpdates.add(new IdentityUpdate(identity.group(1), oldIdentity, newIdentity));
            }
            reply(exchange, 200, true, null);
        } else if (monitoring.matches() || identity.matches()) {
            reply(exchange, 405, false, "Method " + method + " not allowed");
        } else {
            reply(exchange, 404, false, "No such resource " + path);
        }
    }

    private void reply(HttpExchange exchange, int status, boolean isSuccess, String payload) throws IOException {
        byte[] body = gson.toJson(new Envelope(isSuccess, payload)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
