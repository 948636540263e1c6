package com.ellavik.app.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StreamingClipTest {
    @Test
    public void aReaderGetsTheBytesAsTheyArriveUntilTheClipEnds() throws Exception {
        StreamingClip clip = new StreamingClip();
        StreamingDataSource source = new StreamingDataSource(clip, Uri.parse("stream:c1"));
        assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(Uri.parse("stream:c1"))));
        byte[] got = new byte[10];
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                return;
            }
            clip.write(new byte[] {1, 2, 3}, 0, 3);
            clip.finish();
        });
        writer.start();
        assertEquals(3, source.read(got, 0, 10));
        assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(got, 3));
        assertEquals(C.RESULT_END_OF_INPUT, source.read(got, 0, 10));
        assertTrue(clip.ready());
        assertFalse(new StreamingClip().ready());
        source.close();

        StreamingClip broken = new StreamingClip();
        broken.write(new byte[4000], 0, 4000);
        assertTrue(broken.ready());
        broken.breakOff();
        assertFalse(broken.ready());
        try {
            broken.read(4000, got, 0, 10);
            fail();
        } catch (IOException expected) {
            // The reader stops.
        }
    }
}
