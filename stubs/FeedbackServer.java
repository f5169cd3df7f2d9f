/*
 * Stand-in for the feedback server, for running and testing on this machine only.
 * Listens where the app's setting feedback_url (src/main/res/values/strings.xml) points, takes
 * each multipart/form-data report, keeps its fields (fields.properties) and files in a folder of
 * its own, and answers with what it stored.
 *
 * Start: java stubs/FeedbackServer.java [storage folder, default target/feedback-reports]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FeedbackServer {

    private static final Pattern SETTING = Pattern.compile("<string name=\"feedback_url\">([^<]+)</string>");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static final AtomicInteger reports = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        Path store = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "target/feedback-reports"));
        // Numbers go on after the reports already in the folder, so a restart overwrites none.
        try (Stream<Path> earlier = Files.list(store)) {
            reports.set((int) earlier.count());
        }
        Matcher setting = SETTING.matcher(Files.readString(Paths.get("src/main/res/values/strings.xml")));
        if (!setting.find()) {
            throw new IllegalStateException("feedback_url is not set");
        }
        URI url = URI.create(setting.group(1).trim());
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> handle(exchange, store));
        server.start();
        System.out.println("feedback stand-in listening on " + url + ", storing in " + store.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path store) throws IOException {
        int status = 200;
        String reply;
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (!"POST".equals(exchange.getRequestMethod()) || !type.startsWith("multipart/form-data") || !boundary.find()) {
            status = 400;
            reply = "expected a multipart/form-data POST";
        } else {
            int number = reports.incrementAndGet();
            Path folder = Files.createDirectories(store.resolve(String.valueOf(number)));
            int[] counts = store(exchange.getRequestBody().readAllBytes(), boundary.group(1), folder);
            reply = "report " + number + ": " + counts[0] + " fields, " + counts[1] + " files";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits the body at the boundary and stores each part; returns the field and file counts. */
    private static int[] store(byte[] body, String boundary, Path folder) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Properties fields = new Properties();
        int files = 0;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find() && name.find()) {
                Files.write(folder.resolve(name.group(1)), content);
                files++;
            } else if (name.find(0)) {
                fields.setProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        try (OutputStream out = Files.newOutputStream(folder.resolve("fields.properties"))) {
            fields.store(out, null);
        }
        return new int[]{fields.size(), files};
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
