/*
 * Stand-in server for the two servers that can't be had here: the Adgate offers API (under /v2/) and the
 * SDK's ad server (the offer wall under /sdk/, tracking under /track/, ad files under /files/).
 * Loopback only, JDK alone: java stubs/StubServer.java 8089 (run from the project folder; offers come from
 * stubs/offers.tsv). Tests start the same code in-process with StubServer.start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class StubServer {
    /** Opened-notifications and tracking calls heard so far. */
    public static final AtomicInteger opened = new AtomicInteger();
    public static final AtomicInteger tracked = new AtomicInteger();
    static final List<String> FILES = Arrays.asList("clip1.mp4", "clip2.mp4", "clip3.mp4", "agegate.mp4", "endcard.mp4");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/v2/offers")) {
            send(ex, 200, "application/json", offers(host, q));
        } else if (path.equals("/v2/data")) {
            String data = q.getOrDefault("data", "");
            send(ex, 200, "application/json", ("{\"data\":" + str(data) + ",\"length\":" + data.length() + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/icon/")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor(name.hashCode() % 12 / 12f, 0.6f, 0.9f);
            Arrays.fill(((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData(), color.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else if (path.equals("/sdk/wall")) {
            send(ex, 200, "text/html", wall(host, q.get("salt")).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/sdk/offerwall/opened")) {
            opened.incrementAndGet();
            send(ex, 204, null, null);
        } else if (path.startsWith("/track/")) {
            tracked.incrementAndGet();
            send(ex, 204, null, null);
        } else if (path.startsWith("/files/") && FILES.contains(name)) {
            // Each listed ad file is 2048 bytes generated from its name, sent as video/mp4
            // although the bytes do not form a playable MP4 file.
            byte[] bytes = new byte[2048];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (name.charAt(i % name.length()) + i);
            }
            send(ex, 200, "video/mp4", bytes);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Offers of stubs/offers.tsv (id, countries, categories, name, anchor, payout, requirements) that match one asked country and category. */
    private static byte[] offers(String host, Map<String, String> q) throws IOException {
        List<String> countries = Arrays.asList(q.getOrDefault("countries", "").split(","));
        List<String> categories = Arrays.asList(q.getOrDefault("categories", "").split(","));
        StringBuilder json = new StringBuilder("{\"status\":\"success\",\"data\":[");
        // Offers come from stubs/offers.tsv, resolved against the working directory, rather than
        // from a live catalogue, so the server must be started from the project folder.
        for (String line : Files.readAllLines(Paths.get("stubs", "offers.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f.length < 7 || Arrays.stream(f[1].split(",")).noneMatch(countries::contains)
                    || Arrays.stream(f[2].split(",")).noneMatch(categories::contains)) {
                continue;
            }
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"id\":").append(f[0]).append(",\"name\":").append(str(f[3]))
                    .append(",\"anchor\":").append(str(f[4])).append(",\"payout\":").append(str(f[5]))
                    .append(",\"requirements\":").append(str(f[6]))
                    .append(",\"click_url\":").append(str(host + "/v2/click?offer=" + f[0] + "&aff=" + q.get("aff") + "&s1="))
                    .append(",\"creatives\":{\"icon\":").append(str(host + "/icon/" + f[0] + ".png")).append("}}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The wall page: each link is one of the wall's actions, as seldara:// + Base64 of its JSON. */
    private static String wall(String host, String salt) {
        // The wall is always these same three actions plus a close link; only the salt changes the
        // page, and a missing salt shows up as the text null in the links.
        String[][] links = {
                {"Browser offer", "{\"action\":\"browser\",\"url\":\"" + host + "/offer/1?salt=" + salt + "\"}"},
                {"App offer", "{\"action\":\"appstore\",\"storeUrl\":\"market://details?id=com.example.game\",\"trackingUrl\":\""
                        + host + "/track/install?salt=" + salt + "\"}"},
                {"Reward", "{\"action\":\"reward\",\"amount\":\"10\"}"}};
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (String[] link : links) {
            String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(link[1].getBytes(StandardCharsets.UTF_8));
            html.append("<a href=\"seldara://").append(payload).append("\">").append(link[0]).append("</a>\n");
        }
        return html.append("<a href=\"seldara://close\">Close</a>\n</body></html>").toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String str(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
