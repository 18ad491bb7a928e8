// A plain stand-in for the web services the app calls (place search and details, directions, the ad
// conversion ping), serving only this machine on 127.0.0.1.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the request alone: place search over places.json, details by reference, a route
 * computed between two points, and a conversion ping that is only recorded. Paths below are
 * relative to the base URL that start() returns.
 */
public class WebServices {
    public static final String PLACE_SEARCH = "place/search/json?";
    public static final String PLACE_DETAILS = "place/details/json?";
    public static final String DIRECTIONS = "directions/json?";
    public static final String CONVERSION = "a/conversion?";

    /** Metres per second for each directions mode; any other mode drives. */
    private static final Map<String, Double> SPEEDS = Map.of("driving", 11.0, "bicycling", 4.5, "walking", 1.4);

    private static HttpServer server;
    private static JSONArray places;
    private static final List<String> conversions = new ArrayList<String>();

    /** Starts on an ephemeral loopback port with no calls recorded, and returns the base URL. */
    public static synchronized String start() throws IOException {
        try (InputStream in = WebServices.class.getResourceAsStream("places.json")) {
            places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
        } catch (JSONException x) {
            throw new IOException(x);
        }
        conversions.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", WebServices::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** The query strings of the conversion pings received so far, oldest first. */
    public static List<String> conversions() {
        synchronized (conversions) {
            return new ArrayList<String>(conversions);
        }
    }

    private static void handle(HttpExchange _x) throws IOException {
        String path = _x.getRequestURI().getPath().substring(1) + "?";
        String query = _x.getRequestURI().getRawQuery();
        Map<String, String> q = params(query);
        try {
            if (path.equals(PLACE_SEARCH)) {
                send(_x, 200, search(q).toString());
            } else if (path.equals(PLACE_DETAILS)) {
                send(_x, 200, details(q).toString());
            } else if (path.equals(DIRECTIONS)) {
                send(_x, 200, directions(q).toString());
            } else if (path.equals(CONVERSION)) {
                synchronized (conversions) {
                    conversions.add(query == null ? "" : query);
                }
                send(_x, 200, "");
            } else {
                send(_x, 404, "");
            }
        } catch (JSONException x) {
            send(_x, 500, x.toString());
        }
    }

    /** Places within radius metres of location that match keyword (name or a type) and any of types. */
    private static JSONObject search(Map<String, String> _q) throws JSONException {
        double[] at = latLng(_q.get("location"));
        JSONArray results = new JSONArray();
        if (at == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", results);
        }
        // A missing radius falls back to 50000 metres here, whereas the public nearby search
        // rejects a request that gives no radius, unless it ranks by distance.
        double radius = Double.parseDouble(_q.getOrDefault("radius", "50000"));
        String keyword = _q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<String> types = new ArrayList<String>(Arrays.asList(_q.getOrDefault("types", "").split("\\|")));
        types.remove("");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            JSONArray pTypes = p.getJSONArray("types");
            boolean keywordHit = p.getString("name").toLowerCase(Locale.ROOT).contains(keyword), typeHit = types.isEmpty();
            for (int t = 0; t < pTypes.length(); t++) {
                keywordHit |= pTypes.getString(t).toLowerCase(Locale.ROOT).contains(keyword);
                typeHit |= types.contains(pTypes.getString(t));
            }
            if (keywordHit && typeHit && distance(at, new double[] {p.getDouble("lat"), p.getDouble("lng")}) <= radius) {
                results.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                        .put("vicinity", p.getString("vicinity")).put("reference", reference(p))
                        .put("geometry", new JSONObject().put("location", location(p.getDouble("lat"), p.getDouble("lng")))));
            }
        }
        // Results come in places.json order, with no ranking by prominence or distance and no
        // next-page token, unlike the public search.
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /** The place whose reference is asked for, with its website and phone. */
    private static JSONObject details(Map<String, String> _q) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (reference(p).equals(_q.get("reference"))) {
                // Only name, website and phone are returned here, a small part of what the public
                // details result carries.
                return new JSONObject().put("status", "OK").put("result", new JSONObject().put("name", p.getString("name"))
                        .put("website", p.getString("website")).put("formatted_phone_number", p.getString("phone")));
            }
        }
        return new JSONObject().put("status", "NOT_FOUND");
    }

    /**
     * One leg from origin to destination: north or south to the destination's latitude, then east
     * or west to it; a single straight step when the two share a latitude or a longitude.
     */
    private static JSONObject directions(Map<String, String> _q) throws JSONException {
        double[] from = latLng(_q.get("origin")), to = latLng(_q.get("destination"));
        if (from == null || to == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        }
        double speed = SPEEDS.getOrDefault(_q.get("mode"), SPEEDS.get("driving"));
        boolean north = to[0] >= from[0], east = to[1] >= from[1];
        String ns = north ? "north" : "south", ew = east ? "east" : "west";
        JSONArray steps = new JSONArray();
        if (from[0] == to[0] || from[1] == to[1]) {
            steps.put(step(from, to, speed, "Head <b>" + (from[0] == to[0] ? ew : ns) + "</b>"));
        } else {
            double[] corner = {to[0], from[1]};
            steps.put(step(from, corner, speed, "Head <b>" + ns + "</b>"));
            steps.put(step(corner, to, speed, "Turn <b>" + (north == east ? "right" : "left") + "</b> to head <b>" + ew + "</b>"));
        }
        // The leg carries only its steps, whereas the public directions service also gives each
        // leg its total distance, duration, addresses and end points, and each route an overview
        // polyline.
        JSONObject leg = new JSONObject().put("steps", steps);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    private static JSONObject step(double[] _from, double[] _to, double _speed, String _html) throws JSONException {
        long metres = Math.round(distance(_from, _to));
        // Distance and duration carry only a numeric value, without the readable text form the
        // public service adds, and a step has no end_location here.
        return new JSONObject().put("distance", new JSONObject().put("value", metres))
                .put("duration", new JSONObject().put("value", Math.round(metres / _speed)))
                .put("start_location", location(_from[0], _from[1]))
                .put("html_instructions", _html).put("polyline", new JSONObject().put("points", polyline(_from, _to)));
    }

    /** The encoded polyline format: 1e-5 degree deltas, zig-zag signed, in 5-bit chunks plus 63. */
    private static String polyline(double[]... _points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : _points) {
            long lat = Math.round(p[0] * 1E5), lng = Math.round(p[1] * 1E5);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; v >= 0x20; v >>= 5) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static String reference(JSONObject _place) throws JSONException {
        return "ref-" + _place.getString("id");
    }

    private static JSONObject location(double _lat, double _lng) throws JSONException {
        return new JSONObject().put("lat", _lat).put("lng", _lng);
    }

    /** Haversine distance in metres. */
    private static double distance(double[] _a, double[] _b) {
        double dLat = Math.toRadians(_b[0] - _a[0]), dLng = Math.toRadians(_b[1] - _a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(_a[0])) * Math.cos(Math.toRadians(_b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    /** "lat,lng" as two finite numbers, else null. */
    private static double[] latLng(String _s) {
        String[] parts = _s == null ? new String[0] : _s.split(",");
        try {
            double[] ll = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            return parts.length == 2 && Double.isFinite(ll[0]) && Double.isFinite(ll[1]) ? ll : null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException x) {
            return null;
        }
    }

    /** Decoded query parameters; empty pieces, as in "?&sensor=true", are skipped. */
    private static Map<String, String> params(String _rawQuery) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : _rawQuery == null ? new String[0] : _rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange _x, int _code, String _body) throws IOException {
        byte[] bytes = _body.getBytes(StandardCharsets.UTF_8);
        _x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        _x.sendResponseHeaders(_code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = _x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
