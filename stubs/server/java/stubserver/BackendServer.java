// Stand-in for the app's backend and image host: the HTTP server and its routes.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the calls the app's clients and screens make, on 127.0.0.1, from the state in
 * {@link Store} and the images in {@link ImageHost}. Settings: stubserver.cloudinary.secret,
 * stubserver.clear.password.
 */
public class BackendServer {

    /** An error answer: {"message": ...}, or {"error": {"message": ...}} from the image host. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern UPLOAD = Pattern.compile("/v1_1/([^/]+)/image/upload");
    private static final Pattern DELIVERY = Pattern.compile("/([^/]+)/image/upload/(.+)");
    private static final Pattern USER_ACTION = Pattern.compile("/users/([^/]+)/(like|dislike|report)");
    private static final Pattern MATCH = Pattern.compile("/matches/([^/]+)(/info)?");
    private static final Pattern VENUES = Pattern.compile("/venues/([^/]+)");

    private final HttpServer server;
    private final ExecutorService pool;
    private final ImageHost images;
    private final Store store;
    private final String clearPassword = System.getProperty("stubserver.clear.password", "YOUR_PASSWORD");

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in running at " + server.getUrl());
        new CountDownLatch(1).await(); // until killed
    }

    /** Starts the server on 127.0.0.1 at the port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        images = new ImageHost(getUrl(), System.getProperty("stubserver.cloudinary.secret", "YOUR_API_SECRET"));
        store = new Store(images);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                BackendServer.this.handle(exchange);
            }
        });
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The backend state, for tests to check and arrange. */
    public Store getStore() {
        return store;
    }

    /** The stored images, for tests to check. */
    public ImageHost getImageHost() {
        return images;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            answer = route(exchange, exchange.getRequestMethod(), path, params(exchange.getRequestURI().getRawQuery()));
        } catch (ApiError e) {
            status = e.status;
            JsonNode message = MAPPER.createObjectNode().put("message", e.getMessage());
            answer = path.startsWith("/v1_1/") ? MAPPER.createObjectNode().set("error", message) : message;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = MAPPER.createObjectNode().put("message", e.toString());
        }
        System.out.println("[stubserver] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);

        byte[] bytes;
        String type;
        if (answer instanceof ImageHost.Image) {
            bytes = ((ImageHost.Image) answer).bytes;
            type = ((ImageHost.Image) answer).contentType();
        } else if (answer instanceof String) {
            bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            bytes = MAPPER.writeValueAsBytes(answer);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers a JsonNode (sent as JSON), a String (HTML) or an ImageHost.Image. */
    private Object route(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m;

        // unsigned: sign-in, pages, image host
        if (post && (path.equals("/auth/") || path.equals("/auth"))) {
            JsonNode body = jsonBody(exchange);
            if (body.hasNonNull("fbtoken") || body.hasNonNull("vktoken")) {
                String kind = body.hasNonNull("fbtoken") ? "fbtoken" : "vktoken";
                return store.signInWithToken(kind, body.get(kind).asText(), body.path("version").textValue());
            }
            if (body.hasNonNull("mobile_number")) {
                return store.signInWithSmsCode(body.path("mobile_number").textValue(),
                        body.path("auth_code").textValue(), body.path("device_id").textValue());
            }
            throw new ApiError(400, "fbtoken, vktoken or mobile_number is required");
        }
        if (get && path.equals("/auth/new")) {
            store.issueSmsCode(required(query, "mobile_number"));
            return MAPPER.createObjectNode();
        }
        if (get && path.equals("/info")) {
            return found(store.venuePage(query.get("venueId")), "No such venue");
        }
        if (get && path.startsWith("/static/")) {
            return found(store.page(path.substring("/static/".length())), "No such page");
        }
        if (post && (m = UPLOAD.matcher(path)).matches()) {
            return images.upload(m.group(1), exchange.getRequestHeaders().getFirst("Content-Type"),
                    ImageHost.readAll(exchange.getRequestBody()));
        }
        // The whole path after /image/upload/ is taken as the public id, so a delivery URL with a
        // version segment, transformations or a file extension finds no image and answers 404
        // here, unlike Cloudinary, which serves those forms of the URL.
        if (get && (m = DELIVERY.matcher(path)).matches()) {
            return found(images.get(m.group(2)), "No such image");
        }

        // signed
        if (!path.matches("/(me|users|matches|venues)/.*")) {
            throw new ApiError(404, "Not found");
        }
        String caller = store.authenticate(exchange.getRequestHeaders().getFirst("x-auth-token"));
        if (post && path.equals("/me/profile")) {
            return store.updateProfile(caller, jsonBody(exchange));
        }
        if (get && path.equals("/me/nearby")) {
            String[] age = (query.containsKey("age") ? query.get("age") : "0,55").split(",");
            JsonNode me = store.getUser(caller);
            return store.nearby(caller,
                    number(query, "lat", me.path("latitude").asDouble()),
                    number(query, "lng", me.path("longitude").asDouble()),
                    number(query, "dist", Double.MAX_VALUE),
                    Integer.parseInt(age[0].trim()), Integer.parseInt(age[age.length - 1].trim()),
                    query.containsKey("pref") ? query.get("pref") : "both");
        }
        if (get && path.equals("/me/updates")) {
            return store.updates(caller, (long) number(query, "lastMatchTs", 0), (long) number(query, "lastMsgTs", 0));
        }
        if (post && path.equals("/me/invite")) {
            store.invite(caller, required(formBody(exchange), "phone"));
            return MAPPER.createObjectNode();
        }
        if (post && path.equals("/me/delete")) {
            store.delete(caller);
            return MAPPER.createObjectNode();
        }
        if (get && path.equals("/me/clearallchats")) {
            if (!clearPassword.equals(query.get("pass"))) {
                throw new ApiError(401, "Wrong password");
            }
            store.clearChats(caller);
            return MAPPER.createObjectNode();
        }
        if (post && (m = USER_ACTION.matcher(path)).matches()) {
            if (m.group(2).equals("like")) {
                return MAPPER.createObjectNode().put("match", store.like(caller, m.group(1)));
            }
            if (m.group(2).equals("dislike")) {
                store.dislike(caller, m.group(1));
            } else {
                store.report(caller, m.group(1), formBody(exchange).get("reason"));
            }
            return MAPPER.createObjectNode();
        }
        if ((m = MATCH.matcher(path)).matches() && (post && m.group(2) == null || get && m.group(2) != null)) {
            return m.group(2) == null ? store.sendMessage(caller, m.group(1), jsonBody(exchange)) : store.lastActive(m.group(1));
        }
        if (get && (m = VENUES.matcher(path)).matches()) {
            return store.venues(m.group(1), number(query, "lat", 0), number(query, "lon", 0));
        }
        throw new ApiError(404, "Not found");
    }

    private static <T> T found(T answer, String message) {
        if (answer == null) {
            throw new ApiError(404, message);
        }
        return answer;
    }

    private static String required(Map<String, String> params, String name) {
        if (params.get(name) == null || params.get(name).isEmpty()) {
            throw new ApiError(400, name + " is required");
        }
        return params.get(name);
    }

    private static double number(Map<String, String> params, String name, double missing) {
        try {
            return params.containsKey(name) ? Double.parseDouble(params.get(name)) : missing;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " is not a number");
        }
    }

    private static JsonNode jsonBody(HttpExchange exchange) throws IOException {
        JsonNode body;
        try {
            body = MAPPER.readTree(ImageHost.readAll(exchange.getRequestBody()));
        } catch (IOException e) {
            throw new ApiError(400, "Malformed JSON: " + e.getMessage());
        }
        if (body == null || !body.isObject()) {
            throw new ApiError(400, "A JSON object is required");
        }
        return body;
    }

    private static Map<String, String> formBody(HttpExchange exchange) throws IOException {
        return params(new String(ImageHost.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    /** Decodes "a=1&b=2" (a query or a form body). */
    private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
