// Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that serves
// every endpoint of api/VeltelorApi.java from in-memory state seeded from stubs/backend/seed.json.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}, point the app's region (SharedPreferences "VeltelorKeyValStore",
 * SELECTED_REGION) at {@link #baseUrl()}, and {@link #stop()} when done. Answers follow the app's
 * ServerResponse shape {"success", "message", "data"}; a missing or unknown bearer token gets 401.
 */
public final class BackendServer {
    /** Items per page wherever an endpoint takes an offset. */
    static final int PAGE = 10;
    /** How long a mailed login code stays valid. */
    static final long OTP_TTL = 10 * 60_000L;

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                // Ids ("id", "brandId", ...) match digits only, so "/api/reward/public" is not a reward id.
                boolean id = m.group(1).toLowerCase(java.util.Locale.ROOT).endsWith("id");
                regex.append(Pattern.quote(template.substring(last, m.start()))).append(id ? "(\\d+)" : "([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    final State state;
    final Views views;
    private final byte[] secret = new byte[32];
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;

    private BackendServer(State state) throws IOException {
        this.state = state;
        Util.RANDOM.nextBytes(secret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        views = new Views(state, baseUrl);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        new UserApi(this);
        new BrandApi(this);
        new RewardApi(this);
        new ImageApi(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Loads the seed (system property backend.seed, else stubs/backend/seed.json under the working dir) and binds a free port. */
    public static BackendServer start() {
        return start(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    public static BackendServer start(Path seed) {
        try {
            return new BackendServer(State.load(seed.toAbsolutePath()));
        } catch (IOException e) {
            throw new UncheckedIOException("Backend stand-in could not start from " + seed.toAbsolutePath(), e);
        }
    }

    /** "http://127.0.0.1:PORT/", the value for SELECTED_REGION. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The mail stand-in: the last login code "sent" to this address, or null. */
    public String lastOtp(String email) {
        synchronized (state) {
            for (int i = state.mail.size() - 1; i >= 0; i--)
                if (state.mail.get(i).email.equalsIgnoreCase(email.trim())) return state.mail.get(i).code;
            return null;
        }
    }

    /** A valid login token for an existing user, so a test can start logged in. */
    public String tokenFor(long userId) {
        synchronized (state) {
            State.User u = state.user(userId);
            if (u == null) throw new IllegalArgumentException("No user " + userId);
            return issueToken(u);
        }
    }

    /** The live state. Synchronize on it while reading, since requests change it. */
    public State state() {
        return state;
    }

    /** Id of the user with this e-mail, or -1. */
    public long userIdForEmail(String email) {
        synchronized (state) {
            State.User u = state.userByEmail(email);
            return u == null ? -1 : u.id;
        }
    }

    /** The user as GET /api/user shows it to that user. */
    public JsonObject userJson(long userId) {
        synchronized (state) {
            State.User u = state.user(userId);
            return u == null ? null : views.user(u, u);
        }
    }

    /** The brand as GET /api/brand/{id} shows it to the given user. */
    public JsonObject brandJson(long brandId, long viewerId) {
        synchronized (state) {
            State.Brand b = state.brand(brandId);
            return b == null ? null : views.brand(b, state.user(viewerId));
        }
    }

    /** The reward as GET /api/reward/{id} shows it to the given user. */
    public JsonObject rewardJson(long rewardId, long viewerId) {
        synchronized (state) {
            State.Reward r = state.reward(rewardId);
            return r == null ? null : views.reward(r, state.user(viewerId));
        }
    }

    /** Everything stored about an image (also deleted ones): the app's fields plus stickers, networks, geolocation, reports, scores. */
    public JsonObject imageJson(long imageId) {
        synchronized (state) {
            State.Image i = state.images.stream().filter(x -> x.id == imageId).findFirst().orElse(null);
            if (i == null) return null;
            JsonObject o = views.image(i);
            JsonObject raw = GSON.toJsonTree(i).getAsJsonObject();
            for (String k : raw.keySet()) if (!o.has(k)) o.add(k, raw.get(k));
            o.add("sharedNetworks", Views.strings(ImageApi.networks(i.sharedTo)));
            o.addProperty("bytes", i.bytes == null ? 0 : i.bytes.length);
            return o;
        }
    }

    /** The uploaded file of an image, or null for seeded images. */
    public byte[] imageBytes(long imageId) {
        synchronized (state) {
            return state.images.stream().filter(x -> x.id == imageId).findFirst().map(i -> i.bytes).orElse(null);
        }
    }

    /** The receipt of an order, as GET /api/brand/order/{id}/receipt returns it. */
    public JsonObject orderJson(long orderId) {
        synchronized (state) {
            State.Order o = state.order(orderId);
            return o == null ? null : views.receipt(o);
        }
    }

    /** All claimed items of a user, newest first, as GET /api/user/claimedItems pages them. */
    public JsonArray claimedItems(long userId) {
        synchronized (state) {
            State.User u = state.user(userId);
            return u == null ? new JsonArray() : Views.array(views.claimedItems(u));
        }
    }

    /** A counter such as "rewardView:104", "productView:501", "productClick:501", "brandOpened:1"; 0 if never counted. */
    public int counter(String key) {
        synchronized (state) {
            return state.counters.getOrDefault(key, 0);
        }
    }

    public int unreadNotifications(long userId) {
        synchronized (state) {
            return (int) state.notifications.stream().filter(n -> n.userId == userId && !n.read).count();
        }
    }

    /** "METHOD /path" of every request served so far. */
    public List<String> requestLog() {
        synchronized (state) {
            return new ArrayList<>(state.requestLog);
        }
    }

    /** The whole state as JSON (uploaded bytes left out). */
    public String dump() {
        synchronized (state) {
            return GSON.toJson(state);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    // ---------------------------------------------------------------- wiring for the API classes

    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    String issueToken(State.User u) {
        JsonObject payload = new JsonObject();
        payload.addProperty("id", u.id);
        payload.addProperty("email", u.email);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        return Util.jwt(secret, payload);
    }

    State.User userForAuthorization(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        JsonObject payload = Util.verifyJwt(secret, header.substring(7).trim());
        if (payload == null || !payload.has("id")) return null;
        try {
            return state.user(payload.get("id").getAsLong());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase();
            Req req = new Req(this, method, path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Authorization"), body);
            reply = dispatch(req);
        } catch (ApiError e) {
            reply = Reply.json(e.status, false, e.getMessage(), e.data);
        } catch (Exception e) {
            reply = Reply.json(500, false, "Server error: " + e, null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(req.method)) continue;
            for (int i = 0; i < route.names.size(); i++) req.vars.put(route.names.get(i), m.group(i + 1));
            synchronized (state) {
                state.requestLog.add(req.method + " " + req.path);
                try {
                    return route.handler.handle(req);
                } catch (ApiError e) {
                    return Reply.json(e.status, false, e.getMessage(), e.data);
                }
            }
        }
        throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "No such endpoint: " + req.path);
    }

    /** Runs the stand-in on its own: prints the base URL and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println("Backend stand-in serving at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
