/*
 * Runs the plug-in end to end against stub servers on the loopback address: a settings server on
 * port 80, a collector that records each event it receives, and a push server that confirms
 * nothing. serve() records the port each server answered so that port() can look it up and @After
 * can stop every server. Each test then initializes a logncrashPlugin against the collector's port
 * and asserts on the events the collector gets, or on what is kept in logncrash/lnc_log.txt.
 * restartProcess() resets FileHandler's static filePath between starts within one JVM. The crash
 * test runs CrashScenario in a child JVM, since the crash reporter ends the process.
 */
package com.pridalio.logncrashPlugin;

import static com.th.chemi.TestSupport.deviceSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.th.chemi.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectorServer;
import server.PushServer;
import server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class LogNCrashTest {

    /**
     * Log, session and crash enabled; network insights off, with an empty URL list.
     */
    static final String ALL_ON = settings(true, "[]", false);

    /**
     * Each started server mapped to the port it reported; collector() passes 0, and the port
     * actually used is read back from here.
     */
    private final Map<server.StubServer, Integer> servers = new HashMap<>();
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;

    /**
     * urls is the text of a JSON array, inserted as a quoted string: settings(false, "[]", false)
     * gives "urls":"[]".
     */
    static String settings(boolean log, String urls, boolean networkInsights) {
        return "{\"result\":{\"log\":{\"enable\":" + log + "},\"session\":{\"enable\":true},\"crash\":{\"enable\":true},"
                + "\"networkinsights\":{\"enable\":" + networkInsights + ",\"urls\":" + JSONObject.quote(urls) + "}}}";
    }

    @Before
    public void device() {
        deviceSetup();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        // initialize made the crash reporter the JVM's handler: no other test's thread may end the JVM
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // Stops every server that was started, including any a test already stopped itself.
        for (server.StubServer s : servers.keySet()) {
            s.stop();
        }
    }

    /**
     * Starts the server on the given port, records the port start answers, and returns the same
     * server so calls can be chained.
     */
    private <T extends server.StubServer> T serve(T server, int port) throws Exception {
        servers.put(server, server.start(port));
        return server;
    }

    private CollectorServer collector() throws Exception {
        return serve(new CollectorServer(), 0);
    }

    private int port(server.StubServer server) {
        return servers.get(server);
    }

    /**
     * Uses the five-argument form with user id "player-1", and fails the test at once if
     * initialize answers false.
     */
    private logncrashPlugin start(int collectorPort) {
        logncrashPlugin plugin = new logncrashPlugin(context);
        assertTrue(plugin.initialize("http://127.0.0.1", collectorPort, "chemi", "4.5.9", "player-1"));
        return plugin;
    }

    /**
     * Keeps the collector's order; an event with no body contributes "".
     */
    private static List<String> bodies(List<JSONObject> events) {
        List<String> bodies = new ArrayList<>();
        for (JSONObject event : events) {
            bodies.add(event.optString("body"));
        }
        return bodies;
    }

    /**
     * The file where events are written while they can't be sent.
     */
    private File savedLog() {
        return new File(context.getFilesDir(), "logncrash/lnc_log.txt");
    }

    @Test
    public void initializeStartsASessionAndLogsReachTheCollector() throws Exception {
        serve(new SettingsServer(ALL_ON), 80);
        CollectorServer collector = collector();
        logncrashPlugin plugin = start(port(collector));
        // stage and guild are added and guild is removed before warn, then every field is removed
        // before debug: warn carries only stage, and debug carries none.
        plugin.add_custom_field("stage", "3");
        plugin.add_custom_field("guild", "red");
        plugin.remove_custom_field("guild");
        plugin.warn("low energy");
        plugin.remove_all_custom_field();
        plugin.debug("frame drop");

        // The session event sent by initialize comes first, then the two logs in call order.
        List<JSONObject> events = collector.awaitEvents(3, 15000);
        assertEquals(List.of("SESSION LOG(Application Start)", "low energy", "frame drop"), bodies(events));
        JSONObject warn = events.get(1);
        assertEquals("WARN", warn.getString("logLevel"));
        assertEquals("chemi", warn.getString("projectName"));
        assertEquals("4.5.9", warn.getString("projectVersion"));
        assertEquals("player-1", warn.getString("UserID"));
        // Both events belong to the session that initialize started.
        assertEquals(events.get(0).getString("SessionID"), warn.getString("SessionID"));
        assertEquals("3", warn.getString("stage"));
        assertFalse(warn.has("guild"));
        assertFalse(events.get(2).has("stage"));
    }

    @Test
    public void anErrorCodeSendsAHandledEventAndANewSessionOnceWhileDedupIsOn() throws Exception {
        serve(new SettingsServer(ALL_ON), 80);
        CollectorServer collector = collector();
        logncrashPlugin plugin = start(port(collector));
        // An error with a code is sent as HANDLED with the code in DmpData, and a new SESSION
        // event follows it.
        plugin.error("boss fight failed", "E42");
        // The identical repeat is dropped by dedup.
        plugin.error("boss fight failed", "E42");
        plugin.info("after the repeat");
        plugin.set_deduplicate(false);
        plugin.fatal("save lost", "E7");
        plugin.fatal("save lost", "E7");

        // Eight events: the start session, the handled event, its session, the info, then two
        // fatal and session pairs, because with dedup off the repeat is sent too.
        List<JSONObject> events = collector.awaitEvents(8, 20000);
        assertEquals(8, events.size());
        JSONObject handled = events.get(1);
        assertEquals("HANDLED", handled.getString("logType"));
        assertEquals("E42", handled.getString("DmpData"));
        assertEquals("SESSION", events.get(2).getString("logType"));
        // The new session's body names the session the handled event was sent in.
        assertEquals("SESSION LOG : " + handled.getString("SessionID"), events.get(2).getString("body"));
        // the dropped repeat announces no session, so none may be switched to
        assertEquals("after the repeat", events.get(3).getString("body"));
        // The info is sent in the session announced after the handled event.
        assertEquals(events.get(2).getString("SessionID"), events.get(3).getString("SessionID"));
        assertEquals(List.of("save lost", "SESSION", "save lost", "SESSION"), List.of(events.get(4).getString("body"),
                events.get(5).getString("logType"), events.get(6).getString("body"), events.get(7).getString("logType")));
        plugin.set_deduplicate(true);
    }

    /** A new process: the plug-in's file paths start over, as its statics do. */
    private static void restartProcess() throws Exception {
        // getDeclaredField and setAccessible let the test write the field whatever its access;
        // null works as the target because the field is static.
        java.lang.reflect.Field filePath = FileHandler.class.getDeclaredField("filePath");
        filePath.setAccessible(true);
        filePath.set(null, "");
    }

    /** The errorRate kept on disk with the event of that body, "" without one, null if it isn't kept. */
    private String savedErrorRate(String body) throws Exception {
        if (!savedLog().exists()) {
            return null;
        }
        String saved = new String(Files.readAllBytes(savedLog().toPath()), StandardCharsets.UTF_8);
        if (saved.isEmpty()) {
            return null;
        }
        // The records are stored each followed by one trailing character; cutting the last one and
        // adding brackets turns "{a},{b}," into the array [{a},{b}].
        JSONArray events = new JSONArray("[" + saved.substring(0, saved.length() - 1) + "]");
        for (int i = 0; i < events.length(); i++) {
            if (body.equals(events.getJSONObject(i).optString("body"))) {
                // optString answers "" when the record has no errorRate, which tells a record
                // never resent apart from one that isn't kept at all (null).
                return events.getJSONObject(i).optString("errorRate");
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms for up to 15 s until the record for that body has the wanted errorRate,
     * then checks once more so a match right at the deadline still counts.
     */
    private boolean waitForSaved(String body, String errorRate) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!errorRate.equals(savedErrorRate(body)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return errorRate.equals(savedErrorRate(body));
    }

    @Test
    public void eventsKeptWhileTheCollectorIsDownAreSentOnceAtTheNextStart() throws Exception {
        // Starting and then stopping a collector leaves a known port with nothing listening, so
        // the first start can't deliver.
        CollectorServer down = collector();
        int port = port(down);
        down.stop();
        start(port).info("offline progress");
        // The undelivered event is kept with no errorRate.
        assertTrue(waitForSaved("offline progress", ""));

        restartProcess();
        // The collector comes back on the same port, the one the kept event was saved for.
        CollectorServer up = serve(new CollectorServer(), port);
        start(port);
        // Waits for the second start's events, which should include the resent one.
        up.awaitEvents(3, 15000);
        restartProcess();
        // A third start must not send it again: the count below stays at one, and the record is
        // gone from the file.
        start(port);
        up.awaitEvents(4, 15000);
        Thread.sleep(1000);
        assertEquals(1, bodies(up.events()).stream().filter("offline progress"::equals).count());
        assertEquals(null, savedErrorRate("offline progress"));
    }

    @Test
    public void aResendThatIsNotConfirmedIsWrittenBackUntilErrorRateStopsIt() throws Exception {
        // the push stand-in answers 404 to .../v2/log: a collector that confirms nothing
        int port = port(serve(new PushServer(), 0));
        // The push server's 404 keeps the event with errorRate 0, whereas an unreachable collector
        // kept it with none; each restart resends it, and each unconfirmed resend writes it back
        // one higher, 0 then 1 then 2.
        start(port).info("unconfirmed");
        for (String errorRate : new String[]{"0", "1", "2"}) {
            assertTrue("errorRate " + errorRate, waitForSaved("unconfirmed", errorRate));
            restartProcess();
            start(port);
        }
        // After the resend at errorRate 2 fails, the record is not written back again.
        Thread.sleep(4000);
        assertEquals(null, savedErrorRate("unconfirmed"));
    }

    @Test
    public void settingsFromTheServerAreFollowedAndKeptForWhenItIsDown() throws Exception {
        CollectorServer collector = collector();
        // Log off and network insights on, with one URL that the settings server itself answers
        // with status 200.
        SettingsServer settings = serve(new SettingsServer(settings(false, "[\"http://127.0.0.1:80/ping\"]", true)), 80);
        logncrashPlugin plugin = start(port(collector));
        // With log off, info is not sent, but the error still goes out as HANDLED followed by
        // SESSION.
        plugin.info("hidden");
        plugin.error("shown", "E1");
        List<JSONObject> events = collector.awaitEvents(4, 15000);
        // The extra second lets any unexpected late event reach the list before it is read.
        Thread.sleep(1000);
        events = collector.events();
        assertEquals(List.of("HANDLED", "NETWORKINSIGHTS", "SESSION", "SESSION"), types(events));
        JSONObject insight = events.stream().filter(e -> e.optString("logType").equals("NETWORKINSIGHTS")).findFirst().get();
        assertEquals("200", insight.getString("Status"));
        assertEquals("http://127.0.0.1:80/ping", insight.getString("Url"));
        assertTrue(Integer.parseInt(insight.getString("Latency")) >= 0);

        // With the settings server stopped, the next start still keeps log off: the info is not
        // sent, and only HANDLED and two SESSION events arrive, with no NETWORKINSIGHTS.
        settings.stop();
        restartProcess();
        plugin = start(port(collector));
        plugin.info("still hidden");
        plugin.error("shown again", "E2");
        collector.awaitEvents(7, 15000);
        Thread.sleep(1000);
        // Events from index 4 onward are the ones from the second start.
        assertEquals(List.of("HANDLED", "SESSION", "SESSION"), types(collector.events().subList(4, collector.events().size())));
    }

    /**
     * The types are sorted, so the tests compare which types arrived, and how many of each,
     * without depending on arrival order.
     */
    private static List<String> types(List<JSONObject> events) {
        List<String> types = new ArrayList<>();
        for (JSONObject event : events) {
            types.add(event.optString("logType"));
        }
        types.sort(null);
        return types;
    }

    @Test
    public void anUncaughtExceptionIsReportedAsACrashAndEndsTheProcess() throws Exception {
        CollectorServer collector = collector();
        File output = File.createTempFile("crash", ".log");
        // Runs CrashScenario in a child JVM with the same class path and hosts file, passing the
        // collector's port as the collector.port property; standard output and errors both go to
        // one temporary file.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Dcollector.port=" + port(collector),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                CrashScenario.class.getName())
                .redirectErrorStream(true).redirectOutput(output).start();
        // Fails if the child JVM is still running after two minutes.
        assertTrue(process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // 10 is neither of main's 0 or 1, so the process ended through the crash path rather than
        // on JUnit's result; the printed output becomes the failure message.
        assertEquals(printed, 10, process.exitValue());
        // CrashScenario routes log output to standard output through ShadowLog, so the callback
        // message shows up in the file.
        assertTrue(printed.contains("LogNCrashManager.PluginCallback: isCrash"));

        JSONObject crash = collector.events().stream().filter(e -> e.optString("logType").equals("CRASH")).findFirst().get();
        assertEquals("FATAL", crash.getString("logLevel"));
        assertEquals("UNCAUGHT EXCEPTION CRASH", crash.getString("body"));
        // DmpData is Base64 of a UTF-8 text that holds the device model, the display and the stack
        // trace of the thrown exception.
        String dump = new String(Base64.decode(crash.getString("DmpData"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(dump.contains("MODEL: robolectric"));
        assertTrue(dump.contains("[Display] Display 0 "));
        assertTrue(dump.contains("java.lang.RuntimeException: This is a forced native RuntimeException"));
        assertTrue(dump.contains("at com.zenlafen.androidbuddy.UnityInterface.crashWithRuntimeException"));
    }

    @Test
    public void initializeWithAnEmptyArgumentAnswersFalse() throws Exception {
        // An empty project name makes initialize answer false.
        assertFalse(new logncrashPlugin(context).initialize("http://127.0.0.1", 1, "", "4.5.9"));
        // its send thread ends at once, without a collector to report to; let it end here
        Thread.sleep(500);
    }
}
