/*
 * Calls LogModule through the host page and checks the files it writes under
 * FileUtil.getCachePath. Writes finish after the call returns, so await polls a condition for up
 * to 15 s. The tests cover tagged and untagged lines, rollover of log.txt into an upload-N.txt
 * file at 1 MiB, uploading rolled files to a local LogServer on init, and that
 * FileUtil.readFile2String closes the file it reads.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.logserver.LogServer;
import com.ixteto.cloud.module.log.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** LogModule jobs L1 (upload) and L2 (log files) as JS calls them through the host page. */
@RunWith(RobolectricTestRunner.class)
public class LogModuleTest {
    private static final int MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Polls every 50 ms and fails with "timed out" once 15 s have passed.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parent folders are made first, since tag folders such as "speech" may not exist yet.
     */
    private static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void logAndWriteLogWriteTheLogFiles() throws Exception {
        HostPage page = new HostPage();
        File dir = new File(FileUtil.getCachePath(page.activity));
        // Per the asserts below, a tag and message go to <tag>/log.txt, writeLog's JSON goes to
        // the root log.txt, and a single argument goes only to logcat as "log: <text>", each file
        // line ending in "\r\n".
        page.call("LogModule", "log", "[\"scan\", \"opened\"]");
        page.call("LogModule", "writeLog", "[\"scan\", {\"step\":2}]");
        page.call("LogModule", "log", "[\"only logcat\"]");
        final File tagLog = new File(dir, "scan/log.txt");
        final File log = new File(dir, "log.txt");
        await(() -> log.length() > 0 && tagLog.length() > 0);
        assertEquals("opened\r\n", read(tagLog));
        assertEquals("{\"step\":2}\r\n", read(log));
        assertTrue(ShadowLog.getLogsForTag("ixteto-plugin").stream().anyMatch(item -> item.msg.equals("log: only logcat")));
        assertFalse(new File(dir, "only logcat").exists());
    }

    @Test
    public void logRollsOverAtOneMiBAndSkipsEmptyMessages() throws Exception {
        HostPage page = new HostPage();
        final File dir = new File(FileUtil.getCachePath(page.activity), "roll");
        // One byte short of 1 MiB, 1048575 bytes.
        byte[] full = new byte[MIB - 1];
        Arrays.fill(full, (byte) 'x');
        write(new File(dir, "log.txt"), full);

        // checked before appending: one byte short of 1 MiB still takes the line
        page.call("LogModule", "log", "[\"roll\", \"a\"]");
        // An empty message appends nothing, so it neither adds a line nor triggers a rollover.
        page.call("LogModule", "log", "[\"roll\", \"\"]");
        page.call("LogModule", "log", "[\"roll\", \"b\"]");
        // Two entries mean the rolled file and a new log.txt both exist.
        await(() -> dir.list().length == 2);
        File[] rolled = dir.listFiles((d, name) -> name.matches("upload-\\d+\\.txt"));
        assertEquals(1, rolled.length);
        // Traced: 1048575 is below 1 MiB, so "a\r\n" is appended, giving 1048578 = MIB + 2; the
        // next write finds the file at or over 1 MiB, renames it to upload-<digits>.txt and starts
        // log.txt with "b\r\n", 3 bytes.
        assertEquals(MIB + 2, rolled[0].length());
        await(() -> new File(dir, "log.txt").length() == 3);
        assertEquals("b\r\n", read(new File(dir, "log.txt")));
    }

    @Test
    public void initUploadsRolledFilesToTheLogServer() throws Exception {
        HostPage page = new HostPage();
        File dir = new File(FileUtil.getCachePath(page.activity));
        // Rolled files sit both in the root and in the "speech" tag folder, and both must be
        // uploaded.
        final File rolled = write(new File(dir, "upload-1.txt"), "first\r\n".getBytes(StandardCharsets.UTF_8));
        final File tagRolled = write(new File(dir, "speech/upload-2.txt"), "second\r\n".getBytes(StandardCharsets.UTF_8));
        File current = write(new File(dir, "log.txt"), "current\r\n".getBytes(StandardCharsets.UTF_8));
        final File received = temp.newFolder("received");
        LogServer server = new LogServer(received);
        server.start();
        try {
            page.call("LogModule", "init", "[{\"host\":\"" + server.getUrl() + "\",\"token\":\"t0\",\"userId\":\"u1\"}]");
            // Upload deletes each rolled file, which is what this waits on.
            await(() -> !rolled.exists() && !tagRolled.exists());
        } finally {
            server.stop();
        }
        // File listing order is not fixed, so names are sorted before comparing.
        assertArrayEquals(new String[]{"upload-1.txt", "upload-2.txt"}, sorted(received.list()));
        assertEquals("first\r\n", read(new File(received, "upload-1.txt")));
        assertEquals("second\r\n", read(new File(received, "upload-2.txt")));
        // The current log.txt is not a rolled file, so it is neither uploaded nor deleted.
        assertTrue(current.exists());
    }

    @Test
    public void readFile2StringLeavesNoFileOpen() throws Exception {
        File file = write(temp.newFile("read.txt"), "a\r\nb".getBytes(StandardCharsets.UTF_8));
        // Lines are rejoined with "\n" and a "\n" follows the last line too.
        assertEquals("a\nb\n", FileUtil.readFile2String(file.getPath()));
        // On Linux each entry under /proc/self/fd links to an open file, so a canonical path equal
        // to the read file means it was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalFile(), fd.getCanonicalFile());
        }
    }

    /**
     * Sorts in place and returns the same array, for use inside an assert.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
