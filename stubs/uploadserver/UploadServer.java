/*
 * Stand-in for the clouds behind the app's senders (OneDrive, Flickr, Dropbox, Baidu, email,
 * Weibo and Facebook), which can't be had here. Each sender posts its file to its own path; the
 * server stores the body under a folder of that path with the name given, answers 201 saying
 * what it stored, and 507 when the storage limit given at its start would be passed.
 *
 * Runs by itself: java stubs/uploadserver/UploadServer.java <folder> <port> [limit in bytes]
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class UploadServer implements HttpHandler {

    private final File folder;
    private final long limit;
    private final HttpServer server;

    public UploadServer(File folder, int port, long limit) throws IOException {
        this.folder = folder;
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("name=")) {
                name = new File(URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8)).getName();
            }
        }
        String answer;
        int status;
        if (used() + body.length > limit) {
            status = 507;
            answer = "storage limit of " + limit + " bytes would be passed";
        } else {
            File file = new File(new File(folder, exchange.getRequestURI().getPath()), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            status = 201;
            answer = "stored " + body.length + " bytes as " + file;
        }
        System.out.println(exchange.getRequestURI() + ": " + status + " " + answer);
        byte[] response = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private long used() throws IOException {
        if (!folder.exists()) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : Long.MAX_VALUE);
        System.out.println("Upload server on http://localhost:" + server.getPort() + ", storing in " + args[0]);
    }
}
