/*
 * Serves fixed responses from the JDK's built-in HttpServer on the loopback address. The port is
 * chosen when the server starts, so a test asks url() for the address after construction.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A web server on 127.0.0.1 that serves what a test gives it. */
final class LocalServer {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path with the given status and content type. */
    LocalServer serve(String path, final int status, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells the server to send no body, which is used for an empty array.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
