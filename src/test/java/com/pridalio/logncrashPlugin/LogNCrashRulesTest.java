/*
 * Exercises LogSendThread's dedup table and send conditions, and FileHandler's rotation and
 * read-back into a LogQueue, without any collector. Each test builds its own thread or queue
 * around a fresh NeloHandle from handle(). No thread is started, so every check runs on the test's
 * own thread. The send-condition test assigns LogSendThread's static status flags, so those values
 * stay set for whatever runs after it in the same JVM.
 */
package com.pridalio.logncrashPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.th.chemi.TestSupport;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogNCrashRulesTest {

    /**
     * Each call answers a new handle with only the report URL and the application context set; no
     * test here starts a sender for that URL.
     */
    private static NeloHandle handle() {
        NeloHandle handle = new NeloHandle();
        handle.reportServer = "http://127.0.0.1:9/v2/log";
        handle.context = RuntimeEnvironment.getApplication();
        return handle;
    }

    /**
     * Every event has level ERROR, source "src" and session "S1", so only the body and the type
     * vary between these events.
     */
    private static NeloEvent event(String body, String type) {
        return new NeloEvent(body, "ERROR", type, "src", handle(), "S1");
    }

    @Test
    public void repeatsAreCountedUnderBodyLevelAndTypeNotResent() throws Exception {
        LogSendThread thread = new LogSendThread(new LogQueue(), new NeloHttpTransport(handle()), "S1");
        // The first sighting answers true, to be sent; the two identical repeats that follow
        // answer false.
        assertTrue(thread.checkDuplicate(event("boom", "log-type")));
        assertFalse(thread.checkDuplicate(event("boom", "log-type")));
        assertFalse(thread.checkDuplicate(event("boom", "log-type")));
        // The key is body, level and type joined with no separator, "boom" + "ERROR" + "log-type",
        // and the two repeats leave its count at 2.
        assertEquals(2, thread.getLastFrequentCount("boomERRORlog-type"));
        // Changing only the type gives a new key, so this counts as a first sighting again.
        assertTrue(thread.checkDuplicate(event("boom", "other-type")));
    }

    @Test
    public void aFullDedupTableDropsItsLeastFrequentHalf() throws Exception {
        LogSendThread thread = new LogSendThread(new LogQueue(), new NeloHttpTransport(handle()), "S1");
        // Fills the table with 1000 keys: key0 to key499 with count 0, and key500 to key999 with
        // count 5.
        for (int i = 0; i < 1000; i++) {
            thread.setKeyandValue("key" + i, i < 500 ? 0 : 5);
        }
        // One more key overflows the full table, which drops the 500 zero-count keys; the 500 that
        // remain plus the new one give 501, and the new key survives even though its own count is
        // 0.
        thread.setKeyandValue("new", 0);
        assertEquals(501, thread.getCurrentSize());
        assertTrue(thread.isContainKey("key999"));
        assertFalse(thread.isContainKey("key0"));
        assertTrue(thread.isContainKey("new"));
    }

    @Test
    public void sendConditionsFollowTheSettingsByType() throws Exception {
        LogSendThread thread = new LogSendThread(new LogQueue(), new NeloHttpTransport(handle()), "S1");
        // These are static fields, so their values outlast this test.
        LogSendThread.crashStatus = true;
        LogSendThread.sessionStatus = false;
        LogSendThread.logStatus = false;
        // With only crash on, CRASH and HANDLED pass, while SESSION and an ordinary log type are
        // refused.
        assertTrue(thread.checkSendCondition(event("c", "CRASH")));
        assertTrue(thread.checkSendCondition(event("h", "HANDLED")));
        assertFalse(thread.checkSendCondition(event("s", "SESSION")));
        assertFalse(thread.checkSendCondition(event("l", "log-type")));
        LogSendThread.crashStatus = false;
        assertFalse(thread.checkSendCondition(event("c", "CRASH")));
        LogSendThread.logStatus = true;
        // With log on and dedup off, the same log event passes twice; the second check is not held
        // back as a repeat.
        thread.setDuplicate(false);
        assertTrue(thread.checkSendCondition(event("l", "log-type")));
        assertTrue(thread.checkSendCondition(event("l", "log-type")));
    }

    @Test
    public void keptLogsRotateAtTheSizeLimitAndAreAllReadBackOnce() throws Exception {
        // deviceSetup marks external storage mounted and sets the Android id before the store is
        // made.
        TestSupport.deviceSetup();
        Context context = RuntimeEnvironment.getApplication();
        LogQueue queue = new LogQueue();
        FileHandler files = new FileHandler(context, queue, "host");
        // Each filler is half of FileMaxSize, so two of these records together pass the limit and
        // the third write starts a second file, which makes two files in the directory.
        char[] filler = new char[FileHandler.FileMaxSize / 2];
        Arrays.fill(filler, 'x');
        String big = "{\"body\":\"" + new String(filler) + "\",\"logType\":\"log-type\"}";
        assertTrue(files.fileWrite(big));
        assertTrue(files.fileWrite(big));
        assertTrue(files.fileWrite("{\"body\":\"after rotation\",\"logType\":\"log-type\",\"stage\":\"3\"}"));
        File dir = new File(context.getFilesDir(), "logncrash");
        assertEquals(2, dir.list().length);

        NeloHandle handle = handle();
        // Reading back moves every kept record into the queue's sys side and deletes the files,
        // giving three events and an empty directory.
        files.fileRead(handle);
        assertEquals(3, queue.sysSize());
        assertEquals(0, dir.list().length);
        // The loop doesn't rely on queue order; it picks the record out by its body.
        NeloEvent last = null;
        for (int i = 0; i < 3; i++) {
            NeloEvent event = queue.sysGet();
            last = event.body.equals("after rotation") ? event : last;
        }
        // A field from the stored JSON comes back through getValue, and the read event carries the
        // handle that was passed to fileRead.
        assertEquals("3", last.getValue("stage"));
        assertEquals(handle.reportServer, last.handle.reportServer);
    }
}
