// Stand-in for the server that hands out the privacy policy URL, which can't be had here.
// Run: java stubs/policy/PolicyServer.java PORT [URL]. GET /privacy answers {"url": URL}, or {"url": null} without a URL.
package policy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PolicyServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    }

    public static HttpServer start(int port, String url) throws Exception {
        String json = url == null ? "null" : "\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        byte[] body = ("{\"url\": " + json + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/privacy", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
