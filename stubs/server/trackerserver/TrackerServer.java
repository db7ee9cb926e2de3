/*
 * Stand-in for the tracker server, which can't be had here (JDK only, data kept in memory).
 * A request without "prikaz" stores one fix: jmeno, vehicle, datum (yyyy-MM-dd), cas (HH:mm:ss),
 * lat, lon, ele, speed. A request with prikaz=monitor|trkdata|dvojice answers from the stored fixes,
 * filtered by od/do ("yyyy-MM-dd HH:mm:ss"), jmeno ("vsichni" = anyone) and vehicle ("jakykoli" = any).
 * Start: java stubs/server/trackerserver/TrackerServer.java [port]   (listens on 127.0.0.1, default 8080)
 */
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrackerServer {

    private static final String[] FIELDS = {"jmeno", "vehicle", "datum", "cas", "lat", "lon", "ele", "speed"};

    private final List<Map<String, String>> fixes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tracker server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/nacti.php");
    }

    public static HttpServer start(int port) throws IOException {
        TrackerServer tracker = new TrackerServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", tracker::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        int status = 200;
        String answer;
        synchronized (fixes) {
            if (!params.containsKey("prikaz")) {
                answer = store(params);
            } else {
                answer = read(params);
            }
        }
        if (answer == null) {
            status = 400;
            answer = "Chybný požadavek: " + query;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String store(Map<String, String> params) {
        Map<String, String> fix = new HashMap<>();
        for (String field : FIELDS) {
            String value = params.getOrDefault(field, field.equals("ele") || field.equals("speed") ? "0" : null);
            if (value == null || value.isEmpty()) return null;
            fix.put(field, value);
        }
        fixes.add(fix);
        return "OK";
    }

    private String read(Map<String, String> params) {
        String jmeno = params.getOrDefault("jmeno", "vsichni");
        String vehicle = params.getOrDefault("vehicle", "jakykoli");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> fix : fixes) {
            String time = time(fix);
            if ((!params.containsKey("od") || time.compareTo(params.get("od")) >= 0)
                    && (!params.containsKey("do") || time.compareTo(params.get("do")) <= 0)
                    && (jmeno.equals("vsichni") || jmeno.equals(fix.get("jmeno")))
                    && (vehicle.equals("jakykoli") || vehicle.equals(fix.get("vehicle")))) {
                found.add(fix);
            }
        }
        found.sort(Comparator.comparing(TrackerServer::time));   // stable: equal times keep their order
        StringBuilder answer = new StringBuilder("<SMIROVADLO>\n");
        switch (params.get("prikaz")) {
            case "monitor": {
                boolean lastVehicleOnly = "true".equals(params.get("jenposlednivehicle"));
                Map<String, Map<String, String>> latest = new TreeMap<>();
                for (Map<String, String> fix : found) {
                    latest.put(fix.get("jmeno") + (lastVehicleOnly ? "" : "\n" + fix.get("vehicle")), fix);
                }
                for (Map<String, String> fix : latest.values()) {
                    answer.append("<PERSON>").append(tag("NICK", fix.get("jmeno"))).append(tag("VEHICLE", fix.get("vehicle")))
                            .append(tag("DATE", fix.get("datum"))).append(tag("TIME", fix.get("cas")))
                            .append(tag("LAT", fix.get("lat"))).append(tag("LON", fix.get("lon"))).append("</PERSON>\n");
                }
                break;
            }
            case "trkdata": {
                answer.append(tag("NICK", jmeno)).append(tag("VEHICLE", vehicle)).append("\n");
                for (Map<String, String> fix : found) {
                    answer.append("<TP>").append(String.join(";", fix.get("datum"), fix.get("cas"), fix.get("lat"),
                            fix.get("lon"), fix.get("ele"), fix.get("speed"))).append("</TP>\n");
                }
                break;
            }
            case "dvojice": {
                List<String> pairs = new ArrayList<>();
                for (Map<String, String> fix : found) {
                    String pair = tag("DV", fix.get("jmeno") + ";" + fix.get("vehicle"));
                    if (!pairs.contains(pair)) pairs.add(pair);
                }
                for (String pair : pairs) answer.append(pair).append("\n");
                break;
            }
            default:
                return null;
        }
        return answer.append("</SMIROVADLO>\n").toString();
    }

    private static String time(Map<String, String> fix) {
        return fix.get("datum") + " " + fix.get("cas");
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
