// Stand-in for the launcher, which can't be had here: it serves the bridge's event endpoint on
// loopback and starts the stand-in game with the agent. Run as java stubs/Launcher.java SERVER NICKNAME PASSWORD
public class Launcher {
    static volatile String bound;

    public static void main(String[] args) throws Exception {
        String server = args[0], password = args[2];
        byte[] random = new byte[32];
        new java.security.SecureRandom().nextBytes(random);
        String token = java.util.HexFormat.of().formatHex(random);
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/event", exchange -> {
            String answer = "";
            int status = 401;
            if (exchange.getRequestMethod().equals("POST") && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                java.util.Map<String, String> form = new java.util.HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("&")) form.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), java.nio.charset.StandardCharsets.UTF_8));
                System.out.println("event: " + form.get("event") + " message: " + form.get("message") + " peer: " + form.get("peer") + " port: " + form.get("port"));
                String peer = form.get("peer") + ":" + form.get("port");
                status = 200;
                if (form.get("event").equals("bind")) {
                    answer = "rejected";
                    int colon = server.lastIndexOf(':');
                    // ok only for an address that the configured server resolves to.
                    for (java.net.InetAddress address : java.net.InetAddress.getAllByName(server.substring(0, colon))) if (peer.equals(address.getHostAddress() + ":" + server.substring(colon + 1))) { answer = "ok"; bound = peer; }
                } else if (form.get("event").equals("message") && peer.equals(bound) && form.get("message").contains("/login")) answer = "/login " + password;
            }
            byte[] body = answer.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        java.util.Properties session = new java.util.Properties();
        try (java.io.Reader reader = new java.io.FileReader("stubs/session.properties")) { session.load(reader); }
        session.setProperty("port", String.valueOf(http.getAddress().getPort()));
        session.setProperty("token", token);
        session.setProperty("server", server);
        session.setProperty("nickname", args[1]);
        java.io.StringWriter text = new java.io.StringWriter();
        session.store(text, null);
        ProcessBuilder game = new ProcessBuilder(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-javaagent:target/login-bridge.jar", "stubs/Game.java").inheritIO();
        game.environment().put("GALROTOR_LOGIN_SESSION", java.util.Base64.getEncoder().encodeToString(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        int code = game.start().waitFor();
        http.stop(0);
        System.exit(code);
    }
}
