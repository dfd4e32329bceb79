/*
 * Checks what PKWebviewActivity does once per process: a start report POSTed to a records server,
 * an optional config file on external storage, and resource lookup by name. HTTPS inside this JVM
 * goes to RecordsServer, which records each request and answers with replyCode. The report runs on
 * its own thread, so static fields carry the reply code and what was received, and a semaphore
 * released on disconnect lets the test wait for that thread.
 */
package com.tencent.tmgp.pkbroswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// What PKWebviewActivity does once per process besides showing the page.
@RunWith(RobolectricTestRunner.class)
public class StartupWorkTest {
    /**
     * The JVM accepts a URL stream handler factory only once and a second
     * setURLStreamHandlerFactory throws an Error, so this flag keeps later tests from setting it
     * again.
     */
    private static boolean serverInstalled;
    // What the records server answers; below 0 it can't be reached.
    private static int replyCode;
    /**
     * One line per request: method, path, body, and " blocking" when sent from the main thread or
     * without both timeouts.
     */
    private static final List<String> posts = new ArrayList<String>();
    private static final Semaphore reported = new Semaphore(0);

    // Answers https in this JVM, so that no request leaves the machine.
    private static class RecordsServer extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Any other host fails as if offline, so no other https request gets an answer.
            if (!"records.example".equals(url.getHost())) {
                throw new IOException("offline");
            }
            return new HttpURLConnection(url) {
                private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                @Override
                public OutputStream getOutputStream() {
                    return body;
                }

                @Override
                public int getResponseCode() throws IOException {
                    // Sent from the main thread or without timeouts, it would freeze the app on a slow server.
                    boolean blocking = Thread.currentThread() == Looper.getMainLooper().getThread()
                            || getConnectTimeout() == 0 || getReadTimeout() == 0;
                    // Recorded before the reply code is checked, so an unreachable attempt still
                    // counts in posts.
                    posts.add(method + " " + url.getPath() + " " + body + (blocking ? " blocking" : ""));
                    if (replyCode < 0) {
                        throw new IOException("no route to host");
                    }
                    return replyCode;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                    // Each request that disconnects adds one permit, which startAndWait waits for.
                    reported.release();
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }

    @Before
    public void setUp() {
        if (!serverInstalled) {
            // Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new RecordsServer() : null);
            serverInstalled = true;
        }
        posts.clear();
        // Permits left by an earlier test would end the next wait early.
        reported.drainPermits();
    }

    private static void startAndWait() throws Exception {
        Host.freshProcess();
        Host.startGame();
        // Two seconds of looper time, then up to two more seconds for the report's thread; the
        // wait's result is ignored, so a start that sends nothing just waits it out.
        Host.idle(Duration.ofSeconds(2));
        // The report finishes on a thread of its own, if it is sent.
        reported.tryAcquire(2, TimeUnit.SECONDS);
    }

    private static int sendStart() {
        // 0 when the flag was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mypk", Context.MODE_PRIVATE).getInt("sendStart", 0);
    }

    @Test
    public void firstStartIsReportedOnceAcceptedByTheServer() throws Exception {
        replyCode = 200;
        startAndWait();
        // No " blocking" suffix: the report left the main thread with both timeouts set.
        assertEquals(List.of("POST /data/doApkLoginRecord.do agentId=50300001&platId=5030"), posts);
        assertEquals(1, sendStart());

        // Preferences survive freshProcess, so with sendStart at 1 the second start sends no
        // report.
        startAndWait();
        assertEquals(1, posts.size());
    }

    @Test
    public void refusedOrUnreachableReportIsTriedAgainNextStart() throws Exception {
        replyCode = 500;
        startAndWait();
        assertEquals(0, sendStart());
        // Below 0 the server throws, as for no route to host; each failed start still records its
        // attempt, and the flag stays 0 both times.
        replyCode = -1;
        startAndWait();
        assertEquals(2, posts.size());
        assertEquals(0, sendStart());
    }

    @Test
    public void localConfigIsReadByItsRules() throws Exception {
        startAndWait();
        assertTrue(PKWebviewActivity.m_dic.isEmpty());
        assertTrue(Host.page().isShowing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File config = new File(Environment.getExternalStorageDirectory(), "bkby_H5/config.txt");
        config.getParentFile().mkdirs();
        // Expected: both commented lines are skipped, k= and empty= are dropped for their empty
        // values and plain line for lacking '='; url=b=c keeps only b, the part between the first
        // and second '='; spaces are removed everywhere, so ' host = my server ' gives host mapped
        // to myserver.
        Files.write(config.toPath(), String.join("\n", "# host=commented", "//port=1", "k=", "plain line",
                "url=b=c", "empty=", " host = my server ", "").getBytes(StandardCharsets.UTF_8));
        startAndWait();
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("url", "b");
        expected.put("host", "myserver");
        assertEquals(expected, PKWebviewActivity.m_dic);
    }

    @Test
    public void resourcesAreFoundByName() throws Exception {
        startAndWait();
        assertEquals(R.layout.xfivewebview, RTools.getLayout("xfivewebview"));
        assertEquals(R.id.logo, RTools.getID("logo"));
        assertEquals(R.drawable.logo, RTools.getDrawable("logo"));
        assertEquals(R.string.app_name, RTools.getString("app_name"));
        // An unknown name gives 0 instead of an exception.
        assertEquals(0, RTools.getID("no_such_view"));
    }
}
