package com.ellavik.app.speech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The clips on disk, by source: a sentence clip is made by the maker, anything else downloaded.
 * One source is fetched once at a time, however many ask; a file is written under a temporary
 * name and renamed when whole, so a non-empty file in the cache is a complete one.
 */
final class ClipCache {
    /** Makes a sentence clip into a file. */
    interface Maker {
        void make(TtsClip clip, File into) throws Exception;
    }

    private final File dir;
    private final Maker maker;
    private final Map<String, FutureTask<File>> fetching = new ConcurrentHashMap<>();

    ClipCache(File dir, Maker maker) {
        this.dir = dir;
        this.maker = maker;
    }

    /** Where a source's clip is kept: its clip id, or a hash of its address. */
    File fileFor(String src) {
        String id = TtsClip.idOf(src);
        String name = id != null ? "tts-" + id.replaceAll("[^A-Za-z0-9._-]", "_") : "url-" + sha1(src);
        return new File(dir, name);
    }

    /** The clip's file, from the cache or fetched now; waits for a fetch already under way. */
    File fetch(String src) throws Exception {
        File file = fileFor(src);
        if (file.length() > 0) return file;
        FutureTask<File> mine = new FutureTask<>(() -> make(src, file));
        FutureTask<File> running = fetching.putIfAbsent(src, mine);
        FutureTask<File> task = running != null ? running : mine;
        if (running == null) {
            try {
                mine.run();
            } finally {
                fetching.remove(src, mine);
            }
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private File make(String src, File file) throws Exception {
        if (file.length() > 0) return file;
        dir.mkdirs();
        File part = new File(dir, file.getName() + ".part");
        part.delete();
        try {
            if (TtsClip.is(src)) maker.make(TtsClip.parse(src), part);
            else download(src, part);
            if (part.length() == 0 || !part.renameTo(file)) throw new IllegalStateException("nothing fetched for " + src);
            return file;
        } finally {
            part.delete();
        }
    }

    private static void download(String src, File into) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode() + " for " + src);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(into)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
    }

    private static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
