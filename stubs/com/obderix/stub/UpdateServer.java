/*
 * Stand-in for the update server: not part of the app. It serves, on loopback, the version JSON
 * ObderixUpdateUtils reads (verCode, verName, changeLog, md5sum, updatemode, url) at /version and
 * the package bytes that JSON names at /package, the md5sum computed from those bytes.
 */
package com.obderix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer {
    private final HttpServer server;
    private final String json;
    /** what /package serves; the md5sum stays that of the bytes given at construction */
    public volatile byte[] packageBytes;
    /** when set, /version answers with an HTML page instead of the JSON */
    public volatile boolean html = false;
    public final AtomicInteger versionRequests = new AtomicInteger();

    public UpdateServer(int verCode, int updateMode, byte[] packageBytes)
            throws IOException, NoSuchAlgorithmException {
        this.packageBytes = packageBytes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(packageBytes)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        json = "[{\"verCode\":\"" + verCode + "\",\"verName\":\"1." + verCode + "\","
                + "\"changeLog\":\"fixes for version " + verCode + "\",\"md5sum\":\"" + md5 + "\","
                + "\"updatemode\":\"" + updateMode + "\",\"url\":\"" + base() + "/package\"}]";
        server.createContext("/version", exchange -> {
            versionRequests.incrementAndGet();
            reply(exchange, (html ? "<html><body>moved</body></html>" : json).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/package", exchange -> reply(exchange, this.packageBytes));
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address Main's update check is pointed at. */
    public String versionUrl() {
        return base() + "/version";
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
