package com.tencent.tmgp.pkbroswer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

// Starts the app under Robolectric, the host, as a user would (see the README); not a test, and
// its name keeps it out of the test command. -Dcalls=FILE names the page's calls, one a line:
// a method of XFiveWebView (the page's appPay object) and its one string argument, if it has one.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        PKWebviewActivity activity = Host.startGame().get();
        Host.idle(Duration.ofSeconds(2));
        System.out.println("> page loaded " + PageRecorder.loads.get(0));
        String file = System.getProperty("calls");
        if (file == null) {
            return;
        }
        XFiveWebView page = Host.appPay();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            PageRecorder.loads.clear();
            System.out.println("> call " + line.trim());
            if (call.length == 1) {
                XFiveWebView.class.getMethod(call[0]).invoke(page);
            } else {
                XFiveWebView.class.getMethod(call[0], String.class).invoke(page, call[1]);
            }
            Host.idle(Duration.ofSeconds(1));
            for (String url : PageRecorder.loads) {
                System.out.println("> page got " + url);
            }
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("> app started " + started);
            }
        }
        System.out.println("> activity finishing " + activity.isFinishing());
    }
}
