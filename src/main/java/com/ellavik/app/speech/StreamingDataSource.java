/*
 * Bridges a StreamingClip to Media3. open records the requested position. Each read then pulls
 * from the clip at that position, advancing it and reporting transferred bytes. A read blocks
 * until the clip grows, finishes or breaks.
 */
package com.ellavik.app.speech;

import android.net.Uri;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/** A media3 DataSource that reads a StreamingClip while it is still being made. */
@OptIn(markerClass = UnstableApi.class)
final class StreamingDataSource extends BaseDataSource {
    private final StreamingClip clip;
    private final Uri uri;
    private long position;
    private boolean opened;

    StreamingDataSource(StreamingClip clip, Uri uri) {
        // false marks the source as not network.
        super(false);
        this.clip = clip;
        this.uri = uri;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        // Seeking reopens the source with a new position.
        position = spec.position;
        opened = true;
        transferStarted(spec);
        // A length is known only once the clip has finished; otherwise it stays unset and reads
        // run until end of input.
        return clip.finished() ? Math.max(0, clip.length() - position) : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching the clip, as the DataSource contract
        // requires.
        if (length == 0) return 0;
        // Blocks while the clip is still growing; a broken-off clip throws here.
        int n = clip.read(position, buffer, offset, length);
        if (n < 0) return C.RESULT_END_OF_INPUT;
        position += n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        // The opened flag ensures transferEnded is reported once per open, even if close is called
        // twice.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
