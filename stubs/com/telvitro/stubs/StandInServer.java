/*
 * Stand-in for the update server and the customer portal, on this machine. GET serves the files of
 * one folder (update manifest, data packages, APK), 404 for anything else. Every POST is the
 * customer portal, a licence server, and is refused with HTTP 403.
 * Run on its own: java -cp target/test-classes com.telvitro.stubs.StandInServer <folder> <port>
 */
package com.telvitro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    /** "METHOD path" of each request, in order, with " with credentials" when it carries Authorization. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StandInServer(File folder, int port) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path
                    + (exchange.getRequestHeaders().containsKey("Authorization") ? " with credentials" : ""));
            File file = new File(folder, path);
            byte[] body = new byte[0];
            int status = 404;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 403;
            } else if (file.isFile() && file.getCanonicalPath().startsWith(root)) {
                body = Files.readAllBytes(file.toPath());
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in update server and portal on http://127.0.0.1:" + args[1] + "/");
    }
}
