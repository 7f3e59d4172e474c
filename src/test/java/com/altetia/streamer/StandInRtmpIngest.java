/*
 * Runs an RTMP server on a free loopback port that serves one client at a time. A daemon thread
 * accepts each socket and hands it to serve, which does the handshake and reads the connect
 * command as text. serve then either rejects the connect with an _error or passes it to accept,
 * which answers createStream and publish and then drains media. Replies are built by amf, info and
 * command and framed by message. readRate and published are volatile because the test thread sets
 * the one and reads the other while the server thread works.
 */
package com.altetia.streamer;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A minimal RTMP ingest on 127.0.0.1 for what nginx-rtmp cannot do: ask for Adobe-style
 * (Wowza/FMS "authmod=adobe") credentials (it challenges a connect that names a user, checks the
 * answer against its one account and lets a good one publish; with no account anyone may
 * publish), and take the media slower than it comes, like a poor uplink. It reads the client's
 * commands as raw text and answers with hand-built AMF0 messages.
 */
public class StandInRtmpIngest implements AutoCloseable {
    /**
     * Sent to the client in the needauth rejection; SALT and OPAQUE are also mixed into the
     * response that expected computes.
     */
    private static final String SALT = "s4lt", CHALLENGE = "ch4l", OPAQUE = "0p4q";
    private final ServerSocket server;
    /**
     * A null user means no account, so every connect goes straight to accept.
     */
    private final String user, password;
    public volatile boolean published;
    /** bytes a second taken from a publisher; 0 = as fast as it sends */
    public volatile int readRate;

    public StandInRtmpIngest(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket();
        // Accepted sockets take this small receive buffer, so when readRate slows the reading,
        // unsent media backs up on the client's side.
        server.setReceiveBufferSize(4096);
        // Port 0 lets the system pick a free port, which url reads back.
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
        Thread t = new Thread(() -> {
            // close() makes accept throw; the exception is swallowed, and this check then ends the
            // loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    // next client
                }
            }
        });
        // Daemon, so a server left open does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
    }

    public String url(String app, String key) {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/" + app + "/" + key;
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // C0 and C1: one version byte, then 1536 bytes.
        byte[] c0c1 = new byte[1537];
        in.readFully(c0c1);
        // S0 is version 3, S1 is 1536 zero bytes and S2 echoes C1; C2 is then read and not
        // checked.
        out.write(3);
        out.write(new byte[1536]);
        out.write(c0c1, 1, 1536);
        in.readFully(new byte[1536]);
        // Reads up to the tcUrl key plus whatever follows until the client pauses, so the URL with
        // its query (authmod, user, challenge, response) is in the text checked below.
        String connect = readUntil(in, "tcUrl");
        if (user == null) {
            accept(in, out);
        } else if (!connect.contains("authmod=adobe")) {
            // A connect without authmod=adobe is told that this method is required.
            command(out, "_error", 1, "NetConnection.Connect.Rejected", "[ code=403 need auth; authmod=adobe ]");
        } else if (!connect.contains("response=")) {
            // authmod is named but no response is given yet, so the reply carries the user, salt,
            // challenge and opaque the client must answer with.
            command(out, "_error", 1, "NetConnection.Connect.Rejected", "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : "
                    + "?reason=needauth&user=" + user + "&salt=" + SALT + "&challenge=" + CHALLENGE + "&opaque=" + OPAQUE);
        } else if (!connect.contains("response=" + expected(param(connect, "challenge")) + "&")) {
            command(out, "_error", 1, "NetConnection.Connect.Rejected", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=" + OPAQUE);
        } else {
            accept(in, out);
        }
    }

    /**
     * Each readUntil waits for the next command name before replying, so the replies follow the
     * client's order: connect, createStream (answered as transaction 4 with stream id 1), then
     * publish.
     */
    private void accept(DataInputStream in, OutputStream out) throws IOException {
        command(out, "_result", 1, "NetConnection.Connect.Success", "Connection succeeded.");
        readUntil(in, "createStream");
        message(out, amf("_result", 4.0, null, 1.0));
        readUntil(in, "publish");
        message(out, amf("onStatus", 0.0, null, info("NetStream.Publish.Start", "Start publishing", "status")));
        published = true;
        byte[] buffer = new byte[1024];
        // The byte count is not used; read returns -1 only when the client closes, which ends the
        // session.
        while (in.read(buffer) >= 0) {
            // media until the client leaves
            if (readRate > 0) {
                try {
                    // Paces each read as if it filled the 1024-byte buffer: at readRate 20000,
                    // 1024000 / 20000 is 51 ms.
                    Thread.sleep(1000L * buffer.length / readRate);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private String expected(String clientChallenge) {
        // Two rounds, each the Base64 of an MD5 digest: first user + salt + password, then that
        // hash + opaque + the client's challenge.
        return md5(md5(user + SALT + password) + OPAQUE + clientChallenge);
    }

    private static String param(String text, String name) {
        // Starts just past "name=" and takes only letters and digits, so the value stops at '&' or
        // any other separator.
        int i = text.indexOf(name + "=") + name.length() + 1;
        int end = i;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        return text.substring(i, end);
    }

    private static String md5(String s) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readUntil(InputStream in, String marker) throws IOException {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            seen.write(b);
            // ISO-8859-1 maps each byte to one char, so binary AMF bytes around the marker cannot
            // break the endsWith match.
            String text = new String(seen.toByteArray(), StandardCharsets.ISO_8859_1);
            if (text.endsWith(marker)) {
                // the rest of this message: wait for the client to go quiet
                try {
                    Thread.sleep(100);
                    while (in.available() > 0) {
                        seen.write(in.read());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return new String(seen.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        // The stream ended before the marker appeared; the accept loop catches this and waits for
        // the next client.
        throw new IOException("client left");
    }

    private static void command(OutputStream out, String name, int txn, String code, String description) throws IOException {
        // _error replies carry level "error", and anything else carries "status".
        message(out, amf(name, (double) txn, null, info(code, description, "_error".equals(name) ? "error" : "status")));
    }

    private static Object[] info(String code, String description, String level) {
        return new Object[]{"level", level, "code", code, "description", description};
    }

    /**
     * AMF0 encoding in order: null as marker 5, a Double as 0 plus the 8 big-endian bytes of its
     * IEEE bits, a String as 2 plus a length-prefixed string.
     */
    private static byte[] amf(Object... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                b.write(5);
            } else if (v instanceof Double) {
                b.write(0);
                long bits = Double.doubleToLongBits((Double) v);
                for (int i = 7; i >= 0; i--) {
                    b.write((int) (bits >> (8 * i)));
                }
            } else if (v instanceof String) {
                b.write(2);
                writeString(b, (String) v);
            } else {
                // Any other value is read as an Object[] of alternating keys and string values; it
                // ends with an empty key and end marker 9.
                Object[] kv = (Object[]) v;
                b.write(3);
                for (int i = 0; i < kv.length; i += 2) {
                    writeString(b, (String) kv[i]);
                    b.write(2);
                    writeString(b, (String) kv[i + 1]);
                }
                b.write(0);
                b.write(0);
                b.write(9);
            }
        }
        return b.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length is two bytes, big-endian: "live" becomes 0, 4 and then its four bytes.
        b.write(bytes.length >> 8);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
    }

    /**
     * One command message on chunk stream 3 (chunks of the default 128 bytes).
     */
    private static void message(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Type 0 header: basic header 3 (format 0, chunk stream 3), a 3-byte timestamp of 0, a
        // 3-byte length, type 20 (AMF0 command) and message stream id 0.
        m.write(new byte[]{3, 0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, 20, 0, 0, 0, 0}, 0, 12);
        // A 300-byte payload goes out as the header, 128 bytes, 0xC3, 128 bytes, 0xC3, 44 bytes,
        // where 0xC3 is a format 3 header for chunk stream 3.
        for (int off = 0; off < payload.length; off += 128) {
            if (off > 0) {
                m.write(0xC3);
            }
            m.write(payload, off, Math.min(128, payload.length - off));
        }
        out.write(m.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Ends the accept loop; a session already running keeps its own socket until the client
        // leaves.
        server.close();
    }
}
