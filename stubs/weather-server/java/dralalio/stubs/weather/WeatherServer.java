/*
 * Stand-in for the weather server (the real one cannot be reached from here). It answers the
 * request the launcher's WeatherProvider makes, GET /api/weather?lat=..&long=..&lang=.. with a
 * bearer token, in the JSON that WeatherData parses. The forecast is computed from the requested
 * location and the time of the request: a seasonal and daily temperature curve that depends on
 * latitude and solar time, and humidity and chance of rain derived from the place and the day.
 * Timestamps are milliseconds since the epoch, temperatures degrees Celsius.
 *
 * Run: java WeatherServer.java <port>   (port 0 picks a free one; the port is printed)
 * From tests: WeatherServer server = WeatherServer.start(0); ... server.port() ... server.stop();
 */
package dralalio.stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    private static final int HOURLY_POINTS = 48;
    private static final int DAILY_POINTS = 7;

    private final HttpServer server;

    private WeatherServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static WeatherServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/weather", WeatherServer::handle);
        server.start();
        return new WeatherServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the launcher as its weather server setting. */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        WeatherServer server = start(port);
        System.out.println("Weather stand-in listening on " + server.address());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                send(exchange, 401, "{\"error\":\"missing token\"}");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("long"));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "{\"error\":\"lat and long are required\"}");
                return;
            }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                send(exchange, 400, "{\"error\":\"location out of range\"}");
                return;
            }
            send(exchange, 200, forecast(lat, lon, System.currentTimeMillis()));
        } finally {
            exchange.close();
        }
    }

    /** The forecast JSON for a place at a moment. */
    public static String forecast(double lat, double lon, long now) {
        StringBuilder json = new StringBuilder(8192);
        json.append("{\"currently\":");
        appendHourly(json, lat, lon, now);

        long firstHour = (now / HOUR + 1) * HOUR;
        json.append(",\"hourly\":{\"summary\":null,\"icon\":null,\"points\":[");
        for (int i = 0; i < HOURLY_POINTS; i++) {
            if (i > 0) json.append(',');
            appendHourly(json, lat, lon, firstHour + i * HOUR);
        }
        json.append("]}");

        // Days start at local solar midnight of the requested longitude.
        long offset = Math.round(lon / 15.0 * HOUR);
        long today = Math.floorDiv(now + offset, DAY) * DAY - offset;
        json.append(",\"daily\":{\"summary\":null,\"icon\":null,\"points\":[");
        for (int d = 0; d < DAILY_POINTS; d++) {
            long dayStart = today + d * DAY;
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            double rain = 0;
            for (int h = 0; h < 24; h++) {
                double t = temperature(lat, lon, dayStart + h * HOUR);
                low = Math.min(low, t);
                high = Math.max(high, t);
                rain = Math.max(rain, precipitation(lat, lon, dayStart + h * HOUR));
            }
            if (d > 0) json.append(',');
            json.append("{\"timestamp\":").append(dayStart)
                .append(",\"icon\":\"").append(icon(rain, (low + high) / 2, true)).append('"')
                .append(",\"low\":").append(format(low))
                .append(",\"high\":").append(format(high))
                .append('}');
        }
        json.append("]}}");
        return json.toString();
    }

    private static void appendHourly(StringBuilder json, double lat, double lon, long time) {
        double t = temperature(lat, lon, time);
        double rain = precipitation(lat, lon, time);
        double hour = solarHour(lon, time);
        json.append("{\"timestamp\":").append(time)
            .append(",\"icon\":\"").append(icon(rain, t, hour >= 6 && hour < 18)).append('"')
            .append(",\"temperature\":").append(format(t))
            .append(",\"humidity\":").append(format(humidity(lat, lon, time)))
            .append(",\"precipitation\":").append(format(rain))
            .append('}');
    }

    private static double solarHour(double lon, long time) {
        double hour = (time % DAY) / (double) HOUR + lon / 15.0;
        return ((hour % 24) + 24) % 24;
    }

    /** Warmer near the equator and in the local summer, warmest mid-afternoon. */
    static double temperature(double lat, double lon, long time) {
        ZonedDateTime date = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
        double dayOfYear = date.getDayOfYear() + solarHour(lon, time) / 24.0;
        double base = 28 - 0.4 * Math.abs(lat);
        double seasonAmplitude = 0.25 * Math.abs(lat);
        // Largest near day 172 (June solstice) north of the equator, smallest there south of it
        double season = Math.cos(2 * Math.PI * (dayOfYear - 172) / 365.25) * seasonAmplitude * Math.signum(lat);
        double daily = 5 * Math.sin(2 * Math.PI * (solarHour(lon, time) - 9) / 24);
        return base + season + daily;
    }

    static double humidity(double lat, double lon, long time) {
        double wave = Math.sin(Math.toRadians(lat * 3 + lon * 2) + 2 * Math.PI * solarHour(lon, time) / 24);
        return clamp(0.55 + 0.3 * wave, 0, 1);
    }

    /** Chance of rain: smooth in time, different for each place and day. */
    static double precipitation(double lat, double lon, long time) {
        double days = time / (double) DAY;
        double wave = Math.sin(days * 1.7 + lat * 0.31) * Math.cos(days * 0.9 + lon * 0.17);
        return clamp(0.45 + 0.5 * wave, 0, 1);
    }

    private static String icon(double rain, double temperature, boolean day) {
        if (rain > 0.75) return temperature < 1 ? "snow" : "rain";
        if (rain > 0.6) return temperature < 1 ? "sleet" : "cloudy";
        if (rain > 0.45) return day ? "partly-cloudy-day" : "partly-cloudy-night";
        return day ? "clear-day" : "clear-night";
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static String format(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            result.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
