/*
 * Stand-in for the firmware server (the real one can't be had here). The app's FirmwareUpdater
 * reads ver_info.json from it and then downloads the firmware file that its "appurl" names.
 *
 * This serves the files of one folder over HTTP on 127.0.0.1: GET /ver_info.json returns the
 * folder's ver_info.json (name, version, IC, mode, update_time, appurl, new_features), with an
 * "appurl" that is a bare file name turned into this server's address of that file; GET /NAME
 * returns the file NAME of the folder. Anything else is 404.
 *
 * Start:  java stubs/FirmwareServer.java FOLDER [PORT]    (PORT 0 or none: a free port)
 * It prints "serving http://127.0.0.1:PORT/" and runs until stopped. The app is pointed at it
 * with the system property firmware.versionUrl=http://127.0.0.1:PORT/ver_info.json.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer {
    private static final Pattern APPURL = Pattern.compile("(\"appurl\"\\s*:\\s*\")([^\"]*)(\")");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]).getCanonicalFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.out.println("serving http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (!exchange.getRequestMethod().equals("GET") || name.isEmpty() || name.contains("/")
                || name.contains("\\") || !file.isFile()) {
            reply(exchange, 404, "application/octet-stream", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (!name.equals("ver_info.json")) {
            reply(exchange, 200, "application/octet-stream", body);
            return;
        }
        // A bare file name in appurl is resolved against the address the client asked for.
        Matcher m = APPURL.matcher(new String(body, StandardCharsets.UTF_8));
        StringBuffer json = new StringBuffer();
        while (m.find()) {
            String url = m.group(2);
            if (!url.contains("://")) {
                url = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + "/").resolve(url).toString();
            }
            m.appendReplacement(json, Matcher.quoteReplacement(m.group(1) + url + m.group(3)));
        }
        m.appendTail(json);
        reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
