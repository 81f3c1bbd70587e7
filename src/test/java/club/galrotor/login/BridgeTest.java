/*
 * These tests check the agent end to end. Each test records every form-encoded POST to /event as a
 * map in a queue, starts stubs/Game.java in a child JVM with the agent and a base64 session, and
 * drives the game by writing lines to its stdin. next takes events in the order the bridge sent
 * them. The endpoint answers bind with bindAnswer and message with "/login secret", so the
 * bridge's reply shows up on the game's stdout. startEndpoint must run before start, because start
 * reads the endpoint's port.
 */
package club.galrotor.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test starts the stand-in game with the agent jar, as the launcher does, against an endpoint of its own.
class BridgeTest {
    /**
     * 16 characters repeated four times gives 64 hex digits, the length Launcher gets from 32
     * random bytes.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);
    /**
     * Events are added on the server's threads and taken on the test thread, and poll gives the
     * timeouts used by next and finish.
     */
    private final java.util.concurrent.BlockingQueue<java.util.Map<String, String>> events = new java.util.concurrent.LinkedBlockingQueue<>();
    /**
     * The field is read on the server thread. A test sets it before start so the bind answer is
     * already fixed.
     */
    private volatile String bindAnswer = "ok";
    private com.sun.net.httpserver.HttpServer endpoint;
    private Process game;
    private java.io.PrintWriter input;
    private java.io.BufferedReader output;

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 lets the system choose a free loopback port, which start passes on in the
        // session.
        endpoint = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/event", exchange -> {
            java.util.Map<String, String> event = new java.util.HashMap<>();
            // Each pair is split at its first '=' and only the value is URL-decoded. For example
            // "event=bind&message=" gives event=bind and message as the empty string.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("&")) event.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), java.nio.charset.StandardCharsets.UTF_8));
            // The header goes into the same map so tests can check the bearer token next to the
            // form fields.
            event.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            events.add(event);
            byte[] answer = (event.get("event").equals("bind") ? bindAnswer : event.get("event").equals("message") ? "/login secret" : "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no body, which is the case for every
            // event other than bind and message.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        endpoint.start();
    }

    @AfterEach
    void stop() {
        // This runs even when an assertion failed before finish, so no game process is left
        // running.
        if (game != null) game.destroyForcibly();
        endpoint.stop(0);
    }

    // The session is stubs/session.properties with its official names put under the given prefix.
    private void start(String token, String prefix) throws Exception {
        java.util.Properties names = new java.util.Properties(), session = new java.util.Properties();
        try (java.io.Reader reader = new java.io.FileReader("stubs/session.properties")) { names.load(reader); }
        // String.replace swaps every occurrence. For example "official.x" becomes
        // "intermediary.x", and keys without "official." are kept as they are.
        for (String name : names.stringPropertyNames()) session.setProperty(name.replace("official.", prefix), names.getProperty(name));
        session.setProperty("port", String.valueOf(endpoint.getAddress().getPort()));
        session.setProperty("token", token);
        session.setProperty("server", "localhost:25565");
        session.setProperty("nickname", "steve");
        java.io.StringWriter text = new java.io.StringWriter();
        session.store(text, null);
        // The child uses this JVM's java binary. Its stderr goes to the test output, while stdout
        // stays piped so that printed commands can be read.
        ProcessBuilder builder = new ProcessBuilder(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-javaagent:target/login-bridge.jar", "stubs/Game.java").redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("GALROTOR_LOGIN_SESSION", java.util.Base64.getEncoder().encodeToString(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        game = builder.start();
        // Autoflush sends each println to the game at once, which the event timeouts rely on.
        input = new java.io.PrintWriter(game.getOutputStream(), true);
        output = new java.io.BufferedReader(new java.io.InputStreamReader(game.getInputStream()));
    }

    private java.util.Map<String, String> next(String event, String message) throws Exception {
        // Twenty seconds leaves room for the child JVM to start and compile Game.java from source.
        java.util.Map<String, String> value = events.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(value, "no " + event + " event");
        assertEquals(event, value.get("event"));
        // An expected "" means the event must carry an empty message field, because a missing
        // field gives null and fails.
        assertEquals(message, value.get("message"));
        return value;
    }

    // Checks that nothing more is reported while the game runs, then that it exits at the end of its input.
    private void finish() throws Exception {
        // One quiet second is the check that no further event was sent.
        assertNull(events.poll(1, java.util.concurrent.TimeUnit.SECONDS));
        // Closing stdin ends Game's read loop, so it shuts down its executor and exits with 0.
        input.close();
        assertTrue(game.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
    }

    @Test
    void malformedTokenLeavesTheBridgeOff() throws Exception {
        // The assertion here lies in finish: neither the join nor the prompt may produce any
        // event.
        start("not-a-token", "official.");
        input.println("join localhost:25565");
        input.println("Please log in with /login <password>");
        finish();
    }

    @Test
    void joinsAndLogsInWithOfficialNames() throws Exception {
        start(TOKEN, "official.");
        input.println("join localhost:25565");
        java.util.Map<String, String> bind = next("bind", "");
        // Peer and port come from the connection's resolved address, while server and nickname are
        // echoed from the session.
        assertEquals(java.util.List.of("127.0.0.1", "25565", "localhost:25565", "steve", "Bearer " + TOKEN), java.util.List.of(bind.get("peer"), bind.get("port"), bind.get("server"), bind.get("nickname"), bind.get("authorization")));
        // No event is expected for this overlay line, so only the non-overlay prompt counts as a
        // message.
        input.println("overlay /login hint");
        input.println("Please log in with /login <password>");
        next("message", "Please log in with /login <password>");
        next("sent", "");
        // The endpoint's "/login secret" reaches the handler's command without its slash.
        assertEquals("command: login secret", output.readLine());
        input.println("disconnect");
        next("stop", "disconnected");
        finish();
    }

    @Test
    void bindsWithIntermediaryNames() throws Exception {
        // Every session key now starts with "intermediary.", so the bind shows that the bridge
        // finds its names under that prefix too.
        start(TOKEN, "intermediary.");
        input.println("join localhost:25565");
        next("bind", "");
        input.println("transfer");
        next("stop", "transferred");
        finish();
    }

    @Test
    void rejectedBindOrOtherServerStopsTheBridge() throws Exception {
        bindAnswer = "rejected";
        start(TOKEN, "official.");
        input.println("join localhost:25565");
        next("bind", "");
        // After a rejected bind the bridge stops, so the later prompt must yield no message event.
        next("stop", "peer-rejected");
        input.println("Please log in with /login <password>");
        finish();
        // The first game has already exited in finish, so reusing the fields leaves no process
        // running.
        start(TOKEN, "official.");
        input.println("join localhost:25566");
        // A port other than the session's server gives a stop straight away, with no bind event.
        next("stop", "server-changed");
        finish();
    }
}
