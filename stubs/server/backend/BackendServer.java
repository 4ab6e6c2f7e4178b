// Stand-in for the app's JSON backend and for the geocoding web service, serving files from a
// data folder: "/<name>.json" answers <dataDir>/<name>.json, "/maps/api/geocode/json" answers
// from <dataDir>/places.csv. Run: java stubs/server/backend/BackendServer.java stubs/data [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Serves the geocoding path from places.csv and any single-segment .json path from a file in the
 * data folder, answering 404 otherwise; handle picks the route, and geocode writes the JSON reply
 * by hand.
 */
public class BackendServer {

    public static void main(String[] args) throws IOException {
        Path dataDir = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(dataDir, port);
        System.out.println("Serving " + dataDir.toAbsolutePath() + " at http://localhost:" + port + "/");
    }

    public static HttpServer start(Path dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        // A proxied request carries an absolute URI; getPath() and getRawQuery() still work.
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/maps/api/geocode/json")) {
            // Only the address parameter is read, and key, language, region and every other
            // parameter are ignored, whereas the Geocoding API answers a request without a valid
            // key with REQUEST_DENIED.
            String address = param(exchange.getRequestURI().getRawQuery(), "address");
            body = geocode(dataDir, address).getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/[\\w.-]+\\.json")) {
            Path file = dataDir.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /**
     * Five digits look up places by ZIP (type "postal_code"), anything else by a case-insensitive
     * part of the name (type "locality"). places.csv has a header, then name;zip;latitude;longitude.
     */
    private static String geocode(Path dataDir, String address) throws IOException {
        String text = address.trim();
        if (text.startsWith("Deutschland,")) {
            text = text.substring("Deutschland,".length()).trim();
        }
        boolean byZip = text.matches("\\d{5}");
        String needle = text.toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        List<String> lines = Files.readAllLines(dataDir.resolve("places.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(";");
            if (f.length < 4) {
                continue;
            }
            String name = f[0].trim();
            String zip = f[1].trim();
            boolean match = byZip ? zip.equals(text) : name.toLowerCase(Locale.ROOT).contains(needle);
            if (!match) {
                continue;
            }
            String type = byZip ? "postal_code" : "locality";
            String component = byZip ? zip : name;
            String formatted = (byZip ? zip + " " + name : name) + ", Deutschland";
            if (results.length() > 0) {
                results.append(',');
            }
            // Each result carries one address component and only geometry.location, whereas
            // Geocoding API results also list further components, such as the country, and fields
            // such as place_id and the viewport.
            results.append("{\"types\":[\"").append(type).append("\"],")
                    .append("\"address_components\":[{\"long_name\":").append(quote(component))
                    .append(",\"short_name\":").append(quote(component))
                    .append(",\"types\":[\"").append(type).append("\"]}],")
                    .append("\"formatted_address\":").append(quote(formatted)).append(',')
                    .append("\"geometry\":{\"location\":{\"lat\":").append(Double.parseDouble(f[2].trim()))
                    .append(",\"lng\":").append(Double.parseDouble(f[3].trim())).append("}}}");
        }
        String status = results.length() > 0 ? "OK" : "ZERO_RESULTS";
        return "{\"results\":[" + results + "],\"status\":\"" + status + "\"}";
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
