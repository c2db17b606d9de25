package standin.asrserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import standin.TcpStandIn;
import standin.recognizer.RecognizerStandIn;

/**
 * STAND-IN for the app's own recognition and reading-check server, asr-server.example:10905
 * (mapped to this machine by stubs/hosts). It speaks the app's TCP protocol: 8-byte headers (type,
 * code, 0, version 1, total length as int32 little-endian) and JSON bodies. 30 token {appId,
 * appKey, userId, dictationType} → 40 when appId and appKey are given, else 42 with code 1; 31
 * audio; 33 → 43 partial {answer}; 32 end {text, textNum, taskId} → 44 final {answer}; 34 revokes
 * the token; a packet before the token → 42 with code 2. Dictation (type 0) answers like the
 * recognition stand-in, describing the 16 kHz 16-bit audio by length and loudness. The reading
 * check (type 1) passes a reading at least 0.15 s per character of the text (1 s at least) and at
 * normal volume or louder, else answers 41 {code, msg}; a passed reading is stored with the voice
 * server (voice.example:6080, audio/post/file, under the task id of the end packet), whose progress
 * and voice training count the readings.
 */
public class AsrServerStandIn {

    public static final int PORT = 10905;

    private static final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * Starts the server once per JVM; a port already bound counts as the server running.
     */
    public static synchronized void start() throws IOException {
        TcpStandIn.listen(PORT, "asr-server-stand-in", socket -> {
            connections.add(socket);
            serve(socket);
        });
    }

    /**
     * Cuts every open connection, as a lost network would.
     */
    public static void dropConnections() throws IOException {
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("asr-server stand-in on port " + PORT);
        Thread.currentThread().join();
    }

    private static void serve(Socket socket) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean granted = false;
        int dictationType = 0;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                if (header[3] != 1) {
                    return;
                }
                byte[] body = new byte[TcpStandIn.intLE(header, 4) - 8];
                in.readFully(body);
                int type = header[0];
                if (type == 30) {
                    JsonObject token = json(body);
                    granted = !text(token.get("appId")).isEmpty() && !text(token.get("appKey")).isEmpty();
                    dictationType = token.has("dictationType") ? token.get("dictationType").getAsInt() : 0;
                    audio.reset();
                    send(out, granted ? 40 : 42, granted ? 0 : 1, "");
                } else if (type == 34) {
                    granted = false;
                } else if (!granted) {
                    send(out, 42, 2, "");
                } else if (type == 31) {
                    audio.write(body);
                } else if (type == 33) {
                    send(out, 43, 0, answer(audio.toByteArray()));
                } else if (type == 32) {
                    byte[] pcm = audio.toByteArray();
                    JsonObject end = dictationType == 1 ? json(body) : null;
                    String failure = end == null ? null : check(pcm, text(end.get("text")));
                    if (failure != null) {
                        send(out, 41, 0, failure);
                    } else {
                        if (end != null) {
                            store(end, pcm);
                        }
                        send(out, 44, 0, answer(pcm));
                    }
                    granted = false;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage: drop the connection
        } finally {
            connections.remove(socket);
        }
    }

    /**
     * The 41 body for a reading that is too short or too quiet, or null when it passes.
     */
    private static String check(byte[] pcm, String text) {
        int samples = pcm.length / 2;
        if (samples / 16000.0 < Math.max(1.0, 0.15 * text.length())) {
            return "{\"code\":1,\"msg\":\"录音过短\"}";
        }
        if (RecognizerStandIn.rms(pcm) < 1000) {
            return "{\"code\":2,\"msg\":\"声音太小\"}";
        }
        return null;
    }

    /**
     * Hands a passed reading to the voice server; without one (not running) the reading is only checked.
     */
    private static void store(JsonObject end, byte[] pcm) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://voice.example:6080/info/api/v1/audio/post/file").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "taskId=" + URLEncoder.encode(text(end.get("taskId")), "UTF-8")
                    + "&txtStr=" + URLEncoder.encode(text(end.get("text")), "UTF-8")
                    + "&fileName=" + text(end.get("textNum")) + ".pcm"
                    + "&audioStr=" + URLEncoder.encode(Base64.getEncoder().encodeToString(pcm), "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // no voice server here
        }
    }

    private static String answer(byte[] pcm) {
        JsonObject answer = new JsonObject();
        answer.addProperty("answer", RecognizerStandIn.describe(pcm));
        return answer.toString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static void send(OutputStream out, int type, int code, String json) throws IOException {
        TcpStandIn.send(out, type, code, 0, 1, json.getBytes(StandardCharsets.UTF_8));
    }
}
