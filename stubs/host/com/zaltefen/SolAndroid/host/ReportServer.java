// Stand-in for the crash-report server, which can't be had here.
package com.zaltefen.SolAndroid.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash-report server, which can't be had here: on 127.0.0.1, it takes
 * ExceptionActivity's form post, keeps the decoded "stacktrace" field and prints it.
 */
public class ReportServer {
    public final List<String> reports = new ArrayList<>();
    private final HttpServer server;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String field : body.split("&"))
                if (field.startsWith("stacktrace=")) {
                    String report = URLDecoder.decode(field.substring(11), StandardCharsets.UTF_8);
                    synchronized (reports) {
                        reports.add(report);
                    }
                    System.out.println("Report server: crash report received\n" + report);
                }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/index.php";
    }

    public void stop() {
        server.stop(0);
    }
}
