// Stand-in for the app's backend and the Directions XML service (neither can be had): profiles, test centres, QR images and routes over HTTPS.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves on 127.0.0.1 (port: system property standin.port, default 443) with the key in
 * standin.keystore (PKCS12, password "changeit") and the data in standin.data.
 */
public class BackendStandIn {

    private static final String JSON = "application/json; charset=UTF-8";
    /** Travel speed in km/h of each mode the Directions service knows. */
    private static final Map<String, Double> SPEEDS = Map.of(
            "driving", 40.0, "walking", 5.0, "bicycling", 15.0, "transit", 25.0);

    private static boolean started;

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in on 127.0.0.1:" + Integer.getInteger("standin.port", 443));
    }

    /**
     * Starts the server once per JVM. If the port is taken, the stand-in already running there
     * (another JVM, or this class in another test class loader) serves the calls.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/profile/", handler(BackendStandIn::profile));
            server.createContext("/qr/", handler(BackendStandIn::qr));
            server.createContext("/allcenters/", handler(BackendStandIn::allCenters));
            server.createContext("/maps/api/directions/xml", handler(BackendStandIn::directions));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException e) {
            System.err.println("Backend stand-in: port taken, using the one already running");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Backend stand-in failed to start", e);
        }
        started = true;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("standin.keystore", "target/standin/standin.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** POST /profile/{user_id}/ with {"uuid": ...}: the home screen's data for that user. */
    private static void profile(HttpExchange exchange) throws Exception {
        Matcher path = Pattern.compile("/profile/([^/]+)/").matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            sendError(exchange, 404, "not found");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            sendError(exchange, 405, "POST only");
            return;
        }
        String uuid;
        try {
            uuid = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .optString("uuid");
        } catch (JSONException e) {
            sendError(exchange, 400, "body is not JSON");
            return;
        }
        JSONObject data = data();
        JSONObject user = user(data, path.group(1));
        if (user == null || !user.getString("uuid").equals(uuid)) {
            sendError(exchange, 404, "unknown user");
            return;
        }
        JSONObject reply = new JSONObject()
                .put("qr", "https://app.covidmy.com/qr/" + path.group(1) + ".png")
                .put("version", data.getJSONArray("version"))
                .put("news", data.getJSONArray("news"))
                .put("user", new JSONArray().put(new JSONObject()
                        .put("full_name", user.getString("full_name"))
                        .put("health_status_id", user.getInt("health_status_id"))
                        .put("health_status", user.getString("health_status"))))
                .put("coviddata", data.getJSONObject("coviddata"));
        send(exchange, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /qr/{user_id}.png: a QR code PNG of that user's uuid. */
    private static void qr(HttpExchange exchange) throws Exception {
        Matcher path = Pattern.compile("/qr/([^/]+)\\.png").matcher(exchange.getRequestURI().getPath());
        JSONObject user = path.matches() ? user(data(), path.group(1)) : null;
        if (user == null) {
            sendError(exchange, 404, "unknown user");
            return;
        }
        BitMatrix matrix = new QRCodeWriter().encode(user.getString("uuid"), BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** POST /allcenters/: every test centre. */
    private static void allCenters(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/allcenters/")) {
            sendError(exchange, 404, "not found");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            sendError(exchange, 405, "POST only");
            return;
        }
        JSONObject reply = new JSONObject().put("clinic", data().getJSONArray("clinic"));
        send(exchange, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET /maps/api/directions/xml?origin=LAT,LNG&destination=LAT,LNG&mode=MODE: a route of two
     * steps, origin → (origin lat, destination lng) → destination.
     */
    private static void directions(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) query.put(nameValue[0], nameValue[1]);
        }
        double[] origin = latLng(query.get("origin"));
        double[] destination = latLng(query.get("destination"));
        String mode = query.getOrDefault("mode", "driving");
        String body;
        if (origin == null || destination == null || !SPEEDS.containsKey(mode)) {
            body = "<status>INVALID_REQUEST</status>";
        } else {
            // Each mode gets a fixed speed here, whereas the Directions service times routes from
            // its road data. Driving's 40 km/h becomes 40 / 3.6 ≈ 11.1 m/s, so a 5 km step is
            // given 450 s, rounded to 8 mins.
            double speed = SPEEDS.get(mode) / 3.6;
            // Unlike the Directions service, which follows roads, this route is always two
            // straight steps through the corner at the origin's latitude and the destination's
            // longitude. The first step changes only longitude and the second only latitude.
            double[][] corners = {origin, {origin[0], destination[1]}, destination};
            StringBuilder steps = new StringBuilder();
            double metres = 0;
            for (int i = 0; i < 2; i++) {
                double length = metres(corners[i], corners[i + 1]);
                metres += length;
                steps.append("<step><travel_mode>").append(mode.toUpperCase(Locale.ROOT)).append("</travel_mode>")
                        .append(location("start_location", corners[i]))
                        .append("<polyline><points>").append(encodedLine(corners[i], corners[i + 1]))
                        .append("</points></polyline>")
                        .append(location("end_location", corners[i + 1]))
                        .append(durationAndDistance(length, speed))
                        .append("</step>");
            }
            body = "<status>OK</status><route><leg>" + steps + durationAndDistance(metres, speed) + "</leg></route>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>" + body + "</DirectionsResponse>\n";
        send(exchange, 200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** "LAT,LNG" as {lat, lng}, or null when it is not a place on earth. */
    private static double[] latLng(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String location(String name, double[] point) {
        return "<" + name + "><lat>" + point[0] + "</lat><lng>" + point[1] + "</lng></" + name + ">";
    }

    private static String durationAndDistance(double metres, double speed) {
        long seconds = Math.round(metres / speed);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return "<duration><value>" + seconds + "</value><text>" + minutes + (minutes == 1 ? " min" : " mins")
                + "</text></duration><distance><value>" + Math.round(metres) + "</value><text>"
                + String.format(Locale.ROOT, "%.1f km", metres / 1000) + "</text></distance>";
    }

    /** Great-circle distance in metres. */
    private static double metres(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]), dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * Five evenly spaced points from one place to another in Google's encoded polyline format:
     * per point the latitude and longitude change in 1e-5 degrees, each doubled (inverted when
     * negative) and written low 5 bits first, 0x20 marking that more follow, plus 63.
     */
    private static String encodedLine(double[] from, double[] to) {
        StringBuilder out = new StringBuilder();
        int[] last = new int[2];
        for (int i = 0; i <= 4; i++) {
            for (int k = 0; k < 2; k++) {
                int value = (int) Math.round((from[k] + (to[k] - from[k]) * i / 4) * 1e5);
                int delta = value - last[k];
                last[k] = value;
                int bits = delta < 0 ? ~(delta << 1) : delta << 1;
                while (bits >= 0x20) {
                    out.append((char) ((0x20 | (bits & 0x1f)) + 63));
                    bits >>= 5;
                }
                out.append((char) (bits + 63));
            }
        }
        return out.toString();
    }

    /** The data file, read at each call so a test can point standin.data at another file. */
    private static JSONObject data() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("standin.data", "stubs/backend/data.json"))), StandardCharsets.UTF_8));
    }

    private static JSONObject user(JSONObject data, String userId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("user_id").equals(userId)) return users.getJSONObject(i);
        }
        return null;
    }

    private interface Route {
        void serve(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Route route) {
        return exchange -> {
            try {
                route.serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                sendError(exchange, 500, e.toString());
            }
        };
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, JSON, ("{\"error\": " + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
