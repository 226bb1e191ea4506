package yo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather server's station search, which can't be had here: an HTTP server on
 * this machine that answers GET /stations?lat=..&lon=.. with the stations of stubs/stations.csv
 * within 100 km, nearest first, as a JSON array. A request without a valid position gets 400.
 */
public final class StationServer {
    private static final double RADIUS_KM = 100;
    private final HttpServer server;
    private final List<String[]> stations = new ArrayList<>();

    /** Port 0 takes a free port. */
    public StationServer(int port) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/stations.csv"));
        for (String line : lines.subList(1, lines.size())) {
            stations.add(line.split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stations", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"lat and lon are required\"}");
            return;
        }
        List<String[]> near = new ArrayList<>();
        for (String[] s : stations) {
            if (distanceKm(lat, lon, Double.parseDouble(s[5]), Double.parseDouble(s[6])) <= RADIUS_KM) {
                near.add(s);
            }
        }
        near.sort(Comparator.comparingDouble(s -> distanceKm(lat, lon, Double.parseDouble(s[5]), Double.parseDouble(s[6]))));
        StringBuilder json = new StringBuilder("[");
        for (String[] s : near) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\",\"country\":\"%s\",\"provider\":\"%s\",\"providerName\":\"%s\",\"premium\":%s,\"private\":%s}",
                    s[0], s[1], s[2], s[3], s[4], s[7], s[8]));
        }
        send(exchange, 200, json.append(']').toString());
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
