/*
 * Parses one HTTP request from a reader and writes one JSON response with Connection: close.
 * readRequest returns a Request holding the upper-cased method, the path without its query string
 * and the body text, or null for anything malformed. safeHandle runs a Handler and turns
 * exceptions and null results into 500 responses. writeResponse serialises a Response with its
 * UTF-8 byte length.
 */
package com.lx.go.control;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The HTTP side of the control port: one request and one JSON response per connection.
 */
public final class HttpControlServer {

    /**
     * Upper limit on the declared Content-Length; a larger value gives null before any body is
     * read.
     */
    private static final int MAX_BODY_BYTES = 1024 * 1024;

    private HttpControlServer() {
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /**
     * Reads the request line, the headers and a body of Content-Length bytes. Returns null for a
     * malformed request.
     */
    public static Request readRequest(BufferedReader reader) throws IOException {
        String requestLine = reader.readLine();
        // A null line from a closed stream yields no parts, which fails the count check; "GET /a
        // HTTP/1.1" splits into three parts, while "GET /a b HTTP/1.1" gives four and is rejected.
        String[] parts = requestLine == null ? new String[0] : requestLine.trim().split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            return null;
        }
        int contentLength = 0;
        String line;
        // Headers end at the first empty line. Only Content-Length is kept, and a later duplicate
        // overrides an earlier one.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        // A null line means the stream ended before the blank line that closes the headers.
        if (line == null || contentLength < 0 || contentLength > MAX_BODY_BYTES) {
            return null;
        }
        // The length counts UTF-8 bytes, so characters are read until their encoding fills it.
        StringBuilder body = new StringBuilder();
        int bytes = 0;
        while (bytes < contentLength) {
            int c = reader.read();
            if (c == -1) {
                return null;
            }
            body.append((char) c);
            // "é" (U+00E9) counts 2 and "€" (U+20AC) counts 3; each half of a surrogate pair
            // counts 2, so a four-byte character totals 4.
            bytes += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        // Upper-casing lets "post" match "POST", and dropping the query string routes
        // "/script/stop?x=1" as "/script/stop".
        return new Request(parts[0].toUpperCase(Locale.ROOT),
                query >= 0 ? path.substring(0, query) : path, body.toString());
    }

    public static void writeResponse(BufferedWriter writer, Response response) throws IOException {
        // The header uses the UTF-8 byte count, not the string length; the two differ once the
        // body holds non-ASCII text.
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        writer.write("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
        writer.write("Content-Type: application/json; charset=utf-8\r\n");
        writer.write("Content-Length: " + body.length + "\r\n");
        writer.write("Connection: close\r\n\r\n");
        writer.write(response.body);
        writer.flush();
    }

    public static Response json(int status, String body) {
        return new Response(status, body);
    }

    public static String errorJson(String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("success", false);
            // A null message becomes "", so the error field is present even then.
            object.put("error", message == null ? "" : message);
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    /**
     * A handler that throws or returns nothing gives a 500.
     */
    public static Response safeHandle(Request request, Handler handler) {
        try {
            Response response = handler.handle(request);
            return response == null ? json(500, errorJson("empty response")) : response;
        } catch (Exception e) {
            String message = e.getMessage();
            // An exception without a message reports its class name, e.g. "NullPointerException".
            return json(500, errorJson(message == null ? e.getClass().getSimpleName() : message));
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            default:
                // Other statuses below 500, such as 401, get the generic phrase "Error".
                return status >= 500 ? "Internal Server Error" : "Error";
        }
    }

    public static final class Request {
        private final String method;
        private final String path;
        private final String body;

        public Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }

        public String getBody() {
            return body;
        }
    }

    public static final class Response {
        private final int status;
        private final String body;

        private Response(int status, String body) {
            this.status = status;
            // A null body is stored as "", so writeResponse can encode it without a null check.
            this.body = body == null ? "" : body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }
}
