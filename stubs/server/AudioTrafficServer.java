/*
 * Stand-in for the Audio Traffic app's server, which can't be had here. JDK only. Every answer is
 * computed from data.tsv beside this file and the request: the location nearest to lat/lng (the
 * default coordinates when lat/lng are 0) or the one named by locationId, that location's traffic
 * report, bulletins, sponsor and banner, dates and new flags from the ages in the data relative to
 * now. Registered devices and reported coordinates are kept in memory; the images and audio that
 * the answers link to are served from files/. One log line per request.
 *
 * Run from the project folder: java stubs/server/AudioTrafficServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads data.tsv into memory once, then starts an HTTP server whose only handler, handle, either
 * streams a file from files/ or passes the path, the decoded query and a base URL to answer.
 * answer picks the reply by path, and most replies first choose a location row through location,
 * which filters the table with rows. Replies are JSON built by string concatenation, with every
 * text value passed through quote. The table is never changed after the constructor, while devices
 * and coordinates are concurrent maps filled by /register and /coordinates. Any IOException
 * becomes a 404 reply and any RuntimeException a 400 reply, each with the exception text as the
 * body.
 */
public class AudioTrafficServer {

    public static final int DEFAULT_PORT = 8080;
    public static final Path FOLDER = Paths.get("stubs", "server");
    /**
     * Reports and bulletins younger than this are new.
     */
    private static final long NEW_SECONDS = 60 * 60;

    /**
     * Each non-empty line of data.tsv that does not start with "#", split on tabs. Column 0 is the
     * kind (location, report, bulletin or banner), and the column that links a row to a location
     * differs by kind.
     */
    private final List<String[]> rows = new ArrayList<>();
    /**
     * Maps deviceId to gcmRegId, and a later /register for the same device replaces the earlier
     * id.
     */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /**
     * Keeps each device's points as {lat, lng} in arrival order, in synchronized lists so that
     * concurrent adds to one device's list are serialized.
     */
    private final Map<String, List<double[]>> coordinates = new ConcurrentHashMap<>();
    private final HttpServer httpServer;

    public static void main(String[] args) throws IOException {
        // A port argument that is not a number ends start-up with NumberFormatException.
        AudioTrafficServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Audio Traffic server stand-in at " + server.getUrl());
    }

    /**
     * Port 0 takes any free port.
     */
    public static AudioTrafficServer start(int port) throws IOException {
        return new AudioTrafficServer(port);
    }

    /**
     * The data is read before the socket is bound, so a missing data.tsv throws here and no server
     * starts. The server binds to localhost only, and backlog 0 leaves the queue length to the
     * system.
     */
    private AudioTrafficServer(int port) throws IOException {
        for (String line : Files.readAllLines(FOLDER.resolve("data.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public String getUrl() {
        // Asks the bound socket for its port, so this gives the real port even after start(0).
        return "http://localhost:" + httpServer.getAddress().getPort() + "/";
    }

    /**
     * The coordinates that a device has reported, oldest first.
     */
    public List<double[]> getCoordinates(String deviceId) {
        // Returns the stored list itself, so it keeps growing as the device reports. An unknown
        // device gives an immutable empty list.
        return coordinates.getOrDefault(deviceId, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (path.startsWith("/files/")) {
                // getFileName keeps only the last path segment, so /files/a/b.png reads
                // files/b.png.
                Path file = FOLDER.resolve("files").resolve(Paths.get(path).getFileName());
                body = Files.readAllBytes(file);
                // Every file that does not end in .png is labelled audio/wav.
                type = file.toString().endsWith(".png") ? "image/png" : "audio/wav";
            } else {
                // Links are built from the Host header, so they point back at the address the
                // client used.
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
                body = answer(path, parseQuery(exchange.getRequestURI().getRawQuery()), base)
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            // Missing parameters, numbers that do not parse, data lookups that find no row and
            // unknown paths all surface as RuntimeExceptions, which give 400. Unreadable files
            // give 404.
            status = e instanceof IOException ? 404 : 400;
            type = "text/plain";
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> query, String base) {
        // Whole seconds since the epoch. All dates and the banner choice in one reply use this
        // single value.
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/register":
                // lat and lng must be present and numeric but are not stored. Because they are
                // checked first, a bad value rejects the request before the device is recorded.
                number(query, "lat");
                number(query, "lng");
                devices.put(required(query, "deviceId"), required(query, "gcmRegId"));
                return "{\"status\":\"ok\"}";
            case "/coordinates":
                double[] point = {number(query, "lat"), number(query, "lng")};
                coordinates.computeIfAbsent(required(query, "deviceId"),
                        deviceId -> Collections.synchronizedList(new ArrayList<>())).add(point);
                return "{\"status\":\"ok\"}";
            case "/sponsor":
                // Location columns: 1 id, 2 name, 3 lat, 4 lng, 5 sponsor image file, 6 sponsor
                // text, 7 banner lifetime in seconds.
                String[] location = location(query);
                return "{\"imageUrl\":" + quote(base + location[5]) + ",\"text\":" + quote(location[6]) + "}";
            case "/banner":
                location = location(query);
                List<String[]> banners = rows("banner", 1, location[1]);
                // Example: a lifetime of 300 with now=1000 and 3 banners gives 1000/300=3, and
                // 3%3=0, so the first banner is chosen with endDate 1300. At 1300, 1300/300=4
                // selects the second banner. A lifetime of 0, or no banner rows, throws
                // ArithmeticException and so gives 400.
                long lifetime = Long.parseLong(location[7]);
                // Each lifetime has its banner, so the refresh at endDate brings the next one.
                String[] banner = banners.get((int) ((now / lifetime) % banners.size()));
                return "{\"bannerUrl\":" + quote(base + banner[2]) + ",\"bannerLink\":" + quote(banner[3])
                        + ",\"endDate\":" + (now + lifetime) + "}";
            case "/reports":
                // deviceId must be present, though the reply does not depend on it.
                required(query, "deviceId");
                return reports(location(query), base, now);
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private String reports(String[] location, String base, long now) {
        StringBuilder locations = new StringBuilder();
        // The reply always lists every location in file order, whatever location was asked for.
        for (String[] row : rows("location", 0, "location")) {
            locations.append(locations.length() == 0 ? "" : ",").append(locationJson(row));
        }
        // Report columns: 1 location id, 2 title, 3 audio file, 4 age in minutes. Only the first
        // report row for the location is used, and none at all gives 400.
        String[] report = rows("report", 1, location[1]).get(0);
        // The age in minutes is converted to seconds. For example, 30 minutes is 1800 seconds,
        // which is below 3600, so isNew is true. At 60 minutes the value is exactly 3600, which is
        // not below, so isNew is false.
        long reportAge = Long.parseLong(report[4]) * 60;
        StringBuilder bulletins = new StringBuilder();
        // Bulletin columns: 1 id (written unquoted as a JSON number), 2 location id, 3 title, 4
        // file, 5 age in minutes. A location with no bulletins gives an empty array.
        for (String[] row : rows("bulletin", 2, location[1])) {
            long age = Long.parseLong(row[5]) * 60;
            bulletins.append(bulletins.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(row[1]).append(",\"title\":").append(quote(row[3]))
                    .append(",\"location\":").append(quote(location[2])).append(",\"url\":").append(quote(base + row[4]))
                    .append(",\"date\":").append(now - age).append(",\"isNew\":").append(age < NEW_SECONDS).append("}");
        }
        return "{\"currentLocation\":" + locationJson(location) + ",\"locations\":[" + locations + "]"
                + ",\"trafficReport\":{\"title\":" + quote(report[2]) + ",\"url\":" + quote(base + report[3])
                + ",\"date\":" + (now - reportAge) + ",\"isNew\":" + (reportAge < NEW_SECONDS) + "}"
                + ",\"bulletins\":[" + bulletins + "]}";
    }

    /**
     * The location named by locationId, else the one nearest to lat/lng, else to the defaults when
     * lat and lng are both 0.
     */
    private String[] location(Map<String, String> query) {
        if (query.containsKey("locationId")) {
            // The id is parsed and printed again, so "007" matches a row holding "7". Text that is
            // not a number, or an unknown id, gives 400.
            return rows("location", 1, String.valueOf(Long.parseLong(query.get("locationId")))).get(0);
        }
        double lat = number(query, "lat");
        double lng = number(query, "lng");
        // Only exactly 0,0 switches to defaultLat/defaultLng, and those are then required. Without
        // a locationId, lat and lng are always required.
        if (lat == 0 && lng == 0) {
            lat = number(query, "defaultLat");
            lng = number(query, "defaultLng");
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] row : rows("location", 0, "location")) {
            double dLat = Double.parseDouble(row[3]) - lat;
            // Longitude differences shrink by cos(lat): at 60° one degree of longitude counts as
            // half a degree of latitude. Squared distances are compared without a square root
            // because the order stays the same. On a tie the earlier row wins, and with no
            // location rows the result is null.
            double dLng = (Double.parseDouble(row[4]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < nearestDistance) {
                nearest = row;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private List<String[]> rows(String kind, int column, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            // A row with fewer columns than the one asked for throws
            // ArrayIndexOutOfBoundsException, which gives 400.
            if (row[0].equals(kind) && row[column].equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    private static String locationJson(String[] row) {
        // The id is inserted raw, so the data must hold numeric text in that column for the JSON
        // to stay valid.
        return "{\"id\":" + row[1] + ",\"name\":" + quote(row[2]) + "}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                // Pairs with no "=" or an empty name are dropped, a repeated name keeps its last
                // value, and decoding turns "+" into a space.
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static double number(Map<String, String> query, String name) {
        return Double.parseDouble(required(query, name));
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. No other characters are escaped.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
