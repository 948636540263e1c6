package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ClipCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aClipIsMadeOnceForEveryoneWhoAsksAndAFailureLeavesNothing() throws Exception {
        AtomicInteger made = new AtomicInteger();
        CountDownLatch slow = new CountDownLatch(1);
        ClipCache cache = new ClipCache(tmp.getRoot(), (clip, into) -> {
            made.incrementAndGet();
            slow.await();
            if (clip.text.equals("fail")) {
                Files.write(into.toPath(), new byte[] {1});
                throw new IllegalStateException("no voice");
            }
            Files.write(into.toPath(), clip.text.getBytes("UTF-8"));
        });
        String src = "tts:r1-s1?text=Hello";
        File[] other = new File[1];
        Thread second = new Thread(() -> {
            try {
                other[0] = cache.fetch(src);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        second.start();
        Thread.sleep(100);
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // Released at once.
            }
            slow.countDown();
        });
        release.start();
        File file = cache.fetch(src);
        second.join(5000);
        assertEquals("Hello", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(file, other[0]);
        assertEquals(1, made.get());
        assertEquals(cache.fileFor(src), file);
        assertTrue(cache.fileFor("https://x/a.mp3").getName().startsWith("url-"));

        try {
            cache.fetch("tts:r1-s2?text=fail");
            fail();
        } catch (IllegalStateException expected) {
            // The reply falls back.
        }
        assertFalse(cache.fileFor("tts:r1-s2?text=fail").exists());
    }
}
