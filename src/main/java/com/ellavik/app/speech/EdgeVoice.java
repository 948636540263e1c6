package com.ellavik.app.speech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Microsoft's neural voices, read over the browser's read-aloud socket (the protocol the edge-tts
 * library speaks): a speech.config and an SSML message go up, the MP3 comes down in binary
 * messages with an "audio" path, and turn.end closes the turn. The endpoint is the setting
 * {@code ellavik.edge.url} (a system property) when it is given.
 */
final class EdgeVoice {
    static final String TOKEN = "6A5AA1D4EAFF4E9FB37E23D68491D6F4";
    static final String CHROMIUM = "130.0.2849.68";
    private static final String URL = "wss://speech.platform.bing.com/consumer/speech/synthesize/readaloud/edge/v1";
    private static final Pattern VOICE = Pattern.compile("[a-z]{2,3}-[A-Z]{2}-\\w+Neural");
    private static final int TRIES = 3;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().build();

    /** Microsoft's refusal of the request itself: the handshake answered with its HTTP status. */
    static final class Refused extends IOException {
        Refused(int code) { super("HTTP " + code); }
    }

    private EdgeVoice() {}

    static boolean is(String voice) {
        return voice != null && VOICE.matcher(voice).matches();
    }

    static boolean refused(Throwable t) {
        for (; t != null; t = t.getCause()) if (t instanceof Refused) return true;
        return false;
    }

    static int synthesize(String text, String voice, File out, BooleanSupplier waited) throws Exception {
        return synthesize(text, voice, 0, 0, out, waited, null);
    }

    /** Writes the MP3 to out, and to live as it arrives; returns the number of tries. A try that
     *  fails after live has bytes is not repeated. A start waiting for the clip shortens the wait. */
    static int synthesize(String text, String voice, int ratePct, int volumePct, File out,
                          BooleanSupplier waited, StreamingClip live) throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                once(text, voice, ratePct, volumePct, out, waited.getAsBoolean() ? 5 : 15, live);
                return tries;
            } catch (Exception e) {
                if (tries >= TRIES || refused(e) || (live != null && live.size() > 0)) throw e;
            }
        }
    }

    private static void once(String text, String voice, int ratePct, int volumePct, File out,
                             int timeoutS, StreamingClip live) throws Exception {
        LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
        WebSocket ws = CLIENT.newWebSocket(new Request.Builder().url(url())
                .header("Origin", "chrome-extension://jdiccldimpdaibmpdkjnbmckianbfold")
                .header("User-Agent", "Mozilla/5.0 Chrome/" + CHROMIUM + " Edg/" + CHROMIUM).build(),
                new WebSocketListener() {
                    @Override public void onMessage(WebSocket s, String m) { got.add(m); }
                    @Override public void onMessage(WebSocket s, ByteString b) { got.add(b); }
                    @Override public void onFailure(WebSocket s, Throwable t, Response r) {
                        got.add(r != null && r.code() != 101 ? new Refused(r.code()) : t);
                    }
                    @Override public void onClosed(WebSocket s, int code, String reason) {
                        got.add(new IOException("closed " + code + " " + reason));
                    }
                });
        try (OutputStream file = new FileOutputStream(out)) {
            ws.send("X-Timestamp:" + stamp() + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                    + "Path:speech.config\r\n\r\n{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":"
                    + "{\"sentenceBoundaryEnabled\":\"false\",\"wordBoundaryEnabled\":\"false\"},"
                    + "\"outputFormat\":\"audio-24khz-48kbitrate-mono-mp3\"}}}}");
            ws.send("X-RequestId:" + UUID.randomUUID().toString().replace("-", "")
                    + "\r\nContent-Type:application/ssml+xml\r\nX-Timestamp:" + stamp() + "Z\r\nPath:ssml\r\n\r\n"
                    + ssml(text, voice, ratePct, volumePct));
            int bytes = 0;
            while (true) {
                Object m = got.poll(timeoutS, TimeUnit.SECONDS);
                if (m == null) throw new IOException("no answer in " + timeoutS + " s");
                if (m instanceof Exception) throw (Exception) m;
                if (m instanceof String) {
                    if (((String) m).contains("Path:turn.end")) break;
                    continue;
                }
                byte[] b = ((ByteString) m).toByteArray();
                if (b.length < 2) continue;
                int head = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
                if (2 + head > b.length) continue;
                if (!new String(b, 2, head, StandardCharsets.UTF_8).contains("Path:audio")) continue;
                int n = b.length - 2 - head;
                file.write(b, 2 + head, n);
                if (live != null) live.write(b, 2 + head, n);
                bytes += n;
            }
            if (bytes == 0) throw new IOException("no audio");
        } finally {
            ws.close(1000, null);
        }
    }

    private static String url() throws Exception {
        String base = System.getProperty("ellavik.edge.url", URL);
        return base + "?TrustedClientToken=" + TOKEN + "&Sec-MS-GEC=" + gec(System.currentTimeMillis())
                + "&Sec-MS-GEC-Version=1-" + CHROMIUM + "&ConnectionId=" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The request's clock token: the Windows file time, rounded down to five minutes, with the
     *  client token, hashed. */
    static String gec(long nowMs) throws Exception {
        long ticks = (nowMs / 1000 + 11644473600L);
        ticks -= ticks % 300;
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest((ticks * 10_000_000L + TOKEN).getBytes(StandardCharsets.US_ASCII));
        StringBuilder s = new StringBuilder();
        for (byte x : h) s.append(String.format(Locale.ROOT, "%02X", x));
        return s.toString();
    }

    static String ssml(String text, String voice, int ratePct, int volumePct) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='en-US'>"
                + "<voice name='" + voice + "'><prosody pitch='+0Hz' rate='" + Prosody.ssml(ratePct) + "' volume='"
                + Prosody.ssml(volumePct) + "'>" + escaped + "</prosody></voice></speak>";
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT+0000 (Coordinated Universal Time)'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
