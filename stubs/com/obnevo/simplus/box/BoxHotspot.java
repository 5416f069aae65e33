// Stand-in for the SIM box's side of its Wi-Fi hotspot (192.168.137.1 on a real box, never called here): a small
// HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering getdevinfo as the app's ApiTask 15 reads it,
// {"e":"0","msg":{sn, id}} from SimBox.devInfo(), and the box's admin page on every other path.
// Start: java com.obnevo.simplus.box.BoxHotspot [port] (port 0 or none: a free port), or from code
// new BoxHotspot().start(port) / stop(). Point the app at it with the appDNSSetting "boxUrl" = baseUrl()
// (read by ApiConfig.Endpoints.applyAppDns and RemoteDevicesActivity).
package com.obnevo.simplus.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BoxHotspot {

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        BoxHotspot hotspot = new BoxHotspot();
        hotspot.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BoxHotspot listening on " + hotspot.baseUrl());
    }

    /** Starts on 127.0.0.1:port (0 takes a free port) and returns the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getdevinfo", exchange -> reply(exchange, "application/json",
                "{\"e\":\"0\",\"msg\":" + SimBox.box().devInfo() + "}"));
        server.createContext("/", exchange -> reply(exchange, "text/html",
                "<html><head><title>" + SimBox.box().name + "</title></head><body id=\"networkPage\">"
                        + "Wi-Fi " + SimBox.box().hotspotName + "</body></html>"));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the app's "boxUrl" setting must hold to reach this stand-in. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
