// Stands in for the app's fleet server (its REST API, which can't be had here): the HTTP side on the JDK's own
// com.sun.net.httpserver, listening on 127.0.0.1 only. Every endpoint is POST /<methodName> with a form-encoded
// (or, for uploadProfilePic, multipart) body and answers {"status", "message", "data"}; uploaded pictures are
// served by GET /uploads/<name>. The work itself is done by Fleet on the state loaded from seed.json.
package fleetserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request on one context: a GET under /uploads/ returns the file from Fleet.upload
 * with a type guessed from its name. Anything else must be a POST, whose body readBody splits into
 * fields and files before Fleet.call runs the method named by the path minus its slash. A Refusal
 * becomes an envelope with its own status, and any other runtime failure becomes an
 * ERROR_IN_EXECUTION envelope. Both still go out as HTTP 200 JSON with nulls written. A GET for an
 * unknown upload falls through to that refusal, and start sets Fleet.baseUrl before taking
 * requests.
 */
public final class FleetServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final HttpServer http;
    private final Fleet fleet;

    private FleetServer(HttpServer http, Fleet fleet) {
        this.http = http;
        this.fleet = fleet;
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free one) with the seed loaded fresh. */
    public static FleetServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Fleet fleet = new Fleet(Fleet.loadSeed(), Files.createTempDirectory("fleet-uploads"));
            FleetServer server = new FleetServer(http, fleet);
            fleet.baseUrl = server.url();
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        fleet.deleteUploads();
    }

    public static void main(String[] args) {
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/uploads/")) {
                Path file = fleet.upload(path.substring("/uploads/".length()));
                if (file != null) {
                    String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                    send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                    return;
                }
            }
            JsonObject answer;
            try {
                if (!"POST".equals(method)) throw new Fleet.Refusal(Fleet.ERROR_IN_EXECUTION, "Unknown request: " + method + " " + path);
                Map<String, String> fields = new HashMap<>();
                Map<String, Fleet.Upload> files = new HashMap<>();
                readBody(exchange, fields, files);
                answer = fleet.call(path.substring(1), fields, files);
            } catch (Fleet.Refusal refusal) {
                answer = Fleet.envelope(refusal.status, refusal.getMessage(), null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = Fleet.envelope(Fleet.ERROR_IN_EXECUTION, "Server error: " + e, null);
            }
            byte[] body = new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=utf-8", body);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fills fields (and files, for multipart) from a form-urlencoded or multipart/form-data body. */
    private static void readBody(HttpExchange exchange, Map<String, String> fields, Map<String, Fleet.Upload> files)
            throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 maps each byte to one char, so positions found in the text are byte offsets.
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
            String delimiter = "--" + boundary.group(1);
            int start = body.indexOf(delimiter);
            while (start >= 0) {
                int headersStart = start + delimiter.length();
                if (body.startsWith("--", headersStart)) break;
                int headersEnd = body.indexOf("\r\n\r\n", headersStart);
                int next = body.indexOf("\r\n" + delimiter, headersEnd);
                if (headersEnd < 0 || next < 0) break;
                String headers = body.substring(headersStart, headersEnd);
                byte[] content = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                if (name.find()) {
                    if (filename.find()) {
                        files.put(name.group(1), new Fleet.Upload(filename.group(1), content));
                    } else {
                        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                start = next + 2;
            }
        } else {
            for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }
}
