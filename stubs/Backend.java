/*
 * Stand-in for the app's web backend (the server at FbbApi.WEB_ROOT), which can't be had here.
 * Uses the JDK alone and listens on localhost only:
 *     java stubs/Backend.java PORT FOLDER
 * - POST /apiV1/NAME and /apiMpmbV1/NAME with the form field "source" ({"config":{...}}, as FbbApi writes it):
 *   {"success":true,"result":CONFIG}, with [CONFIG] for listing endpoints (get..., but not getLatest...);
 *   a source without a config gets an error.
 * - A multipart POST to the same paths: each file part is saved into FOLDER under its file name;
 *   the result names each part with its value, or with the size saved for a file.
 * - GET /files/NAME: the bytes of FOLDER/NAME, or 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Backend {
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/apiV1/", Backend::api);
        server.createContext("/apiMpmbV1/", Backend::api);
        server.createContext("/files/", Backend::file);
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + args[0] + ", files in " + folder.toAbsolutePath());
    }

    static void api(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String result = contentType.startsWith("multipart/form-data") ? saveParts(body, contentType.replaceFirst(".*boundary=", "")) : config(body);
        if (result == null) {
            send(exchange, 200, "{\"error\":true,\"errorMessage\":\"No config in the request to " + name + "\"}");
        } else {
            boolean listing = name.startsWith("get") && !name.startsWith("getLatest");
            send(exchange, 200, "{\"success\":true,\"result\":" + (listing ? "[" + result + "]" : result) + "}");
        }
    }

    /* The config of source={"config":CONFIG}, as JSON text, or null where there is none */
    static String config(String form) {
        for (String field : form.split("&")) {
            if (field.startsWith("source=")) {
                String source = URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8).trim();
                String prefix = "{\"config\":";
                return source.startsWith(prefix) ? source.substring(prefix.length(), source.length() - 1) : null;
            }
        }
        return null;
    }

    static String saveParts(String body, String boundary) throws IOException {
        StringBuilder result = new StringBuilder("{");
        for (String part : body.split("--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            String fileName = attribute(headers, "filename");
            String value;
            if (fileName != null) {
                Files.write(folder.resolve(Paths.get(fileName).getFileName()), content.getBytes(StandardCharsets.ISO_8859_1));
                value = String.valueOf(content.length());
            } else {
                value = quote(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            result.append(result.length() > 1 ? "," : "").append(quote(attribute(headers, "name"))).append(":").append(value);
        }
        return result.append("}").toString();
    }

    static String attribute(String headers, String name) {
        int start = headers.indexOf(" " + name + "=\"");
        return start < 0 ? null : headers.substring(start + name.length() + 3, headers.indexOf('"', start + name.length() + 3));
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    static void file(HttpExchange exchange) throws IOException {
        Path path = folder.resolve(Paths.get(exchange.getRequestURI().getPath().substring("/files/".length())).getFileName());
        if (Files.isRegularFile(path)) {
            byte[] bytes = Files.readAllBytes(path);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } else {
            send(exchange, 404, "{\"error\":true,\"errorMessage\":\"No such file\"}");
        }
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
