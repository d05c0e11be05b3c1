/*
 * Serves one fixed status and body for every request on a loopback port the system chooses,
 * because port 0 is requested. url gives that address and close stops the server at once.
 */
package com.solmelia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** A local HTTP server on 127.0.0.1 that answers every request with one status and body. */
public class LocalHttp implements AutoCloseable {
    private final HttpServer server;

    public LocalHttp(int status, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // -1 tells the server no body follows; otherwise the exact length is announced.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
