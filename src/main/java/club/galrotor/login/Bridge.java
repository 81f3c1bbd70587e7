package club.galrotor.login;

public final class Bridge {
    private static final java.util.Properties config = new java.util.Properties();
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GalroTor server login");
        // Daemon, so a pending request never keeps the JVM running.
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Object connection;
    private static volatile Object handler;
    private static volatile boolean stopped;
    private static volatile String namespace;
    private static String endpoint;
    private static String token;
    // Arguments of the hooked call, handed over to the no-argument hooks on the same thread.
    private static final ThreadLocal<Object[]> incoming = new ThreadLocal<>();

    public static void capture(Object self, Object packet) {
        if (!stopped) incoming.set(new Object[]{self, packet});
    }

    public static void joined() {
        Object[] arguments = incoming.get();
        // Removed before use so stale arguments are never replayed by a later hook.
        incoming.remove();
        if (arguments != null) joined(arguments[0]);
    }

    public static void message() {
        Object[] arguments = incoming.get();
        incoming.remove();
        if (arguments != null) message(arguments[0], arguments[1]);
    }

    public static boolean init() throws Exception {
        String session = System.getenv("GALROTOR_LOGIN_SESSION");
        if (session == null) return false;
        config.load(new java.io.StringReader(new String(java.util.Base64.getDecoder().decode(session), java.nio.charset.StandardCharsets.UTF_8)));
        String port = config.getProperty("port");
        String credential = config.getProperty("token");
        // Any missing or malformed setting disables the bridge: the port must be 1 to 65535 and
        // the token exactly 64 lowercase hex digits.
        if (port == null || !port.matches("[0-9]{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535 || credential == null || !credential.matches("[a-f0-9]{64}")) return false;
        endpoint = "http://127.0.0.1:" + port + "/event";
        token = credential;
        return true;
    }

    public static String kind(String type) {
        // Official names are checked before intermediary ones, and the role name found is
        // returned.
        for (String provider : new String[]{"official", "intermediary"}) for (String name : new String[]{"handler", "common", "connection"}) if (type.equals(config.getProperty(provider + "." + name))) return name;
        return null;
    }

    public static String hook(String owner, String name, String desc) {
        for (String provider : new String[]{"official", "intermediary"}) {
            if (owner.equals(config.getProperty(provider + ".handler"))) {
                if (matches(provider, "chat", name, desc)) return "message";
                if (matches(provider, "join", name, desc)) return "joined";
            }
            if (owner.equals(config.getProperty(provider + ".common")) && matches(provider, "transfer", name, desc)) return "transfer";
            if (owner.equals(config.getProperty(provider + ".connection")) && matches(provider, "disconnect", name, desc)) return "disconnect";
        }
        return null;
    }

    private static boolean matches(String provider, String event, String name, String desc) {
        return name.equals(config.getProperty(provider + "." + event + ".name")) && desc.equals(config.getProperty(provider + "." + event + ".desc"));
    }

    private static String key(String name) {
        return config.getProperty(namespace + "." + name);
    }

    private static Object invoke(Object target, String method, Class<?>[] types, Object... values) throws Exception {
        return target.getClass().getMethod(method, types).invoke(target, values);
    }

    private static Object invoke(Object target, String method) throws Exception {
        return invoke(target, method, new Class<?>[0]);
    }

    private static Object client(Object handler) throws Exception {
        // The class is looked up through the handler's loader without running its static
        // initializer.
        return Class.forName(key("client").replace('/', '.'), false, handler.getClass().getClassLoader()).getMethod(key("instance.name")).invoke(null);
    }

    private static String server(Object client) throws Exception {
        Object data = invoke(client, key("server.name"));
        if (data == null) return "";
        // With no server data the result is "", which never equals a configured server. Otherwise
        // it is lowercased with the root locale and trimmed before comparison.
        return String.valueOf(data.getClass().getField(key("serverIp")).get(data)).toLowerCase(java.util.Locale.ROOT).trim();
    }

    private static java.net.InetSocketAddress peer(Object target) throws Exception {
        return (java.net.InetSocketAddress) invoke(target, key("remote.name"));
    }

    // True while the handler is still the bound one on the expected server.
    private static boolean current(Object target) throws Exception {
        // Identity checks, not equals: the same handler object, still the client's active one, on
        // the bound connection and the configured server.
        if (stopped || target != handler || connection == null) return false;
        Object client = client(target);
        return invoke(client, key("clientConnection.name")) == target && invoke(target, key("getConnection.name")) == connection && server(client).equals(config.getProperty("server"));
    }

    public static synchronized void joined(Object target) {
        try {
            if (stopped) return;
            namespace = target.getClass().getName().replace('.', '/').equals(config.getProperty("official.handler")) ? "official" : "intermediary";
            Object value = invoke(target, key("getConnection.name"));
            // Only one connection is ever bound. A join on a different connection ends the bridge
            // instead of rebinding.
            if (connection != null && connection != value) { stop("connection-changed"); return; }
            if (!server(client(target)).equals(config.getProperty("server"))) { stop("server-changed"); return; }
            connection = value;
            handler = target;
            java.net.InetSocketAddress address = peer(value);
            if (address.isUnresolved()) { stop("unresolved-peer"); return; }
            String ip = address.getAddress().getHostAddress();
            int port = address.getPort();
            // HTTP runs on the single worker thread, so requests leave in submission order and a
            // bind always precedes later messages.
            worker.execute(() -> {
                try {
                    if (!"ok".equals(request("bind", "", ip, port))) stop("peer-rejected");
                } catch (Exception ignored) {
                    stop("bridge-unavailable");
                }
            });
        } catch (Throwable ignored) {
            stop("component-error");
        }
    }

    public static void message(Object target, Object packet) {
        try {
            // Overlay messages are ignored, and over-long text is dropped without stopping.
            if (!current(target) || Boolean.TRUE.equals(invoke(packet, key("overlay.name")))) return;
            String text = String.valueOf(invoke(invoke(packet, key("content.name")), key("text.name")));
            if (text.length() > 2048) return;
            worker.execute(() -> {
                try {
                    // Checked again because the bridge may have stopped or the connection changed
                    // while this task was queued.
                    if (!current(target)) return;
                    java.net.InetSocketAddress address = peer(connection);
                    String reply = request("message", text, address.getAddress().getHostAddress(), address.getPort());
                    // Only a short login command is accepted. The reply is already capped at 256
                    // bytes when read.
                    if (!reply.startsWith("/login ") || reply.length() > 64) return;
                    // The command is sent on the client thread.
                    ((java.util.concurrent.Executor) client(target)).execute(() -> {
                        try {
                            // Checked a third time because the client thread runs this later.
                            if (!current(target)) return;
                            // substring(1) drops the slash, so "/login abc" is sent as "login
                            // abc".
                            invoke(target, key("send.name"), new Class<?>[]{String.class}, reply.substring(1));
                            worker.execute(() -> {
                                // Failure to report the send is ignored and does not stop the
                                // bridge.
                                try { request("sent", "", "", 0); } catch (Exception ignored) {}
                            });
                        } catch (Throwable ignored) {
                            stop("send-failed");
                        }
                    });
                } catch (Throwable ignored) {
                    stop("bridge-unavailable");
                }
            });
        } catch (Throwable ignored) {
            stop("component-error");
        }
    }

    public static void disconnect(Object value) {
        // Only the bound connection stops the bridge. Other connections closing are ignored.
        if (connection == value) stop("disconnected");
    }

    public static void transfer(Object target) {
        stop("transferred");
    }

    /**
     * Stopping is one-way. Later calls do nothing, capture stores nothing and current() is always
     * false.
     */
    public static synchronized void stop(String reason) {
        if (stopped) return;
        stopped = true;
        worker.execute(() -> {
            try { request("stop", reason, "", 0); } catch (Exception ignored) {}
        });
    }

    private static String request(String event, String text, String ip, int port) throws Exception {
        // NO_PROXY keeps the loopback request from going through a configured proxy.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(endpoint).openConnection(java.net.Proxy.NO_PROXY);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        byte[] body = ("event=" + encode(event) + "&message=" + encode(text) + "&peer=" + encode(ip) + "&port=" + port + "&server=" + encode(config.getProperty("server")) + "&nickname=" + encode(config.getProperty("nickname"))).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (java.io.OutputStream output = connection.getOutputStream()) { output.write(body); }
        try {
            // A non-200 status, redirects included since they are not followed, yields "", which a
            // bind treats as a rejection.
            if (connection.getResponseCode() != 200) return "";
            try (java.io.InputStream input = connection.getInputStream()) { return new String(input.readNBytes(256), java.nio.charset.StandardCharsets.UTF_8); }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
