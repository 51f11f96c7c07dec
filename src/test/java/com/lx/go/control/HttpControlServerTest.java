/*
 * Exercises HttpControlServer's static helpers without a socket. Requests are parsed from a
 * StringReader, a throwing handler is wrapped by safeHandle, and a response is written into a
 * StringWriter so the exact header and body text can be compared.
 */
package com.lx.go.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class HttpControlServerTest {

    private static HttpControlServer.Request read(String text) throws Exception {
        return HttpControlServer.readRequest(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void requestBodyIsReadByItsLengthInBytes() throws Exception {
        // "é" is two bytes and "€" three, so the 10-character body is 13 bytes; XYZ is past it.
        HttpControlServer.Request request = read(
                "post /script/start?x=1 HTTP/1.1\r\ncontent-length: 13\r\n\r\n{\"a\":\"é€\"}XYZ");
        // The method is upper-cased from "post", and the query string is dropped from the path.
        assertEquals("POST", request.getMethod());
        assertEquals("/script/start", request.getPath());
        assertEquals("{\"a\":\"é€\"}", request.getBody());
    }

    @Test
    public void malformedRequestsGiveNull() throws Exception {
        // Null comes back for an empty stream, a request line with no version, a non-numeric
        // Content-Length, and a body shorter than its declared length.
        assertNull(read(""));
        assertNull(read("GET /\r\n\r\n"));
        assertNull(read("POST / HTTP/1.1\r\nContent-Length: abc\r\n\r\n"));
        assertNull(read("POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nshort"));
    }

    @Test
    public void handlerThrowBecomes500AndResponseIsWrittenWithItsByteLength() throws Exception {
        HttpControlServer.Response response = HttpControlServer.safeHandle(
                new HttpControlServer.Request("POST", "/", ""), request -> {
                    throw new IllegalStateException("broken");
                });
        assertEquals(500, response.getStatus());
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            HttpControlServer.writeResponse(writer, HttpControlServer.json(200, "{\"t\":\"é\"}"));
        }
        // Content-Length is 10 for a 9-character body because "é" takes two bytes in UTF-8.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: 10\r\nConnection: close\r\n\r\n{\"t\":\"é\"}", out.toString());
        // The exception's message becomes the error field of a JSON failure body, and the status
        // is 500.
        assertEquals("{\"success\":false,\"error\":\"broken\"}", response.getBody());
    }
}
