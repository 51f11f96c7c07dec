/*
 * Opens a TCP connection to a local port and exchanges length-prefixed binary frames with the
 * control server. An outgoing frame is a message id, a length, a command code and a payload. The
 * length covers the code and the payload. An incoming frame is a message id, a length and a body
 * whose first four bytes hold a big-endian status. call numbers each request and takes the next
 * frame as its reply. Payload strings are written and read with ControlServer's own writeString
 * and readString, so both sides share one encoding.
 */
package com.lx.go.control;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A binary control-port client for tests: frames in, frames out.
 */
public final class ControlClient implements AutoCloseable {
    public final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * Ids start at 1 and grow by one per call; send alone takes whatever id it is given.
     */
    private int nextId = 1;

    public ControlClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 20-second read timeout makes read throw SocketTimeoutException instead of hanging when
        // the server stays silent.
        socket.setSoTimeout(20_000);
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    public static byte[] strings(String... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String value : values) {
            ControlServer.writeString(out, value);
        }
        return bytes.toByteArray();
    }

    public void send(int messageId, int code, byte[] payload) throws IOException {
        output.writeInt(messageId);
        // The length counts the 4-byte code plus the payload, so an empty payload is sent with
        // length 4.
        output.writeInt(4 + payload.length);
        output.writeInt(code);
        output.write(payload);
        output.flush();
    }

    /** Sends a command and returns its reply frame. */
    public Frame call(int code, byte[] payload) throws IOException {
        send(nextId++, code, payload);
        // The reply is whatever frame arrives next, not one matched by id, so replies must come
        // back in request order.
        return read();
    }

    public Frame read() throws IOException {
        int messageId = input.readInt();
        // The body size comes straight from the stream; a negative value makes the array
        // allocation throw.
        byte[] body = new byte[input.readInt()];
        input.readFully(body);
        return new Frame(messageId, body);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static final class Frame {
        public final int messageId;
        public final int status;
        private final byte[] payload;

        Frame(int messageId, byte[] body) {
            this.messageId = messageId;
            // The status is the first four body bytes read big-endian; bytes 0, 0, 1, 2 give 258.
            // A body shorter than four bytes throws ArrayIndexOutOfBoundsException.
            this.status = ((body[0] & 0xFF) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
            this.payload = java.util.Arrays.copyOfRange(body, 4, body.length);
        }

        /** The index-th string of the payload. */
        public String string(int index) throws IOException {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(payload);
            String value = "";
            // Each call decodes from the payload's start and keeps only the last string read, so
            // index 0 returns the first string and index 2 reads three strings.
            for (int i = 0; i <= index; i++) {
                value = ControlServer.readString(buffer);
            }
            return value;
        }
    }
}
