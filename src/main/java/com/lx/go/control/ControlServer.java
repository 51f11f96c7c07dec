/*
 * Runs a TCP control endpoint that binds the first free port at or above a base port and serves
 * each accepted connection on its own thread. Up to eight leading bytes are peeked: printable text
 * that matches an HTTP method goes to HttpControlServer for a single request and response, and
 * anything else enters a length-framed binary loop that dispatches requests to the Handler.
 * Replies and server-pushed events go into a per-session queue that a dedicated writer thread
 * drains. Events are routed to the session bound to a context id or to the script owner, and the
 * wait variants block until the client answers under a negative message id. The client set, the
 * context-owner map and the script owner are shared across threads, and the latter two are guarded
 * by subscriptionLock.
 */
package com.lx.go.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ControlServer {
    private static final String TAG = "ControlServer";
    /**
     * Context id placed in the first string of lifecycle event frames, so clients can tell them
     * apart from events addressed to real contexts.
     */
    private static final String LIFECYCLE_CONTEXT_ID = "__autogo_lifecycle__";
    /**
     * With a base port of 9000, start() tries 9000 through 9049 and keeps the first one that
     * binds.
     */
    private static final int MAX_PORT_ATTEMPTS = 50;
    private static final int COMMAND_BYTES = 4;
    private static final int STATUS_BYTES = 4;
    /**
     * Must not exceed the pushback buffer size given to PushbackInputStream in handleClient, or
     * unread() of the peeked bytes would fail.
     */
    private static final int PROTOCOL_PEEK_BYTES = 8;
    /**
     * Upper bound on the frame body (command code plus payload) accepted by readFrame; a larger
     * declared length ends the connection instead of allocating.
     */
    private static final int MAX_BODY_BYTES = 10 * 1024 * 1024;
    private static final String[] HTTP_METHOD_PREFIXES = new String[]{
            "GET ",
            "POST ",
            "PUT ",
            "DELETE ",
            "PATCH ",
            "HEAD ",
            "OPTIONS "
    };

    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID_COMMAND = 1;
    public static final int STATUS_INVALID_REQUEST = 2;
    public static final int STATUS_INTERNAL_ERROR = 3;
    public static final int STATUS_JS_ERROR = 4;
    /**
     * Status of a pushed event frame, which is sent with message id 0 and a two-string payload of
     * context id and message.
     */
    public static final int STATUS_EVENT = 5;
    /**
     * Status of a pushed event that expects a reply; its message id is negative and the client
     * must echo that id back.
     */
    public static final int STATUS_EVENT_WAIT = 6;

    public static final int COMMAND_RUN_JS = 1;
    public static final int COMMAND_SHOW_UI = 2;
    public static final int COMMAND_CLOSE_UI = 3;
    public static final int COMMAND_MOVE_BALL = 4;
    public static final int COMMAND_SET_PID = 5;
    public static final int COMMAND_ALERT = 6;
    public static final int COMMAND_INPUT_ALERT = 7;
    public static final int COMMAND_TOAST = 8;
    public static final int COMMAND_BIND_AGENT = 9;
    public static final int COMMAND_AGENT_STATUS = 10;

    private final int port;
    private final Handler handler;
    private final HttpControlServer.Handler httpHandler;
    /**
     * A synchronized set; any iteration over it must hold its own monitor, as stop() and
     * findClientSession do.
     */
    private final Set<ClientSession> clients = Collections.synchronizedSet(new HashSet<>());
    private final Object subscriptionLock = new Object();
    /**
     * Maps a context id to the session that receives its events; a later binding for the same id
     * replaces the earlier one. Guarded by subscriptionLock, together with scriptOwner.
     */
    private final Map<String, ClientSession> contextOwners = new HashMap<>();
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    /**
     * Source of ids for waiting events; these stay negative so the reader loop can tell client
     * replies apart from new requests, which use non-negative ids.
     */
    private final AtomicInteger nextWaitMessageId = new AtomicInteger(Integer.MIN_VALUE);
    private volatile Runnable unexpectedStopListener;
    private ClientSession scriptOwner;

    private volatile ServerSocket serverSocket;
    private volatile boolean running;
    private volatile int boundPort;
    private Thread acceptThread;

    public ControlServer(int port, Handler handler, HttpControlServer.Handler httpHandler) {
        this.port = port;
        this.handler = handler;
        this.httpHandler = httpHandler;
    }

    /**
     * Synchronized with stop() and with the accept loop's cleanup, so serverSocket, boundPort and
     * acceptThread change together. Calling it while already running returns true without
     * rebinding.
     */
    public synchronized boolean start() {
        if (running) {
            return true;
        }
        running = true;
        ServerSocket localServerSocket = null;
        int localBoundPort = -1;
        for (int attempt = 0; attempt < MAX_PORT_ATTEMPTS; attempt++) {
            int candidatePort = port + attempt;
            ServerSocket candidateSocket = null;
            try {
                candidateSocket = new ServerSocket();
                // Reuse-address only takes effect when set before bind, which is why the socket is
                // created unbound first.
                candidateSocket.setReuseAddress(true);
                candidateSocket.bind(new InetSocketAddress(candidatePort));
                localServerSocket = candidateSocket;
                localBoundPort = candidatePort;
                break;
            } catch (IOException e) {
                // A failed candidate is closed before the next port is tried so no half-open
                // socket leaks.
                closeQuietly(candidateSocket);
                Log.w(TAG, "bind port " + candidatePort + " failed: " + e.getMessage());
            }
        }
        if (localServerSocket == null) {
            // Resets the flag set above, so a failed start leaves the server stopped and a later
            // start() can try again.
            running = false;
            Log.e(TAG, "no free port found starting from " + port);
            return false;
        }
        serverSocket = localServerSocket;
        boundPort = localBoundPort;
        // The accept loop receives its own socket reference so that, on exit, it can tell whether
        // stop() or a restart has already replaced serverSocket.
        ServerSocket acceptSocket = localServerSocket;
        acceptThread = new Thread(() -> runAcceptLoop(acceptSocket), "AutoGo-Control-Accept");
        acceptThread.start();
        return true;
    }

    public int getPort() {
        // Before start, or after a stop, this reports the configured base port rather than the
        // port actually bound.
        return running ? boundPort : port;
    }

    public boolean isRunning() {
        return running;
    }

    public void setUnexpectedStopListener(Runnable unexpectedStopListener) {
        this.unexpectedStopListener = unexpectedStopListener;
    }

    /**
     * Closing the server socket is what unblocks accept() in the accept thread; because
     * serverSocket is nulled first, that thread treats the resulting exception as a requested stop
     * and does not call the unexpected-stop listener.
     */
    public synchronized void stop() {
        running = false;
        closeQuietly(serverSocket);
        serverSocket = null;
        synchronized (clients) {
            for (ClientSession client : clients) {
                // Closing each session fails its pending waits and closes its socket, which in
                // turn makes that client's blocking read fail and end its handler thread.
                client.close();
            }
            clients.clear();
        }
        synchronized (subscriptionLock) {
            contextOwners.clear();
            scriptOwner = null;
        }
        Thread currentAcceptThread = acceptThread;
        if (currentAcceptThread != null) {
            currentAcceptThread.interrupt();
            acceptThread = null;
        }
    }

    /**
     * Accepts until running is cleared or accept throws, starting one thread per connection. The
     * listener fires only when the failure was not caused by stop(): running must still be true
     * and serverSocket must still be this loop's socket.
     */
    private void runAcceptLoop(ServerSocket currentSocket) {
        boolean shouldNotify = false;
        try {
            while (running) {
                Socket socket = currentSocket.accept();
                new Thread(() -> handleClient(socket), "AutoGo-Control-Client").start();
            }
        } catch (IOException e) {
            synchronized (this) {
                shouldNotify = running && serverSocket == currentSocket;
            }
            if (shouldNotify) {
                Log.e(TAG, "Control server stopped unexpectedly: " + e.getMessage(), e);
            }
        } finally {
            boolean shouldNotifyUnexpectedStop = false;
            synchronized (this) {
                // The identity check stops a loop for an old socket from tearing down a newer
                // socket installed by a later start().
                if (serverSocket == currentSocket) {
                    closeQuietly(serverSocket);
                    serverSocket = null;
                    shouldNotifyUnexpectedStop = shouldNotify && running;
                    running = false;
                    if (acceptThread == Thread.currentThread()) {
                        acceptThread = null;
                    }
                }
            }
            if (shouldNotifyUnexpectedStop) {
                // The listener runs outside the monitor so that it may call start() or stop()
                // without deadlocking.
                Runnable listener = unexpectedStopListener;
                if (listener != null) {
                    listener.run();
                }
            }
        }
    }

    /**
     * Both the socket and the pushback stream are closed when either protocol handler returns or
     * throws. Errors are logged only while running, to keep shutdown quiet.
     */
    private void handleClient(Socket socket) {
        try (Socket closeableSocket = socket;
             PushbackInputStream inputStream = new PushbackInputStream(
                     closeableSocket.getInputStream(),
                     PROTOCOL_PEEK_BYTES)) {
            if (looksLikeHttp(inputStream)) {
                handleHttpClient(closeableSocket, inputStream);
            } else {
                handleBinaryClient(closeableSocket, inputStream);
            }
        } catch (IOException e) {
            if (running) {
                Log.w(TAG, "Control client closed with error: " + e.getMessage());
            }
        }
    }

    /**
     * Serves exactly one HTTP exchange per connection; a request that cannot be parsed (null) is
     * answered with a 400 JSON error, and others go through safeHandle with the HTTP handler.
     */
    private void handleHttpClient(Socket socket, InputStream rawInput) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(rawInput, StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            HttpControlServer.Request request = HttpControlServer.readRequest(reader);
            HttpControlServer.writeResponse(writer, request == null
                    ? HttpControlServer.json(400, HttpControlServer.errorJson("bad request"))
                    : HttpControlServer.safeHandle(request, httpHandler));
        }
    }

    /**
     * Reads frames until the stream ends or fails. Requests run synchronously on this thread, one
     * at a time per client, while replies to waiting events are handed to the session instead of
     * the Handler. Cleanup in finally fails outstanding waits, drops every context binding owned
     * by this session and unregisters it.
     */
    private void handleBinaryClient(Socket socket, InputStream rawInput) throws IOException {
        ClientSession session = null;
        try (DataInputStream inputStream = new DataInputStream(rawInput);
             DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream())) {
            session = new ClientSession(nextClientId.getAndIncrement(), socket, outputStream);
            clients.add(session);
            while (running) {
                IncomingFrame incomingFrame = readFrame(inputStream);
                // Negative ids are only issued by nextWaitMessageId, so such a frame is a client
                // reply whose code field carries the reply status.
                if (incomingFrame.messageId < 0) {
                    session.deliverWaitResponse(incomingFrame);
                    continue;
                }
                Request request = new Request(incomingFrame.messageId, session.getClientId(), incomingFrame.code, incomingFrame.payload);
                Response response;
                try {
                    response = handler.handle(request);
                    // A handler returning null still produces a reply, so the client never waits
                    // forever on this message id.
                    if (response == null) {
                        response = Response.error(request.messageId, STATUS_INTERNAL_ERROR, "empty response");
                    }
                } catch (Throwable throwable) {
                    response = Response.error(request.messageId, STATUS_INTERNAL_ERROR, messageOf(throwable));
                }
                // Only enqueues; it throws if the session is already closed, which ends this loop
                // through the IOException branch.
                session.writeResponse(response);
            }
        } catch (EOFException eof) {
            // 客户端已关闭连接，直接结束循环读取
        } catch (IOException e) {
            if (running) {
                Log.w(TAG, "Binary control client closed with error: " + e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
                removeContextOwners(session);
                clients.remove(session);
            }
        }
    }

    /**
     * Blank ids and client ids with no live session are ignored silently. The session is looked up
     * before taking subscriptionLock, so the two locks are never held together here.
     */
    public void bindContextOwner(String contextId, int clientId) {
        if (contextId == null || contextId.trim().isEmpty()) {
            return;
        }
        ClientSession session = findClientSession(clientId);
        if (session == null) {
            return;
        }
        synchronized (subscriptionLock) {
            contextOwners.put(contextId, session);
        }
    }

    public void clearContextOwner(String contextId) {
        if (contextId == null || contextId.trim().isEmpty()) {
            return;
        }
        synchronized (subscriptionLock) {
            contextOwners.remove(contextId);
        }
    }

    /**
     * Replaces any previous script owner; an unknown client id leaves the current owner unchanged.
     */
    public void bindScriptOwner(int clientId) {
        ClientSession session = findClientSession(clientId);
        if (session == null) {
            return;
        }
        synchronized (subscriptionLock) {
            scriptOwner = session;
        }
    }

    public boolean hasScriptOwner() {
        synchronized (subscriptionLock) {
            // A closed session still referenced here counts as no owner.
            return scriptOwner != null && !scriptOwner.isClosed();
        }
    }

    /**
     * Returns true once the event is queued, not when the client has read it. On failure the
     * session is closed and unregistered; its context bindings are removed later by its reader
     * thread's cleanup.
     */
    public boolean emitMessageToContext(String contextId, String message) {
        ClientSession session;
        synchronized (subscriptionLock) {
            session = contextOwners.get(contextId);
        }
        if (session == null) {
            return false;
        }
        try {
            session.writeEvent(contextId, message);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Failed to emit JS message: " + e.getMessage());
            clients.remove(session);
            session.close();
            return false;
        }
    }

    /**
     * Blocks the calling thread for up to timeoutMillis; true only if the owning client replied
     * with STATUS_OK in time, and false for no owner, a timeout, an error status, interruption or
     * a closed session.
     */
    public boolean emitMessageToContextAndWait(String contextId, String message, long timeoutMillis) {
        ClientSession session;
        synchronized (subscriptionLock) {
            session = contextOwners.get(contextId);
        }
        if (session == null) {
            return false;
        }
        try {
            return session.writeEventAndWait(nextWaitMessageId(), contextId, message, timeoutMillis);
        } catch (IOException e) {
            Log.w(TAG, "Failed to emit waiting JS message: " + e.getMessage());
            clients.remove(session);
            session.close();
            return false;
        }
    }

    /**
     * Lifecycle events go to the script owner rather than to a context owner, using
     * LIFECYCLE_CONTEXT_ID as the context.
     */
    public boolean emitLifecycleEvent(String event) {
        ClientSession session = getScriptOwner();
        if (session == null) {
            return false;
        }
        try {
            session.writeEvent(LIFECYCLE_CONTEXT_ID, event);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Failed to emit lifecycle event: " + e.getMessage());
            clients.remove(session);
            session.close();
            return false;
        }
    }

    public boolean emitLifecycleEventAndWait(String event, long timeoutMillis) {
        ClientSession session = getScriptOwner();
        if (session == null) {
            return false;
        }
        try {
            return session.writeEventAndWait(nextWaitMessageId(), LIFECYCLE_CONTEXT_ID, event, timeoutMillis);
        } catch (IOException e) {
            Log.w(TAG, "Failed to emit waiting lifecycle event: " + e.getMessage());
            clients.remove(session);
            session.close();
            return false;
        }
    }

    /**
     * Frame layout, all big-endian: message id (4 bytes), body length (4 bytes), then a body of a
     * 4-byte code and the payload. A length of 4 gives an empty payload, and a length of 12 gives
     * an 8-byte payload.
     */
    private static IncomingFrame readFrame(DataInputStream inputStream) throws IOException {
        int messageId = inputStream.readInt();
        int length = inputStream.readInt();
        // A length under 4 leaves no room for the code; an IOException here ends the whole
        // connection, since the stream position can no longer be trusted.
        if (length < COMMAND_BYTES || length > MAX_BODY_BYTES) {
            throw new IOException("Invalid request body length: " + length);
        }
        byte[] body = new byte[length];
        // readFully blocks until the whole body arrives or throws EOFException if the client
        // disconnects mid-frame.
        inputStream.readFully(body);
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN);
        int code = buffer.getInt();
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        return new IncomingFrame(messageId, code, payload);
    }

    /**
     * Runs when a session ends, so events for its contexts and lifecycle events are no longer
     * routed to a dead connection.
     */
    private void removeContextOwners(ClientSession session) {
        synchronized (subscriptionLock) {
            Iterator<Map.Entry<String, ClientSession>> iterator = contextOwners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ClientSession> entry = iterator.next();
                if (entry.getValue() == session) {
                    iterator.remove();
                }
            }
            if (scriptOwner == session) {
                scriptOwner = null;
            }
        }
    }

    private ClientSession getScriptOwner() {
        synchronized (subscriptionLock) {
            if (scriptOwner == null || scriptOwner.isClosed()) {
                return null;
            }
            return scriptOwner;
        }
    }

    /**
     * Hands out ids from Integer.MIN_VALUE upward through -1, then wraps back to
     * Integer.MIN_VALUE, so every id stays negative. For example, when the counter holds -1 the
     * call returns -1 and stores MIN_VALUE. The CAS loop retries if another thread advanced the
     * counter first.
     */
    private int nextWaitMessageId() {
        while (true) {
            int current = nextWaitMessageId.get();
            int next = current == -1 ? Integer.MIN_VALUE : current + 1;
            if (nextWaitMessageId.compareAndSet(current, next)) {
                return current;
            }
        }
    }

    private ClientSession findClientSession(int clientId) {
        synchronized (clients) {
            for (ClientSession client : clients) {
                if (client.getClientId() == clientId) {
                    return client;
                }
            }
        }
        return null;
    }

    /**
     * Writes one complete frame and flushes it. The length field counts the status plus the
     * payload, so a 10-byte payload is sent with length 14. A null payload is sent as empty. Only
     * the session writer thread calls this, which keeps frames from interleaving.
     */
    private static void writeFrame(DataOutputStream outputStream, int messageId, int status, byte[] payload) throws IOException {
        byte[] safePayload = payload == null ? new byte[0] : payload;
        outputStream.writeInt(messageId);
        outputStream.writeInt(STATUS_BYTES + safePayload.length);
        outputStream.writeInt(status);
        outputStream.write(safePayload);
        outputStream.flush();
    }

    /**
     * Wraps the request payload without copying, so reads through the buffer advance only the
     * buffer's position.
     */
    public static ByteBuffer payloadBuffer(Request request) {
        return ByteBuffer.wrap(request.payload).order(ByteOrder.BIG_ENDIAN);
    }

    public static int readInt(ByteBuffer buffer) throws IOException {
        ensureRemaining(buffer, Integer.BYTES);
        return buffer.getInt();
    }

    /**
     * Reads a 4-byte big-endian length followed by that many UTF-8 bytes; for example 00 00 00 02
     * 68 69 yields "hi". A negative length or one past the buffer end throws instead of reading.
     */
    public static String readString(ByteBuffer buffer) throws IOException {
        ensureRemaining(buffer, Integer.BYTES);
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encodes one length-prefixed string; a null value is encoded as a zero-length string, four
     * zero bytes. Returns an empty array if the stream reports an IOException.
     */
    public static byte[] singleStringPayload(String value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
            writeString(outputStream, value);
            outputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Layout used for event frames: the context id, then the message, each length-prefixed.
     */
    public static byte[] twoStringPayload(String first, String second) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
            writeString(outputStream, first);
            writeString(outputStream, second);
            outputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static void writeString(DataOutputStream outputStream, String value) throws IOException {
        // Null and the empty string encode identically, so a reader cannot tell them apart.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        outputStream.writeInt(bytes.length);
        outputStream.write(bytes);
    }

    public static Response ok(int messageId) {
        return new Response(messageId, STATUS_OK, new byte[0]);
    }

    public static Response ok(int messageId, String payload) {
        return new Response(messageId, STATUS_OK, singleStringPayload(payload));
    }

    public static Response error(int messageId, int status, String message) {
        return new Response(messageId, status, singleStringPayload(message));
    }

    private static void ensureRemaining(ByteBuffer buffer, int required) throws IOException {
        if (buffer.remaining() < required) {
            throw new IOException("Unexpected end of payload");
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g. a
     * message-less NullPointerException yields "NullPointerException".
     */
    private static String messageOf(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * A single read may return fewer than eight bytes; all that were read are pushed back, so the
     * chosen handler sees the stream from its first byte. End of stream (or zero bytes) selects
     * the binary path, where the first readInt then throws EOFException.
     */
    private static boolean looksLikeHttp(PushbackInputStream inputStream) throws IOException {
        byte[] initialBytes = new byte[PROTOCOL_PEEK_BYTES];
        int readBytes = inputStream.read(initialBytes);
        if (readBytes <= 0) {
            return false;
        }
        inputStream.unread(initialBytes, 0, readBytes);
        return hasHttpMethodPrefix(initialBytes, readBytes);
    }

    private static boolean hasHttpMethodPrefix(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            // Binary frames begin with a 4-byte message id, which for small ids starts with a zero
            // byte, so any byte outside printable ASCII rules out HTTP at once.
            if (value < 0x20 || value > 0x7E) {
                return false;
            }
        }
        String prefix = new String(bytes, 0, length, StandardCharsets.US_ASCII);
        for (String httpMethodPrefix : HTTP_METHOD_PREFIXES) {
            // Matching works in both directions: a short read such as "GE" matches because "GET "
            // starts with it, and a full "GET /ind" matches because it starts with "GET ".
            if (httpMethodPrefix.startsWith(prefix) || prefix.startsWith(httpMethodPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on the client's reader thread for each request frame; the returned Response is queued
     * back to the same client with the request's message id.
     */
    public interface Handler {
        Response handle(Request request);
    }

    /**
     * The code holds the command for requests and the reply status for answers to waiting events.
     */
    private static final class IncomingFrame {
        private final int messageId;
        private final int code;
        private final byte[] payload;

        private IncomingFrame(int messageId, int code, byte[] payload) {
            this.messageId = messageId;
            this.code = code;
            this.payload = payload == null ? new byte[0] : payload;
        }
    }

    private static final class OutgoingFrame {
        private final int messageId;
        private final int status;
        private final byte[] payload;

        private OutgoingFrame(int messageId, int status, byte[] payload) {
            this.messageId = messageId;
            this.status = status;
            this.payload = payload == null ? new byte[0] : payload;
        }
    }

    /**
     * Request fields are filled from one incoming frame plus the id of the session that sent it;
     * the payload array is shared rather than copied.
     */
    public static final class Request {
        private final int messageId;
        private final int clientId;
        private final int command;
        private final byte[] payload;

        private Request(int messageId, int clientId, int command, byte[] payload) {
            this.messageId = messageId;
            this.clientId = clientId;
            this.command = command;
            this.payload = payload;
        }

        public int getMessageId() {
            return messageId;
        }

        public int getCommand() {
            return command;
        }

        public int getClientId() {
            return clientId;
        }

        public byte[] getPayload() {
            return payload;
        }
    }

    /**
     * Built only through the ok and error factories; the message id must echo the request's so the
     * client can match the reply.
     */
    public static final class Response {
        private final int messageId;
        private final int status;
        private final byte[] payload;

        private Response(int messageId, int status, byte[] payload) {
            this.messageId = messageId;
            this.status = status;
            this.payload = payload;
        }

        private static Response error(int messageId, int status, String message) {
            return ControlServer.error(messageId, status, message);
        }
    }

    /**
     * One-shot rendezvous between a thread blocked in writeEventAndWait and the reader thread
     * delivering the reply. complete() writes status and payload before counting down, so the
     * awaiting thread sees them once await returns true.
     */
    private static final class PendingWait {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile int status = STATUS_INTERNAL_ERROR;
        private volatile byte[] payload = new byte[0];

        private boolean await(long timeout, TimeUnit unit) throws InterruptedException {
            return latch.await(timeout, unit);
        }

        private void complete(int status, byte[] payload) {
            this.status = status;
            this.payload = payload == null ? new byte[0] : payload;
            latch.countDown();
        }

        private boolean isOk() {
            return status == STATUS_OK;
        }
    }

    /**
     * One binary connection. The reader thread and any emitting threads only enqueue, and the
     * writer thread started in the constructor is the only one writing to the socket, so whole
     * frames are never interleaved. The closed flag is set once and makes further enqueues fail.
     */
    private static final class ClientSession {
        private final int clientId;
        private final Socket socket;
        private final DataOutputStream output;
        private final LinkedBlockingQueue<OutgoingFrame> outgoingFrames = new LinkedBlockingQueue<>();
        private final ConcurrentHashMap<Integer, PendingWait> pendingWaits = new ConcurrentHashMap<>();
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final Thread writerThread;

        private ClientSession(int clientId, Socket socket, DataOutputStream output) {
            this.clientId = clientId;
            this.socket = socket;
            this.output = output;
            this.writerThread = new Thread(this::runWriterLoop, "AutoGo-Control-Writer-" + clientId);
            this.writerThread.start();
        }

        private int getClientId() {
            return clientId;
        }

        private boolean isClosed() {
            return closed.get();
        }

        private void writeResponse(Response response) throws IOException {
            enqueueFrame(new OutgoingFrame(response.messageId, response.status, response.payload));
        }

        private void writeEvent(String contextId, String message) throws IOException {
            // Event frames use message id 0, which clients do not answer.
            enqueueFrame(new OutgoingFrame(0, STATUS_EVENT, twoStringPayload(contextId, message)));
        }

        private boolean writeEventAndWait(int messageId, String contextId, String message, long timeoutMillis) throws IOException {
            PendingWait pendingWait = new PendingWait();
            // The wait is registered before the frame is queued, so a reply that arrives
            // immediately still finds it.
            pendingWaits.put(messageId, pendingWait);
            boolean completed = false;
            try {
                enqueueFrame(new OutgoingFrame(messageId, STATUS_EVENT_WAIT, twoStringPayload(contextId, message)));
                // Timeouts below 1 ms are raised to 1 ms, so a timeout of 0 or less still waits
                // briefly instead of failing at once.
                if (pendingWait.await(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                    completed = pendingWait.isOk();
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller; the method then returns false.
                Thread.currentThread().interrupt();
            } finally {
                // The two-argument remove deletes only this call's own entry, never one registered
                // later under the same id after the counter wraps.
                pendingWaits.remove(messageId, pendingWait);
            }
            return completed;
        }

        private void deliverWaitResponse(IncomingFrame frame) {
            // Removing the entry makes delivery one-shot; a reply arriving after a timeout finds
            // nothing and is dropped.
            PendingWait pendingWait = pendingWaits.remove(frame.messageId);
            if (pendingWait != null) {
                pendingWait.complete(frame.code, frame.payload);
            }
        }

        /**
         * Can run more than once, from the reader's cleanup, from emit failures or from the
         * writer; the CAS keeps the interrupt to the first call. Pending waits are failed so their
         * callers wake immediately with false instead of sleeping until their timeout.
         */
        private void close() {
            if (closed.compareAndSet(false, true)) {
                writerThread.interrupt();
            }
            for (PendingWait pendingWait : pendingWaits.values()) {
                pendingWait.complete(STATUS_INTERNAL_ERROR, singleStringPayload("session closed"));
            }
            pendingWaits.clear();
            closeQuietly(socket);
        }

        private void enqueueFrame(OutgoingFrame frame) throws IOException {
            // Fails fast once the session is closed, which emit callers treat as a dead client.
            if (closed.get()) {
                throw new IOException("session closed");
            }
            if (!outgoingFrames.offer(frame)) {
                throw new IOException("failed to enqueue outgoing frame");
            }
        }

        /**
         * Sends queued frames in order until the session closes. Interruption ends the loop, so
         * frames still queued at close are discarded. A write error closes the whole session,
         * which also closes the socket and ends the reader.
         */
        private void runWriterLoop() {
            try {
                while (!closed.get()) {
                    OutgoingFrame frame = outgoingFrames.take();
                    writeFrame(output, frame.messageId, frame.status, frame.payload);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                Log.w(TAG, "Failed to write control frame: " + e.getMessage());
                close();
            }
        }
    }
}
