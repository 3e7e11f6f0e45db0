/*
 * Stand-in for Google's geocoding web service (it can't be had here): a small HTTP server on
 * 127.0.0.1 that answers reverse geocoding (GET .../geocode/json?latlng=LAT,LNG) in the service's
 * JSON form with the nearest place of its own table (places.csv beside this file) within
 * MAX_KM, or ZERO_RESULTS. JDK only.
 *
 * Start: java -cp target/classes geocoder.GeocodeServer PORT [stubs/geocoder/places.csv]
 */
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GeocodeServer {
    public static final String DEFAULT_PLACES = "stubs/geocoder/places.csv";
    private static final double MAX_KM = 50;

    private final HttpServer http;
    private final List<String[]> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        GeocodeServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : DEFAULT_PLACES));
        System.out.println("Geocoding stand-in on " + server.getUrl());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static GeocodeServer start(int port, File placesFile) throws Exception {
        return new GeocodeServer(port, placesFile);
    }

    private GeocodeServer(int port, File placesFile) throws Exception {
        for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                places.add(line.split(",", 3));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // This server answers on any path and needs no key parameter, whereas Google's service
        // answers only under its geocode paths and requires an API key.
        http.createContext("/", this::handle);
        http.start();
    }

    /** The service's address, for the app's geocode_url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/api/geocode/json";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String latlng = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("latlng=")) {
                latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        String body;
        int code = 200;
        try {
            String[] parts = latlng.split(",");
            body = answer(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(double lat, double lng) {
        String[] nearest = null;
        double best = MAX_KM;
        for (String[] place : places) {
            double km = distanceKm(lat, lng, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (km <= best) {
                best = km;
                nearest = place;
            }
        }
        if (nearest == null) {
            return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        // The reply holds at most one result with only formatted_address and geometry.location;
        // Google's service can return several results, and each also carries address_components,
        // place_id and types.
        return "{\"results\":[{\"formatted_address\":\"" + nearest[2].trim().replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"geometry\":{\"location\":{\"lat\":" + nearest[0] + ",\"lng\":" + nearest[1] + "}}}],\"status\":\"OK\"}";
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
