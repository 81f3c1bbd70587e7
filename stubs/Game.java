// Stand-in for the game client, which can't be had here: only the members that Bridge calls,
// under the names in stubs/session.properties. Run as java -javaagent:target/login-bridge.jar stubs/Game.java
public class Game {
    public static class Client implements java.util.concurrent.Executor {
        private static final Client instance = new Client();
        // The single client thread.
        private final java.util.concurrent.ExecutorService thread = java.util.concurrent.Executors.newSingleThreadExecutor();
        private volatile Handler handler;
        private volatile Server server;

        public static Client get() { return instance; }
        public void execute(Runnable task) { thread.execute(task); }
        public Handler handler() { return handler; }
        public Server server() { return server; }
    }

    public static class Server {
        public final String address;
        Server(String address) { this.address = address; }
    }

    public record Connection(java.net.InetSocketAddress remote) {
        public void disconnect() {}
    }

    public record Packet() {}
    public record Content(String text) {}
    public record Chat(Content content, boolean overlay) {}

    public static class Common {
        public void transfer(Packet packet) {}
    }

    public static class Handler extends Common {
        private final Connection connection;
        Handler(Connection connection) { this.connection = connection; }
        public Connection connection() { return connection; }
        public void join(Packet packet) {}
        public void chat(Chat packet) {}
        public void command(String text) { System.out.println("command: " + text); }
    }

    static void handle(String line) {
        Client client = Client.get();
        if (line.startsWith("join ")) {
            String address = line.substring(5).trim();
            int colon = address.lastIndexOf(':');
            client.server = new Server(address);
            client.handler = new Handler(new Connection(new java.net.InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))));
            client.handler.join(new Packet());
        } else if (line.equals("transfer")) client.handler.transfer(new Packet());
        else if (line.equals("disconnect")) client.handler.connection().disconnect();
        else if (line.startsWith("overlay ")) client.handler.chat(new Chat(new Content(line.substring(8)), true));
        else client.handler.chat(new Chat(new Content(line), false));
    }

    public static void main(String[] args) throws Exception {
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) { String value = line; Client.get().execute(() -> handle(value)); }
        Client.get().thread.shutdown();
        Client.get().thread.awaitTermination(1, java.util.concurrent.TimeUnit.MINUTES);
    }
}
