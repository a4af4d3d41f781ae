// Stands in for the Meldarex signalling server, a Janus-style gateway that can't be had here. The
// SDK's Session connects to wss://HOST:PORT/<roomId>/janus with the "janus-protocol" subprotocol;
// this stub answers on 127.0.0.1 over TLS with the certificate in stubs/stub-tls.p12 (the same file
// is the JVM's trust store for tests and runs: -Djavax.net.ssl.trustStore=stubs/stub-tls.p12
// -Djavax.net.ssl.trustStorePassword=changeit). It speaks the JSON the SDK sends and parses (create,
// attach, message, keepalive, trickle, detach, hangup, info) and keeps sessions, handles, rooms and
// participants of janus.plugin.audiobridge, janus.plugin.videoroom and janus.plugin.textroom,
// telling the other handles of a room when one joins, publishes or leaves.
// No media server stands behind it: a jsep offer the SDK sends gets no jsep answer, and the offers it
// sends itself (subscriber join, textroom setup) only list the streams; no media ever flows, and a
// real WebRTC stack would refuse them (no ICE credentials or fingerprint).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class SignallingServerStub {

    private static final String KEYSTORE = "stubs/stub-tls.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String AUDIOBRIDGE = "janus.plugin.audiobridge";
    private static final String VIDEOROOM = "janus.plugin.videoroom";
    private static final String TEXTROOM = "janus.plugin.textroom";

    private static class JanusSession {
        final long id = newId();
        final WebSocket socket;
        final Map<Long, Handle> handles = new HashMap<>();

        JanusSession(WebSocket socket) {
            this.socket = socket;
        }
    }

    private static class Handle {
        final long id = newId();
        final JanusSession session;
        final String plugin;
        Room room;
        long participantId;
        String display;
        boolean muted;
        boolean published;
        boolean audio;
        boolean video;
        /** The publisher a videoroom subscriber handle receives; null on publishers. */
        Handle feed;

        Handle(JanusSession session, String plugin) {
            this.session = session;
            this.plugin = plugin;
        }
    }

    private static class Room {
        final String id;
        final String description;
        final long textRoomId = newId();
        final List<Handle> audio = new ArrayList<>();
        /** Videoroom handles joined as publishers, whether or not they have published yet. */
        final List<Handle> video = new ArrayList<>();

        Room(String id) {
            this.id = id;
            this.description = "Room " + id;
        }
    }

    private final Gson gson = new Gson();
    private final Map<Long, JanusSession> sessions = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final WebSocketServer server;

    private SignallingServerStub(int port) {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port),
                List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("janus-protocol"))))) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake request) throws InvalidDataException {
                if (!request.getResourceDescriptor().matches("/[^/]+/janus")) {
                    throw new InvalidDataException(CloseFrame.REFUSE, "No such path " + request.getResourceDescriptor());
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                socketClosed(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                frame(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure = ex;
                    started.countDown();
                } else {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. Returns once it listens. */
    public static SignallingServerStub start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        SignallingServerStub stub = new SignallingServerStub(port);
        // TLS 1.2: under TLS 1.3 the client's first request can arrive in one read with its
        // handshake's end, and the library's SSL channel then sometimes loses it.
        SSLParameters tls12 = ssl.getDefaultSSLParameters();
        tls12.setProtocols(new String[]{"TLSv1.2"});
        stub.server.setWebSocketFactory(new SSLParametersWebSocketServerFactory(ssl, tls12));
        stub.server.setReuseAddr(true);
        stub.server.start();
        stub.started.await();
        if (stub.failure != null) {
            throw stub.failure;
        }
        return stub;
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        SignallingServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8989);
        System.out.println("SignallingServerStub listening on wss://localhost:" + stub.getPort() + "/<roomId>/janus");
    }

    // region Janus requests

    private synchronized void frame(WebSocket socket, String text) {
        JsonObject msg;
        try {
            msg = gson.fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            msg = null;
        }
        if (msg == null) {
            error(socket, null, null, 454, "Invalid JSON");
            return;
        }
        String transaction = null;
        try {
            String janus = string(msg, "janus");
            transaction = string(msg, "transaction");
            if (janus == null || transaction == null) {
                error(socket, null, transaction, 456, "Missing mandatory element (janus, transaction)");
                return;
            }
            request(socket, janus, transaction, msg);
        } catch (RuntimeException e) {
            // A field of the wrong JSON type (an object where a string belongs, say).
            error(socket, number(msg, "session_id"), transaction, 467, "Invalid element type: " + e.getMessage());
        }
    }

    private void request(WebSocket socket, String janus, String transaction, JsonObject msg) {
        if (string(msg, "client_token") == null) {
            error(socket, null, transaction, 403, "Unauthorized request (wrong or missing secret/token)");
            return;
        }
        // Janus also lets a create request choose the session id. This stub ignores that and
        // always takes a random one.
        if (janus.equals("create")) {
            JanusSession session = new JanusSession(socket);
            sessions.put(session.id, session);
            JsonObject data = new JsonObject();
            data.addProperty("id", session.id);
            JsonObject reply = janus("success", null, transaction);
            reply.add("data", data);
            socket.send(reply.toString());
            return;
        }
        // Janus's server_info reply also reports its version, transports and more. This stub sends
        // only a name and the three plugins, each with just its package.
        if (janus.equals("info")) {
            JsonObject plugins = new JsonObject();
            for (String plugin : List.of(AUDIOBRIDGE, VIDEOROOM, TEXTROOM)) {
                JsonObject info = new JsonObject();
                info.addProperty("package", plugin);
                plugins.add(plugin, info);
            }
            JsonObject reply = janus("server_info", null, transaction);
            reply.addProperty("name", "SignallingServerStub");
            reply.add("plugins", plugins);
            socket.send(reply.toString());
            return;
        }
        Long sessionId = number(msg, "session_id");
        JanusSession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            error(socket, sessionId, transaction, 458, "No such session " + sessionId);
            return;
        }
        switch (janus) {
            // Sessions here end only when their socket closes. Janus also ends a session that gets
            // no request within its session timeout, which is what keepalive guards against.
            case "keepalive":
                socket.send(janus("ack", session.id, transaction).toString());
                return;
            case "attach": {
                String plugin = string(msg, "plugin");
                if (!List.of(AUDIOBRIDGE, VIDEOROOM, TEXTROOM).contains(plugin)) {
                    error(socket, session.id, transaction, 460, "No such plugin '" + plugin + "'");
                    return;
                }
                Handle handle = new Handle(session, plugin);
                session.handles.put(handle.id, handle);
                JsonObject data = new JsonObject();
                data.addProperty("id", handle.id);
                JsonObject reply = janus("success", session.id, transaction);
                reply.add("data", data);
                socket.send(reply.toString());
                return;
            }
            case "message":
            case "trickle":
            case "hangup":
            case "detach":
                break;
            default:
                error(socket, session.id, transaction, 453, "Unknown request '" + janus + "'");
                return;
        }
        Long handleId = number(msg, "handle_id");
        Handle handle = handleId == null ? null : session.handles.get(handleId);
        if (handle == null) {
            error(socket, session.id, transaction, 459, "No such handle " + handleId + " in session " + session.id);
            return;
        }
        switch (janus) {
            case "message":
                message(handle, transaction, msg);
                break;
            case "trickle":
                if (!msg.has("candidate") && !msg.has("candidates")) {
                    error(socket, session.id, transaction, 456, "Missing mandatory element (candidate)");
                    return;
                }
                socket.send(janus("ack", session.id, transaction).toString());
                break;
            case "hangup":
                // A hangup here takes the handle out of its room as leave does. In Janus's
                // videoroom a hangup only ends the media, and a publisher stays in the room,
                // unpublished.
                leave(handle);
                socket.send(janus("success", session.id, transaction).toString());
                break;
            default: // detach
                leave(handle);
                session.handles.remove(handle.id);
                socket.send(janus("success", session.id, transaction).toString());
                JsonObject detached = janus("detached", session.id, null);
                detached.addProperty("sender", handle.id);
                socket.send(detached.toString());
        }
    }

    /** A closed socket ends its sessions, and with them their handles' places in rooms. */
    private synchronized void socketClosed(WebSocket socket) {
        sessions.values().removeIf(session -> {
            if (session.socket != socket) {
                return false;
            }
            session.handles.values().forEach(this::leave);
            return true;
        });
    }

    /**
     * Janus first answers an asynchronous plugin message such as join or configure with an ack,
     * then sends the plugin's reply as a later event with the same transaction. This stub skips
     * the ack and sends only the event.
     */
    private void message(Handle handle, String transaction, JsonObject msg) {
        JsonElement body = msg.get("body");
        if (body == null || !body.isJsonObject()) {
            error(handle.session.socket, handle.session.id, transaction, 456, "Missing mandatory element (body)");
            return;
        }
        String request = string(body.getAsJsonObject(), "request");
        switch (handle.plugin) {
            case AUDIOBRIDGE:
                audioBridge(handle, transaction, request, body.getAsJsonObject());
                break;
            case VIDEOROOM:
                videoRoom(handle, transaction, request, body.getAsJsonObject());
                break;
            default:
                textRoom(handle, transaction, request, body.getAsJsonObject());
        }
    }

    // endregion

    // region Plugins

    private void audioBridge(Handle handle, String transaction, String request, JsonObject body) {
        if (request == null) {
            pluginError(handle, transaction, 484, "Missing element (request)");
            return;
        }
        switch (request) {
            case "join": {
                if (handle.room != null) {
                    pluginError(handle, transaction, 492, "Already in a room (" + handle.room.id + ")");
                    return;
                }
                String roomId = string(body, "room");
                if (roomId == null) {
                    pluginError(handle, transaction, 484, "Missing element (room)");
                    return;
                }
                // A join to a room that does not exist creates it here. Janus's audiobridge
                // instead answers a join to an unknown room with a no-such-room error.
                Room room = rooms.computeIfAbsent(roomId, Room::new);
                handle.participantId = newId();
                handle.display = string(body, "display");
                handle.muted = flag(body, "muted", false);
                JsonArray others = new JsonArray();
                room.audio.forEach(other -> others.add(audioParticipant(other)));
                room.audio.add(handle);
                handle.room = room;

                JsonObject joined = audioBridgeData("joined", room);
                joined.addProperty("id", handle.participantId);
                joined.addProperty("description", room.description);
                joined.add("participants", others);
                send(handle, transaction, joined, null);

                JsonArray newcomer = new JsonArray();
                newcomer.add(audioParticipant(handle));
                for (Handle other : room.audio) {
                    if (other != handle) {
                        JsonObject notice = audioBridgeData("joined", room);
                        notice.addProperty("id", handle.participantId);
                        notice.add("participants", newcomer);
                        send(other, null, notice, null);
                    }
                }
                return;
            }
            case "configure": {
                if (handle.room == null) {
                    pluginError(handle, transaction, 491, "Can't configure (not in a room)");
                    return;
                }
                String display = string(body, "display");
                if (display != null) {
                    handle.display = display;
                }
                handle.muted = flag(body, "muted", handle.muted);
                JsonObject configured = audioBridgeData("event", handle.room);
                configured.addProperty("result", "ok");
                send(handle, transaction, configured, null);
                return;
            }
            case "leave": {
                if (handle.room == null) {
                    pluginError(handle, transaction, 491, "Can't leave (not in a room)");
                    return;
                }
                JsonObject left = audioBridgeData("left", handle.room);
                left.addProperty("id", handle.participantId);
                leave(handle);
                send(handle, transaction, left, null);
                return;
            }
            default:
                pluginError(handle, transaction, 483, "Unknown request '" + request + "'");
        }
    }

    private void videoRoom(Handle handle, String transaction, String request, JsonObject body) {
        if (request == null) {
            pluginError(handle, transaction, 429, "Missing element (request)");
            return;
        }
        switch (request) {
            case "join": {
                if (handle.room != null) {
                    pluginError(handle, transaction, 425, "Already in as a publisher or subscriber on this handle");
                    return;
                }
                String roomId = string(body, "room");
                if (roomId == null) {
                    pluginError(handle, transaction, 429, "Missing element (room)");
                    return;
                }
                // A missing room is created on join here. Janus's videoroom instead answers a join
                // to an unknown room with a no-such-room error.
                Room room = rooms.computeIfAbsent(roomId, Room::new);
                String ptype = string(body, "ptype");
                if ("publisher".equals(ptype)) {
                    handle.participantId = newId();
                    handle.display = string(body, "display");
                    JsonArray publishers = new JsonArray();
                    JsonArray attendees = new JsonArray();
                    for (Handle other : room.video) {
                        if (other.published) {
                            publishers.add(publisher(other));
                        } else {
                            JsonObject attendee = new JsonObject();
                            attendee.addProperty("id", other.participantId);
                            attendee.addProperty("display", other.display);
                            attendees.add(attendee);
                        }
                    }
                    room.video.add(handle);
                    handle.room = room;
                    JsonObject joined = videoRoomData("joined", room);
                    joined.addProperty("description", room.description);
                    joined.addProperty("id", handle.participantId);
                    joined.addProperty("private_id", newId());
                    joined.add("publishers", publishers);
                    joined.add("attendees", attendees);
                    send(handle, transaction, joined, null);
                } else if ("subscriber".equals(ptype)) {
                    Long feedId = number(body, "feed");
                    if (feedId == null) {
                        pluginError(handle, transaction, 429, "Missing element (feed)");
                        return;
                    }
                    Handle feed = room.video.stream()
                            .filter(other -> other.published && other.participantId == feedId)
                            .findFirst().orElse(null);
                    if (feed == null) {
                        pluginError(handle, transaction, 428, "No such feed (" + feedId + ")");
                        return;
                    }
                    handle.room = room;
                    handle.feed = feed;
                    JsonObject attached = videoRoomData("attached", room);
                    attached.addProperty("id", feed.participantId);
                    attached.addProperty("display", feed.display);
                    send(handle, transaction, attached, offer(handle.id, feed.audio, feed.video, false));
                } else {
                    pluginError(handle, transaction, 430, "Invalid element (ptype)");
                }
                return;
            }
            case "configure": {
                if (handle.room == null) {
                    pluginError(handle, transaction, 424, "Join the room first");
                    return;
                }
                JsonObject configured = videoRoomData("event", handle.room);
                configured.addProperty("configured", "ok");
                if (handle.feed != null) {
                    send(handle, transaction, configured, null);
                    return;
                }
                boolean firstPublish = !handle.published;
                String display = string(body, "display");
                boolean newDisplay = display != null && !display.equals(handle.display);
                // Any configure on a publisher handle counts as publishing here, with or without a
                // jsep offer. In Janus a participant becomes a publisher only once it negotiates
                // media. Janus also accepts a publish request, which this stub answers as unknown.
                handle.published = true;
                if (display != null) {
                    handle.display = display;
                }
                handle.audio = flag(body, "audio", handle.audio);
                handle.video = flag(body, "video", handle.video);
                JsonObject publisher = publisher(handle);
                configured.add("audio_codec", publisher.get("audio_codec"));
                configured.add("video_codec", publisher.get("video_codec"));
                send(handle, transaction, configured, null);

                for (Handle other : handle.room.video) {
                    if (other == handle) {
                        continue;
                    }
                    if (firstPublish) {
                        JsonArray publishers = new JsonArray();
                        publishers.add(publisher);
                        JsonObject notice = videoRoomData("event", handle.room);
                        notice.add("publishers", publishers);
                        send(other, null, notice, null);
                    } else if (newDisplay) {
                        JsonObject notice = videoRoomData("event", handle.room);
                        notice.addProperty("id", handle.participantId);
                        notice.addProperty("display", handle.display);
                        send(other, null, notice, null);
                    }
                }
                return;
            }
            case "start":
            case "pause": {
                if (handle.feed == null) {
                    pluginError(handle, transaction, 423, "Invalid request '" + request + "' on a handle that subscribes to nothing");
                    return;
                }
                JsonObject result = videoRoomData("event", handle.room);
                result.addProperty(request.equals("start") ? "started" : "paused", "ok");
                send(handle, transaction, result, null);
                return;
            }
            case "leave": {
                if (handle.room == null) {
                    pluginError(handle, transaction, 424, "Join the room first");
                    return;
                }
                JsonObject left = videoRoomData("event", handle.room);
                left.addProperty("left", "ok");
                leave(handle);
                send(handle, transaction, left, null);
                return;
            }
            default:
                pluginError(handle, transaction, 423, "Unknown request '" + request + "'");
        }
    }

    private void textRoom(Handle handle, String transaction, String request, JsonObject body) {
        if (request == null) {
            pluginError(handle, transaction, 413, "Missing element (request)");
            return;
        }
        switch (request) {
            case "setup": {
                if (handle.room != null) {
                    pluginError(handle, transaction, 416, "PeerConnection already setup");
                    return;
                }
                String roomId = string(body, "room");
                if (roomId == null) {
                    pluginError(handle, transaction, 413, "Missing element (room)");
                    return;
                }
                handle.room = rooms.computeIfAbsent(roomId, Room::new);
                JsonObject setup = new JsonObject();
                setup.addProperty("textroom", "event");
                setup.addProperty("result", "ok");
                setup.addProperty("janus_room_id", handle.room.textRoomId);
                send(handle, transaction, setup, offer(handle.id, false, false, true));
                return;
            }
            case "ack": {
                if (handle.room == null) {
                    pluginError(handle, transaction, 415, "Setup the PeerConnection first");
                    return;
                }
                JsonObject ack = new JsonObject();
                ack.addProperty("textroom", "event");
                ack.addProperty("result", "ok");
                send(handle, transaction, ack, null);
                return;
            }
            default:
                pluginError(handle, transaction, 415, "Unknown request '" + request + "'");
        }
    }

    /** Takes the handle out of its room and tells the room's other handles of the same plugin. */
    private void leave(Handle handle) {
        Room room = handle.room;
        if (room == null) {
            return;
        }
        handle.room = null;
        if (handle.plugin.equals(AUDIOBRIDGE)) {
            room.audio.remove(handle);
            for (Handle other : room.audio) {
                JsonObject notice = audioBridgeData("event", room);
                notice.addProperty("leaving", handle.participantId);
                send(other, null, notice, null);
            }
        } else if (handle.plugin.equals(VIDEOROOM) && handle.feed == null) {
            room.video.remove(handle);
            // Others were told of a publisher only once it published, so only then of its leaving.
            if (handle.published) {
                handle.published = false;
                for (Handle other : room.video) {
                    JsonObject notice = videoRoomData("event", room);
                    notice.addProperty("leaving", handle.participantId);
                    send(other, null, notice, null);
                }
            }
        }
        handle.feed = null;
    }

    // endregion

    // region JSON

    private static JsonObject audioBridgeData(String type, Room room) {
        JsonObject data = new JsonObject();
        data.addProperty("audiobridge", type);
        data.addProperty("room", room.id);
        // The SDK parses every audiobridge payload into one class whose participants list is not
        // nullable.
        data.add("participants", new JsonArray());
        return data;
    }

    private static JsonObject audioParticipant(Handle handle) {
        JsonObject participant = new JsonObject();
        participant.addProperty("id", handle.participantId);
        if (handle.display != null) {
            participant.addProperty("display", handle.display);
        }
        participant.addProperty("muted", handle.muted);
        // "setup" tells whether the participant's PeerConnection is up; none is, without media.
        participant.addProperty("setup", false);
        return participant;
    }

    private static JsonObject videoRoomData(String type, Room room) {
        JsonObject data = new JsonObject();
        data.addProperty("videoroom", type);
        data.addProperty("room", room.id);
        return data;
    }

    private static JsonObject publisher(Handle handle) {
        JsonObject publisher = new JsonObject();
        publisher.addProperty("id", handle.participantId);
        publisher.addProperty("display", handle.display);
        publisher.addProperty("audio_codec", handle.audio ? "opus" : null);
        publisher.addProperty("video_codec", handle.video ? "vp8" : null);
        publisher.addProperty("talking", false);
        return publisher;
    }

    /** An SDP offer listing the given streams, sendonly, as a gateway sends to a subscriber. */
    private static JsonObject offer(long handleId, boolean audio, boolean video, boolean data) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + handleId + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        if (audio) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++)
                    .append("\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n");
        }
        if (video) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++)
                    .append("\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n");
        }
        if (data) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid)
                    .append("\r\na=sctp-port:5000\r\n");
        }
        JsonObject jsep = new JsonObject();
        jsep.addProperty("type", "offer");
        jsep.addProperty("sdp", sdp.toString());
        return jsep;
    }

    /** A plugin event from the handle: with the request's transaction, or none for notices. */
    private static void send(Handle handle, String transaction, JsonObject data, JsonObject jsep) {
        JsonObject pluginData = new JsonObject();
        pluginData.addProperty("plugin", handle.plugin);
        pluginData.add("data", data);
        JsonObject event = janus("event", handle.session.id, transaction);
        event.addProperty("sender", handle.id);
        event.add("plugindata", pluginData);
        if (jsep != null) {
            event.add("jsep", jsep);
        }
        if (handle.session.socket.isOpen()) {
            handle.session.socket.send(event.toString());
        }
    }

    private static void pluginError(Handle handle, String transaction, int code, String reason) {
        JsonObject data = new JsonObject();
        data.addProperty(handle.plugin.substring("janus.plugin.".length()), handle.plugin.equals(TEXTROOM) ? "error" : "event");
        data.addProperty("error_code", code);
        data.addProperty("error", reason);
        send(handle, transaction, data, null);
    }

    private static void error(WebSocket socket, Long sessionId, String transaction, int code, String reason) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("reason", reason);
        JsonObject reply = janus("error", sessionId, transaction);
        reply.add("error", error);
        socket.send(reply.toString());
    }

    private static JsonObject janus(String type, Long sessionId, String transaction) {
        JsonObject reply = new JsonObject();
        reply.addProperty("janus", type);
        if (sessionId != null) {
            reply.addProperty("session_id", sessionId);
        }
        if (transaction != null) {
            reply.addProperty("transaction", transaction);
        }
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject object, String key, boolean absent) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? absent : value.getAsBoolean();
    }

    private static Long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        try {
            return value == null || value.isJsonNull() ? null : value.getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ids are random like a gateway's, and kept below 2^53 so JSON readers keep them exact. */
    private static long newId() {
        return ThreadLocalRandom.current().nextLong(1, 1L << 53);
    }

    // endregion
}
