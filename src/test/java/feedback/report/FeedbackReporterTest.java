/*
 * Sends real HTTP: tests that need a server launch stubs/FeedbackServer.java as a child JVM that
 * stores each report in a numbered folder under a temporary directory. Each test submits through
 * the FeedbackReporter singleton with a callback that completes a future, takes the report number
 * from the reply, and loads that folder's fields.properties to check the fields the reporter added
 * and the files it attached. The launch uses a relative path, and the stub reads its URL from
 * strings.xml by a relative path too, so tests must run from the project root.
 */
package feedback.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import app.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The application, and the keeper it starts, is created only in startApp, after the media info
 * provider is set.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FeedbackReporterTest {

    /**
     * Lets one send helper drive each of the reporter's submit methods.
     */
    private interface Call {
        void submit(FeedbackReporter reporter, FeedbackReporter.ReportCallback callback, FeedbackOptions options);
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stays null in tests that start no server, so stopServer skips them.
     */
    private Process server;
    private Path store;

    @Before
    public void startApp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // the keeper plays, and its line goes to the app's log
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() throws Exception {
        if (null != server) {
            // Waits up to ten seconds so the port is free before the next test starts a server.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void reportReachesServerWithFieldsAndFiles() throws Exception {
        startServer();
        File image = temp.newFile("a.png");
        File image2 = temp.newFile("c.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Files.write(image2.toPath(), new byte[]{4, 5});
        FeedbackOptions options = options(false, true);
        // Expected back unchanged in follow_transfer_model for submit.
        options.transferModel = 12;

        // Of three image paths the empty middle one is skipped, so the stub stores parts image and
        // image_2 but no image_1; with the log part that makes the 3 files the reply counts.
        String reply = send((reporter, callback, o) -> reporter.submit(callback, "it broke", "me@example.org",
                new String[]{image.getPath(), "", image2.getPath()}, "bug", o), options);

        Path report = report(reply);
        Properties fields = fields(report);
        assertEquals("it broke", fields.getProperty("content"));
        assertEquals("me@example.org", fields.getProperty("contact"));
        assertEquals("bug", fields.getProperty("type"));
        assertEquals("1.0", fields.getProperty("cmversion"));
        assertEquals("device-1", fields.getProperty("uuid"));
        assertEquals("official", fields.getProperty("cn"));
        assertEquals("20210607144637", fields.getProperty("iid"));
        assertEquals("", fields.getProperty("plugin_vers"));
        assertEquals("12", fields.getProperty("follow_transfer_model"));
        assertEquals("reason", fields.getProperty("middelreason"));
        assertEquals("kind", fields.getProperty("misdeltype"));
        // These four are only checked to exist, as they depend on the device; rom_ver must hold a
        // colon.
        assertTrue(fields.containsKey("model") && fields.containsKey("sysversion")
                && fields.containsKey("syslang") && fields.getProperty("rom_ver").contains(":"));
        assertTrue(reply.endsWith(fields.size() + " fields, 3 files"));
        // The log part holds the line the app's keeper wrote during startApp.
        assertTrue(new String(Files.readAllBytes(report.resolve("log"))).contains("mediaPlayer start"));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(report.resolve("image"))));
        assertTrue(Arrays.equals(new byte[]{4, 5}, Files.readAllBytes(report.resolve("image_2"))));
        assertFalse(Files.exists(report.resolve("image_1")));
    }

    @Test
    public void eachCallSetsItsTransferModelAndDeleteFields() throws Exception {
        startServer();
        assertSame(FeedbackReporter.getInstance(), FeedbackReporter.getInstance());
        Call simple = (r, c, o) -> r.submitSimple(c, "content", "contact", "t");
        Call withCode = (r, c, o) -> r.submitWithReportCode(c, "content", "contact", null, "t", o);
        Call logs = (r, c, o) -> r.submitLogs(c, "content", "contact", null, "t", o);
        Call alternate = (r, c, o) -> r.submitWithAlternateCode(c, "content", "contact", null, "t", o);

        // Expected codes: submitSimple sends none, submitWithReportCode with restored set sends
        // 107, submitLogs with null options 41, submitWithAlternateCode 43.
        assertEquals(null, fields(report(send(simple, options(false, true)))).getProperty("follow_transfer_model"));
        assertEquals("107", fields(report(send(withCode, options(true, true)))).getProperty("follow_transfer_model"));
        assertEquals("41", fields(report(send(logs, null))).getProperty("follow_transfer_model"));
        Properties deleted = fields(report(send(alternate, options(false, true))));
        assertEquals("43", deleted.getProperty("follow_transfer_model"));
        assertEquals("reason", deleted.getProperty("middelreason"));

        // The delete reason and type must be left out when restored is set or deleted is not.
        Properties restored = fields(report(send(withCode, options(true, true))));
        Properties kept = fields(report(send(logs, options(false, false))));
        assertFalse(restored.containsKey("middelreason") || kept.containsKey("misdeltype"));
    }

    @Test
    public void callbackGetsErrorWhenServerIsDown() throws Exception {
        // No server is started, so unless something else listens at feedback_url the connection is
        // refused and the callback gets that error text.
        String reply = send((r, c, o) -> r.submitSimple(c, "content", "contact", "t"), null);
        assertTrue(reply, reply.contains("refused"));
    }

    private static FeedbackOptions options(boolean restored, boolean deleted) {
        FeedbackOptions options = new FeedbackOptions();
        options.restored = restored;
        options.deleted = deleted;
        options.delReason = "reason";
        options.delType = "kind";
        return options;
    }

    private static String send(Call call, FeedbackOptions options) throws Exception {
        // The callback runs on another thread; the 30-second bound turns a callback never made
        // into a TimeoutException.
        CompletableFuture<String> reply = new CompletableFuture<>();
        call.submit(FeedbackReporter.getInstance(), (message, elapsed) -> reply.complete(message), options);
        return reply.get(30, TimeUnit.SECONDS);
    }

    private Path report(String reply) {
        // A reply such as report 3: 14 fields, 3 files points at folder 3 in the store.
        Matcher number = Pattern.compile("^report (\\d+): ").matcher(reply);
        assertTrue(reply, number.find());
        return store.resolve(number.group(1));
    }

    private static Properties fields(Path report) throws Exception {
        Properties fields = new Properties();
        // The stub writes with Properties.store, so load returns each value as sent, escapes
        // undone.
        try (Reader reader = Files.newBufferedReader(report.resolve("fields.properties"))) {
            fields.load(reader);
        }
        return fields;
    }

    /** Starts the stand-in in stubs/ as a user would, and waits until it listens. */
    private void startServer() throws Exception {
        // A fresh empty folder per test, so the stub, which numbers after the entries already
        // there, starts at 1.
        store = temp.newFolder("reports").toPath();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs a single source file directly; merging stderr makes a startup
        // exception the first line, which the assertion prints.
        server = new ProcessBuilder(java, "stubs/FeedbackServer.java", store.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the stub prints; null means it exited without output.
        String line = out.readLine();
        assertNotNull(line);
        // The stub prints this only after its server has started, so requests from here on can
        // connect.
        assertTrue(line, line.startsWith("feedback stand-in listening"));
    }
}
