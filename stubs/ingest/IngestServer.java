// Stand-in for the session replay ingest server: stores each uploaded file under DIR/<deviceId>/<file name>.
// Start: java stubs/ingest/IngestServer.java PORT DIR
package ingest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class IngestServer {

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
            String deviceId = exchange.getRequestHeaders().getFirst("X-Device-Id");
            String name = exchange.getRequestHeaders().getFirst("X-File-Name");
            int status = 401;
            if (apiKey != null && !apiKey.isEmpty()) {
                Path file = dir.resolve(deviceId).resolve(name);
                Files.createDirectories(file.getParent());
                Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("stored " + file + " (" + Files.size(file) + " bytes)");
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

}
