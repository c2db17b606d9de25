/*
 * Stand-in for the speech synthesis server that the synthesize library reaches at
 * synthesis.example:6062 (stubs/hosts maps it to this machine). It speaks the library's packet
 * protocol: 30 token request -> 40; 31 text piece -> 41 {order, data: base64 audio}; 32 cancel;
 * 33/34 load/unload a voice model -> 43/44; 42 errors with the code in header byte 1. It can't make
 * a voice: each piece's audio is a plain WAV tone whose length follows the length of its text and
 * its speedRate.
 */
package standin.synthesizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import standin.TcpStandIn;

public class SynthesizerServer {

    private static final int PORT = 6062;
    private static final int MILLIS_PER_CHAR = 100;

    // kept in the JVM's properties: a test's class loader may see the server another one runs
    @SuppressWarnings("unchecked")
    private static final Set<String> models = (Set<String>) System.getProperties().computeIfAbsent(
            "standin.synthesizer.models", key -> Collections.synchronizedSet(new HashSet<String>()));
    private static final AtomicInteger sessions = new AtomicInteger();
    private static volatile String lastVoice;

    /**
     * Starts the server once per JVM; a port already bound means it is running.
     */
    public static synchronized void start() throws IOException {
        TcpStandIn.listen(PORT, "synthesizer-server", SynthesizerServer::serve);
    }

    /**
     * @return whether a voice model with this engine name is loaded
     */
    public static boolean hasModel(String engineName) {
        return models.contains(engineName);
    }

    /**
     * @return the voice model (modelNumber of the session's token) that the last piece was spoken with
     */
    public static String lastVoice() {
        return lastVoice;
    }

    /**
     * @return the number of client connections still open
     */
    public static int openSessions() {
        return sessions.get();
    }

    private static void serve(Socket socket) {
        sessions.incrementAndGet();
        boolean granted = false;
        boolean cancelled = false;
        String voice = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                byte[] body = new byte[TcpStandIn.intLE(head, 4) - 8];
                in.readFully(body);
                switch (head[0]) {
                    case 30:
                        JSONObject token = new JSONObject(new String(body, "UTF-8"));
                        granted = !token.optString("appId").isEmpty() && !token.optString("appKey").isEmpty();
                        voice = token.optString("modelNumber");
                        send(out, 40, 0, new byte[]{(byte) (granted ? 1 : 0)});
                        break;
                    case 31:
                        if (!granted) {
                            send(out, 42, 51, new byte[0]);
                        } else if (!cancelled) {
                            synthesize(out, new JSONObject(new String(body, "UTF-8")));
                            lastVoice = voice;
                        }
                        break;
                    case 32:
                        cancelled = true;
                        break;
                    case 33:
                    case 34:
                        String engineName = new JSONObject(new String(body, "UTF-8")).optString("engineName");
                        if (engineName.isEmpty()) {
                            send(out, 42, 57, new byte[0]);
                        } else if (head[0] == 33) {
                            models.add(engineName);
                            send(out, 43, 0, body);
                        } else {
                            models.remove(engineName);
                            send(out, 44, 0, body);
                        }
                        break;
                    default:
                        send(out, 42, 0, new byte[0]);
                        break;
                }
            }
        } catch (IOException | JSONException e) {
            // the client closed the session, or sent what this server can't read
        } finally {
            sessions.decrementAndGet();
        }
    }

    private static void synthesize(OutputStream out, JSONObject piece) throws IOException, JSONException {
        String text = piece.optString("text").trim();
        if (text.isEmpty()) {
            send(out, 42, 54, new byte[0]);
            return;
        }
        // speedRate 100 is normal speed; 200 speaks twice as fast
        int millis = text.length() * MILLIS_PER_CHAR * 100 / Math.max(1, piece.optInt("speedRate", 100));
        byte[] wav = tone(piece.optInt("samplingRate", 16000), millis);
        byte[] audio = new byte[4 + wav.length];
        putLittleEndian(audio, 0, wav.length);
        System.arraycopy(wav, 0, audio, 4, wav.length);
        JSONObject packet = new JSONObject();
        packet.put("order", piece.getInt("order"));
        packet.put("data", Base64.getEncoder().encodeToString(audio));
        send(out, 41, 0, packet.toString().getBytes("UTF-8"));
    }

    /**
     * A 16-bit mono WAV of a 440 Hz tone.
     */
    private static byte[] tone(int sampleRate, int millis) {
        int samples = sampleRate / 1000 * millis;
        byte[] wav = new byte[44 + samples * 2];
        wav[0] = 'R'; wav[1] = 'I'; wav[2] = 'F'; wav[3] = 'F';
        putLittleEndian(wav, 4, wav.length - 8);
        wav[8] = 'W'; wav[9] = 'A'; wav[10] = 'V'; wav[11] = 'E';
        wav[12] = 'f'; wav[13] = 'm'; wav[14] = 't'; wav[15] = ' ';
        putLittleEndian(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putLittleEndian(wav, 24, sampleRate);
        putLittleEndian(wav, 28, sampleRate * 2);
        wav[32] = 2;
        wav[34] = 16;
        wav[36] = 'd'; wav[37] = 'a'; wav[38] = 't'; wav[39] = 'a';
        putLittleEndian(wav, 40, samples * 2);
        for (int i = 0; i < samples; i++) {
            short value = (short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 8000);
            wav[44 + 2 * i] = (byte) value;
            wav[45 + 2 * i] = (byte) (value >> 8);
        }
        return wav;
    }

    private static void send(OutputStream out, int type, int code, byte[] body) throws IOException {
        TcpStandIn.send(out, type, code, 0x04, 0, body);
    }

    private static void putLittleEndian(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
