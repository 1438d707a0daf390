/*
 * Stand-in for the Ellarix Platform gateway (EllarixSite.GATEWAY), which cannot be reached here.
 * It serves only the mapping upload that EllarixHttpClient.sendMapping sends:
 * PUT /api/v1/private/mapping-files?version=V, with "Authorization: Bearer KEY" and a
 * multipart/form-data body whose part "mapping" holds the gzipped mapping file, stored as
 * DIR/V/<the part's file name>.
 *
 * Usage: java stubs/EllarixGateway.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EllarixGateway {

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/private/mapping-files", exchange -> {
            String result = handle(exchange, dir);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + result);
            exchange.close();
        });
        server.start();
        System.out.println("Ellarix gateway stand-in on http://127.0.0.1:" + args[0] + ", storing in " + dir);
    }

    private static String handle(HttpExchange exchange, Path dir) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) return answer(exchange, 405, "Method Not Allowed");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            return answer(exchange, 401, "Unauthorized");
        }
        String version = queryParameter(exchange.getRequestURI().getRawQuery(), "version");
        if (version == null || version.isBlank()) return answer(exchange, 400, "Missing version");

        // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) return answer(exchange, 400, "Expected multipart/form-data");

        String delimiter = "--" + boundary.group(1);
        for (String part : body.split(Pattern.quote("\r\n" + delimiter))) {
            if (part.startsWith(delimiter)) part = part.substring(delimiter.length());
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String name = null;
            String fileName = "mapping";
            for (String header : part.substring(0, headersEnd).split("\r\n")) {
                if (!header.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher nameMatcher = NAME.matcher(header);
                if (nameMatcher.find()) name = nameMatcher.group(1);
                Matcher fileNameMatcher = FILE_NAME.matcher(header);
                if (fileNameMatcher.find()) fileName = Paths.get(fileNameMatcher.group(1)).getFileName().toString();
            }
            if (!"mapping".equals(name)) continue;

            Path target = dir.resolve(Paths.get(version).getFileName()).resolve(fileName);
            Files.createDirectories(target.getParent());
            Files.write(target, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            return answer(exchange, 201, "Created " + target + " (" + Files.size(target) + " bytes)");
        }
        return answer(exchange, 400, "Missing part 'mapping'");
    }

    private static String queryParameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(name)) return keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static String answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        return status + " " + message;
    }
}
