/*
 * Stand-in for the vendor's card server, which can't be had: it serves each card data file
 * (GBK text, see shared/CARD-FORMAT.md) of a folder as it is, at GET /<name>, and answers 404 for
 * a name it lacks. MainActivity fetches dz() + dwCode + ".txt" from it.
 *
 * Start: java stubs/CardServer.java [port] [folder]    (defaults: 18080, stubs/cards)
 * The tests start it in-process with CardServer.start.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CardServer {

    public static HttpServer start(int port, final Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/cards").toAbsolutePath();
        start(port, folder);
        System.out.println("Card server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
