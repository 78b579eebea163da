/*
 * Stand-in for the app's own HTTP backend, which can't be had: a small working server on this
 * machine (stubs/hosts points every backend host name here). It listens on the app's ports
 * 30151-30154 and on 80, keeps all state in memory (Store and each area's module) and reads the
 * data that only an operator makes from stubs/backend/data.json. Every reply is worked out from
 * that state; there are no canned answers.
 *
 * Tests and the start run it in their own JVM: Backend.get() starts it once, reset() gives a
 * fresh state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    public static final int[] PORTS = {30151, 30152, 30153, 30154, 80};
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static Backend instance;
    private static FileLock portsLock;
    private static final String SERVERS = "quavitia.backend.servers";

    /** One route: answers a request with a reply object (serialized as JSON), a String or a Raw. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** Bytes served as they are (uploaded files, pages). */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private Map<String, Route> routes;
    public final JsonObject data;
    public Store store;
    private long clockOffset;

    private Backend() throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8), JsonObject.class);
        reset();
        holdPorts(InetAddress.getByName("www.app-backend.example"));
    }

    /**
     * Binds the ports unless this stand-in serves them already. A test in another Robolectric
     * sandbox (another graphics mode) has a stand-in of its own: the one asked last takes the
     * ports over from the other, whose servers are kept JVM-wide under SERVERS.
     */
    @SuppressWarnings("unchecked")
    private void listen() throws IOException {
        Object serving = System.getProperties().get(SERVERS);
        if (serving == servers) {
            return;
        }
        if (serving != null) {
            for (HttpServer other : (List<HttpServer>) serving) {
                other.stop(0);
            }
        }
        servers.clear();
        InetAddress address = InetAddress.getByName("www.app-backend.example");
        for (int port : PORTS) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
                server.createContext("/", this::serve);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                servers.add(server);
            } catch (IOException e) {
                System.out.println("[backend] port " + port + " not served: " + e.getMessage());
            }
        }
        System.getProperties().put(SERVERS, servers);
    }

    /**
     * The host names point at the loopback address the build gives this checkout (target/hosts,
     * made from stubs/hosts), so checkouts side by side don't share ports. Two runs of one
     * checkout at once would: a run waits until the one holding the ports ends. A second stand-in
     * in the same JVM (in another Robolectric sandbox) finds the lock taken by this JVM and goes on.
     */
    private static void holdPorts(InetAddress address) {
        try {
            FileChannel channel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
                    "quavitia-backend-" + address.getHostAddress() + ".lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            portsLock = channel.tryLock();
            if (portsLock == null) {
                System.out.println("[backend] waiting for another run to free the ports");
                portsLock = channel.lock();
            }
        } catch (OverlappingFileLockException | IOException e) {
            // held by this JVM already, or no lock to be had: go on
        }
    }

    /** The running stand-in, started on first use, serving the ports. */
    public static synchronized Backend get() {
        try {
            if (instance == null) {
                instance = new Backend();
            }
            instance.listen();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    /** Forgets all state made since the start; the operator's data stays. */
    public synchronized void reset() {
        store = new Store();
        clockOffset = 0;
        routes = new LinkedHashMap<>();
        new AccountApi(this);
        new UploadApi(this);
        new VersionApi(this);
        new MallApi(this);
        new UserApi(this);
        new PetApi(this);
        new PostApi(this);
        new MarketApi(this);
        new WalletApi(this);
        new GiftApi(this);
        new ShopApi(this);
        new OldApi(this);
        new TransportApi(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The stand-in's clock; a test may move it on. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void advanceClock(long millis) {
        clockOffset += millis;
    }

    private static File dataFile() {
        File f = new File("stubs/backend/data.json");
        return f.exists() ? f : new File(System.getProperty("backend.data", "stubs/backend/data.json"));
    }

    // ---- replies -------------------------------------------------------------------------------

    /** {success:true, code:200, msg, data} plus any extra top-level fields given as name, value pairs. */
    public static Map<String, Object> ok(String msg, Object data, Object... extra) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("code", 200);
        reply.put("msg", msg);
        reply.put("errorCode", null);
        reply.put("errorMsg", null);
        reply.put("data", data);
        for (int i = 0; i + 1 < extra.length; i += 2) {
            reply.put((String) extra[i], extra[i + 1]);
        }
        return reply;
    }

    public static Map<String, Object> ok(Object data) {
        return ok("操作成功", data);
    }

    /** {success:false, code:400, msg, errorMsg}. */
    public static Map<String, Object> fail(String msg) {
        Map<String, Object> reply = ok(msg, null);
        reply.put("success", false);
        reply.put("code", 400);
        reply.put("errorCode", "400");
        reply.put("errorMsg", msg);
        return reply;
    }

    // ---- serving -------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Object reply;
            synchronized (this) {
                Route route = null;
                String matched = "";
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    String p = e.getKey();
                    if ((request.path.equals(p) || request.path.startsWith(p + "/")) && p.length() > matched.length()) {
                        route = e.getValue();
                        matched = p;
                    }
                }
                if (route == null) {
                    send(exchange, 404, "application/json", GSON.toJson(fail("no such endpoint: " + request.path)).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                request.tail = request.path.substring(Math.min(matched.length() + 1, request.path.length()));
                reply = route.handle(request);
            }
            if (reply instanceof Raw) {
                send(exchange, 200, ((Raw) reply).contentType, ((Raw) reply).bytes);
            } else if (reply instanceof String) {
                send(exchange, 200, "text/html;charset=UTF-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", GSON.toJson(fail("服务器错误")).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
