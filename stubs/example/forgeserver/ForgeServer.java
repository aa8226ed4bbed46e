/*
 * Stand-in for the game's server at https://forge-server.example, which can't be had here. It
 * answers HEAD and GET over HTTPS on 127.0.0.1 port 443 with the files of a folder, and 404 for
 * what the folder lacks. Its key is the default SSL context's, which the build names with
 * javax.net.ssl.keyStore; the hosts file beside this folder sends the server's host here.
 */
package example.forgeserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class ForgeServer {
    private ForgeServer() { }

    /** Serves folder until the returned server is stopped. */
    public static HttpsServer start(Path folder) throws IOException, NoSuchAlgorithmException {
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            // normalize and startsWith keep ".." from reaching outside the folder.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
