package standin.recognizer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import standin.TcpStandIn;

/**
 * STAND-IN for the speech recognition server of the recognition library (voice.example,
 * speech.example and recognizer.example, port 6061, all mapped to this machine by stubs/hosts).
 * It speaks the library's TCP protocol: 8-byte headers (type, code, 0, 0, total length as int32
 * little-endian) and JSON bodies. 30 token → 40 {code:1} when appId and appKey are given, else
 * {code:0}; 31 audio; 33 → 42 current result; 32 end → 41 final result {answer, sex}; 43 with a
 * code for a packet out of order (51) or a bad end packet (54). It cannot recognise speech: its
 * answer describes the 16 kHz 16-bit audio it received, by length and loudness.
 */
public class RecognizerStandIn {

    public static final int PORT = 6061;

    /**
     * Starts the server once per JVM; a port already bound counts as the server running.
     */
    public static synchronized void start() throws IOException {
        TcpStandIn.listen(PORT, "recognizer-stand-in", RecognizerStandIn::serve);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("recognizer stand-in on port " + PORT);
        Thread.currentThread().join();
    }

    private static void serve(Socket socket) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        String appId = null;
        boolean granted = false;
        boolean sexWanted = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                byte[] body = new byte[TcpStandIn.intLE(header, 4) - 8];
                in.readFully(body);
                int type = header[0];
                if (type == 30) {
                    JsonObject token = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    appId = text(token.get("appId"));
                    granted = !appId.isEmpty() && !text(token.get("appKey")).isEmpty();
                    sexWanted = "1".equals(text(token.get("sex")));
                    audio.reset();
                    send(out, 40, 0, "{\"code\":" + (granted ? 1 : 0) + "}");
                } else if (!granted && (type == 31 || type == 32 || type == 33)) {
                    send(out, 43, 51, "");
                } else if (type == 31) {
                    audio.write(body);
                } else if (type == 33) {
                    send(out, 42, 0, "{\"answer\":\"" + describe(audio.toByteArray()) + "\"}");
                } else if (type == 32) {
                    if (!endPacketOf(body, appId)) {
                        send(out, 43, 54, "");
                        continue;
                    }
                    byte[] pcm = audio.toByteArray();
                    String sex = sexWanted ? (pitchOf(pcm) > 165 ? "1" : "0") : "";
                    send(out, 41, 0, "{\"answer\":\"" + describe(pcm) + "\",\"sex\":\"" + sex + "\"}");
                    granted = false;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage: drop the connection
        }
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * 0x00, the appId bytes, the user id bytes, then the user id length as int32 little-endian.
     */
    private static boolean endPacketOf(byte[] body, String appId) {
        if (body.length < 5 || body[0] != 0) {
            return false;
        }
        int userIdLength = TcpStandIn.intLE(body, body.length - 4);
        int appIdLength = body.length - 5 - userIdLength;
        return userIdLength >= 0 && appIdLength >= 0
                && new String(Arrays.copyOfRange(body, 1, 1 + appIdLength), StandardCharsets.UTF_8).equals(appId);
    }

    /**
     * The length in seconds and a word for the loudness, e.g. "语音2.4秒，轻声".
     */
    public static String describe(byte[] pcm) {
        int samples = pcm.length / 2;
        double rms = rms(pcm);
        String loudness = rms < 100 ? "无声" : rms < 1000 ? "轻声" : rms < 8000 ? "正常音量" : "大声";
        return String.format(Locale.ROOT, "语音%.1f秒，%s", samples / 16000.0, loudness);
    }

    /**
     * The root mean square of the samples; 0 for no audio.
     */
    public static double rms(byte[] pcm) {
        int samples = pcm.length / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            double sample = sample(pcm, i);
            sum += sample * sample;
        }
        return samples == 0 ? 0 : Math.sqrt(sum / samples);
    }

    /**
     * A rough pitch in Hz from the zero crossings.
     */
    private static double pitchOf(byte[] pcm) {
        int samples = pcm.length / 2;
        int crossings = 0;
        for (int i = 1; i < samples; i++) {
            if ((sample(pcm, i - 1) < 0) != (sample(pcm, i) < 0)) {
                crossings++;
            }
        }
        return samples == 0 ? 0 : crossings * 16000.0 / samples / 2;
    }

    private static short sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    private static void send(OutputStream out, int type, int code, String json) throws IOException {
        TcpStandIn.send(out, type, code, 0, 0, json.getBytes(StandardCharsets.UTF_8));
    }
}
