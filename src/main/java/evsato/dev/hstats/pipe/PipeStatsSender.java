/*
 * Wraps JSON stat payloads in an envelope carrying a sequence number, a session id and an HMAC
 * over "seq:sessionId:payload". The envelopes are written newline-delimited to a named pipe by a
 * single daemon worker thread. sendStatAsync only builds the string and enqueues it, evicting the
 * oldest entries when the bounded queue is full. The worker opens the pipe lazily and reuses the
 * handle while writes succeed. After a failed write it closes the handle and makes one fresh open
 * for the same message before dropping it. The session id and key are resolved once at class load.
 */
package evsato.dev.hstats.pipe;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends stats to HLauncher via named pipe with HMAC signatures.
 * Uses an async queue so stat collection never blocks game threads.
 */
public final class PipeStatsSender {

    /**
     * A Windows named-pipe path of the form \\.\pipe\name, which FileOutputStream opens like a
     * file.
     */
    public static final String PIPE_PATH = "\\\\.\\pipe\\HLauncherGameStats";

    /**
     * Upper bound on queued envelopes. Past it, sendStatAsync evicts from the head instead of
     * waiting.
     */
    private static final int MAX_QUEUE_CAPACITY = 10_000;
    private static final byte[] NEWLINE = "\n".getBytes(StandardCharsets.UTF_8);
    private static final BlockingQueue<String> QUEUE = new LinkedBlockingQueue<>(MAX_QUEUE_CAPACITY);
    private static final AtomicBoolean WORKER_STARTED = new AtomicBoolean(false);
    /**
     * Shared by every caller in the JVM, starting at 1. It is part of the signed text, so repeated
     * identical payloads still get distinct signatures.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(1L);

    /**
     * Static fields initialize in declaration order, so both values are set before the static
     * block below starts the worker.
     */
    private static final String sessionId = resolveSessionId();
    private static final String secretKey = resolveSecretKey();

    static {
        // Starts the worker at class load. The compareAndSet in ensureWorker turns the later calls
        // from sendStatAsync into no-ops.
        ensureWorker();
    }

    private PipeStatsSender() {
    }

    /**
     * A non-blank environment variable wins and is trimmed. Otherwise the system property is used
     * untrimmed, or the fallback literal.
     */
    private static String resolveSessionId() {
        String env = System.getenv("HSTATS_SESSION_ID");
        if (env != null && !env.isBlank()) {
            return env.trim();
        }
        return System.getProperty("hstats.sessionId", "default-session");
    }

    /**
     * Uses the same precedence as the session id. The result decides below whether envelopes carry
     * a computed HMAC.
     */
    private static String resolveSecretKey() {
        String env = System.getenv("HSTATS_SECRET_KEY");
        if (env != null && !env.isBlank()) {
            return env.trim();
        }
        return System.getProperty("hstats.secretKey", "");
    }

    /**
     * The payload is spliced raw into the data field, so it must already be a complete JSON value.
     */
    public static void sendStatAsync(String jsonPayload) {
        if (jsonPayload == null || jsonPayload.isBlank()) {
            return;
        }

        ensureWorker();
        // getAndIncrement gives each call a unique number even across threads. When calls race,
        // queue order can still differ from seq order.
        long seq = SEQUENCE.getAndIncrement();

        // For example, seq 7, session abc and payload {"k":1} sign the text 7:abc:{"k":1}.
        String signTarget = seq + ":" + sessionId + ":" + jsonPayload;
        String hmac = !secretKey.isEmpty() ? HStatsSecurity.computeHmacHex(secretKey, signTarget) : "";

        String envelope = "{\"seq\":" + seq
                + ",\"sessionId\":\"" + sessionId + "\""
                + ",\"hmac\":\"" + hmac + "\""
                + ",\"data\":" + jsonPayload + "}";

        // Never block game threads. If queue is saturated, drop oldest entry.
        while (!QUEUE.offer(envelope)) {
            // poll can return null if the worker drained the queue in the meantime. The loop then
            // simply retries offer.
            QUEUE.poll();
        }
    }

    /**
     * compareAndSet ensures at most one worker thread is ever started. The daemon flag keeps it
     * from holding the JVM open.
     */
    private static void ensureWorker() {
        if (WORKER_STARTED.compareAndSet(false, true)) {
            Thread worker = new Thread(PipeStatsSender::processQueue, "HLauncher-PipeStats-Sender");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * The pipe handle lives only in this local, so only the worker thread touches it. take blocks
     * while the queue is empty.
     */
    private static void processQueue() {
        OutputStream currentPipe = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String payload = QUEUE.take();
                byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);

                // Fast path: reuse existing pipe handle.
                if (currentPipe != null) {
                    try {
                        currentPipe.write(bytes);
                        currentPipe.write(NEWLINE);
                        currentPipe.flush();
                        // Skips the slow path once the message has been written on the existing
                        // handle.
                        continue;
                    } catch (Throwable ignored) {
                        // The broken handle is discarded, so the slow path below reopens the pipe
                        // and resends the same bytes.
                        closeQuietly(currentPipe);
                        currentPipe = null;
                    }
                }

                // Slow path: open once, then keep writing on this worker thread.
                try {
                    // Buffering lets the payload and the newline go out together on flush. The
                    // constructor throws if the path cannot be opened, leaving currentPipe null.
                    currentPipe = new BufferedOutputStream(new FileOutputStream(PIPE_PATH));
                    currentPipe.write(bytes);
                    currentPipe.write(NEWLINE);
                    currentPipe.flush();
                } catch (Throwable ignored) {
                    closeQuietly(currentPipe);
                    currentPipe = null;
                    // Drop message if launcher is unavailable.
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable ignored) {
                // Keep worker alive.
            }
        }
        // Reached only after an interrupt; releases whatever handle is still open.
        closeQuietly(currentPipe);
    }

    /**
     * Close failures are swallowed because the handle is being discarded anyway.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
