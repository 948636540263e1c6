/*
 * A growing in-memory byte buffer shared between a writer thread and a blocking reader, guarded by
 * the object's monitor. write, finish and breakOff each call notifyAll, waking any read waiting
 * for bytes past its position. After finish or breakOff, later writes are dropped. ready tells the
 * player when enough bytes exist to start.
 */
package com.ellavik.app.speech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A clip's MP3 bytes while they are still being made: the voice writes them as they arrive, the
 * player reads them as soon as the stream is ready, and both meet here. finish() ends the stream;
 * breakOff() breaks it, so a reader waiting on it stops.
 */
final class StreamingClip {
    /** Bytes before the stream counts as ready: about half a second at 48 kbit/s. */
    static final int READY_BYTES = 3000;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean finished;
    private boolean broken;

    synchronized void write(byte[] b, int off, int len) {
        // Bytes arriving after finish or breakOff are discarded.
        if (finished || broken) return;
        bytes.write(b, off, len);
        notifyAll();
    }

    /** Whether a player may start on it: enough bytes, or all of a short clip. */
    synchronized boolean ready() {
        // A finished clip with no bytes is never ready.
        return !broken && (bytes.size() >= READY_BYTES || (finished && bytes.size() > 0));
    }

    synchronized long length() {
        return bytes.size();
    }

    synchronized int size() {
        return bytes.size();
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    synchronized void breakOff() {
        broken = true;
        notifyAll();
    }

    synchronized boolean finished() {
        return finished;
    }

    /**
     * Up to len bytes from position, waiting for them while the clip grows: -1 at the end of a
     * finished clip; an IOException once it is broken off.
     */
    synchronized int read(long position, byte[] buf, int off, int len) throws IOException {
        // The loop re-checks after every wake-up, so only new bytes, finish or breakOff let a
        // reader through.
        while (!broken && !finished && bytes.size() <= position) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the read is turned into an IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("stream read cancelled");
            }
        }
        if (broken) throw new IOException("stream broken off");
        if (bytes.size() <= position) return -1;
        // Example: 5000 bytes stored, position 4096, len 8192 gives n = 904.
        int n = (int) Math.min(len, bytes.size() - position);
        System.arraycopy(bytes.toByteArray(), (int) position, buf, off, n);
        return n;
    }
}
