/*
 * Drives whole DM, NIA, report and bootstrap sessions through VdmEngine, with the server side read
 * from a script file, and checks what reaches the platform. setUp starts a fresh engine. It builds
 * a tree with one account, ./DMAcc/acc (ServerID srv, Name Ann), and an empty ./Ext, and points
 * the vdm.server.script property at a temp file. Each test writes that script with play, triggers
 * a session, then blocks in end or TestPlatform.await for a session event. Assertions read
 * TestPlatform's event list: session lines, dialog lines, and log lines, which sent matches for
 * outgoing messages.
 */
package com.renbevex.vdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(VdmTestRunner.class)
public class SessionTest {
    /**
     * One object serves as platform, dialog factory, logger and session observer, so its events
     * list is the single record every assertion reads.
     */
    private final TestPlatform app = new TestPlatform();
    /**
     * Every trigger that passes this initiator gets session lines ending in its id, app; the NIA
     * tests pass lambdas with other ids to tell sessions apart.
     */
    private final SessionInitiator init = () -> "app";
    /**
     * Tests change net retries, the certificate path and the single-account flag through this
     * object before they trigger a session.
     */
    private final VdmConfig cfg = new VdmConfig();
    private VdmTree tree;
    private VdmEngine engine;
    private File script;

    @Before
    public void setUp() throws Exception {
        // The engine gets app for each of its three platform arguments, so storage, registry,
        // dialogs and logging all land in one event list. Registering app as session observer is
        // what produces the session: lines that end waits for.
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), app, app, app);
        engine.start();
        engine.registerSessionStateObserver(app);
        tree = new VdmTree();
        // This account is the one a trigger with a null account uses: those sessions are expected
        // to send ALERT 1201 acc.
        tree.addInteriorNode("./DMAcc", null);
        tree.addInteriorNode("./DMAcc/acc", null);
        tree.addLeafNode("./DMAcc/acc/ServerID", "text/plain", null, "srv".getBytes());
        tree.addLeafNode("./DMAcc/acc/Name", "text/plain", null, "Ann".getBytes());
        tree.addInteriorNode("./Ext", null);
        // The property points the session's server at this file; play rewrites it, and the same
        // script serves every session a test triggers.
        script = File.createTempFile("server", ".txt");
        System.setProperty("vdm.server.script", script.getPath());
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        // The property and the temp file are per test, so both are dropped once the engine is
        // destroyed.
        System.clearProperty("vdm.server.script");
        script.delete();
    }

    /**
     * Replaces the whole script with one command per line before a trigger; Files.write truncates,
     * so lines from an earlier play never carry over.
     */
    private void play(String... lines) throws Exception {
        Files.write(script.toPath(), Arrays.asList(lines));
    }

    /**
     * Waits up to 5000 ms for the first event starting with session:<type> <state> and returns the
     * full line, so callers can compare the error code and initiator id, e.g. session:DM ABORTED
     * <code> app.
     */
    private String end(String type, String state) throws InterruptedException {
        return app.await("session:" + type + " " + state, 5000);
    }

    /**
     * True when a log line ends in " send: " plus msg, so msg must be the whole tail of the sent
     * message. The lock on app is needed because record adds to the plain ArrayList under that
     * monitor from engine threads.
     */
    private boolean sent(String msg) {
        synchronized (app) {
            return app.events.stream().anyMatch(e -> e.startsWith("log:") && e.endsWith(" send: " + msg));
        }
    }

    /**
     * Expects call to throw a RuntimeException whose cause is a VdmException with this error; pair
     * it with r so checked exceptions arrive wrapped. If call returns, fail throws an
     * AssertionError, which is not a RuntimeException, so it escapes the catch and fails the test.
     */
    private static void refused(VdmError error, Runnable call) {
        try {
            call.run();
            fail("no " + error);
        } catch (RuntimeException e) {
            assertEquals(error, ((VdmException) e.getCause()).getError());
        }
    }

    private interface Call { void run() throws Exception; }

    /**
     * Wraps every checked exception in a RuntimeException so refused can read the original from
     * getCause.
     */
    private static Runnable r(Call c) {
        return () -> {
            try {
                c.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void dmSessionPlaysTreeCommands() throws Exception {
        // Records the tree type, the uri cut to its size, and the mime type and length of the new
        // value, so each REPLACE can be checked as the session passed it.
        tree.registerReplaceNotify((sid, type, uri, size, format, mime, mac, len, nodeType) ->
                app.record("replaced:" + type + " " + new String(uri, 0, size) + " " + mime + " " + len));
        tree.addLeafNode("./Ext/bin", "application/octet-stream", null, new byte[1]);
        // The text after a path is the value: Bob B is kept whole (length 5), and 12 on the binary
        // node gives length 2. ./Ext/y is added without a value, deleted, then read, so that last
        // GET must come back 404.
        play("GET ./DMAcc/acc/ServerID", "GET ./DMAcc/acc", "REPLACE ./DMAcc/acc/Name Bob B",
                "ADD ./Ext/x 5", "ADD ./Ext/y", "DELETE ./Ext/y", "GET ./Ext/y", "REPLACE ./Ext/bin 12");
        // Account srv plus a generic alert type and data: the session is expected to send ALERT
        // 1201 srv, then ALERT 1226 with that type and data.
        engine.triggerDMSession("srv", "org.example.alert", "hi".getBytes(), init);
        // STARTED is awaited first so both lines are seen; end then returns the COMPLETE line with
        // error 0 and initiator app.
        app.await("session:DM STARTED 0 app", 5000);
        assertEquals("session:DM COMPLETE 0 app", end("DM", "COMPLETE"));
        assertTrue(sent("ALERT 1201 srv") && sent("ALERT 1226 org.example.alert hi"));
        // A GET on the interior account node returns its child names joined with /, in the order
        // setUp added them.
        assertTrue(sent("RESULTS ./DMAcc/acc/ServerID srv") && sent("RESULTS ./DMAcc/acc ServerID/Name"));
        assertTrue(sent("STATUS REPLACE ./DMAcc/acc/Name 200") && sent("STATUS ADD ./Ext/x 200"));
        assertTrue(sent("STATUS DELETE ./Ext/y 200") && sent("STATUS GET ./Ext/y 404"));
        assertTrue(app.has("replaced:1 ./DMAcc/acc/Name text/plain 5"));
        assertTrue(app.has("replaced:1 ./Ext/bin application/octet-stream 2"));
        assertEquals("Bob B", tree.getStringValue("./DMAcc/acc/Name"));
        assertEquals("5", tree.getStringValue("./Ext/x"));
        assertEquals("srv", engine.getCurrentAccount());
    }

    @Test
    public void execRunsPreExecThenTheHandler() throws Exception {
        tree.addLeafNode("./Ext/run", "text/plain", null, "".getBytes());
        tree.addLeafNode("./Ext/no", "text/plain", null, "".getBytes());
        // The pre-exec hook sees every EXEC path first; returning -5 for paths ending in no must
        // stop that node's handler from running and make its status 500.
        tree.registerPreExecNotify(path -> {
            app.record("preexec:" + path);
            return path.endsWith("no") ? -5 : 0;
        });
        // The handler receives the correlator c1 as bytes, together with the path.
        tree.registerExecute("./Ext/run", (corr, path) -> {
            app.record("exec:" + new String(corr) + " " + path);
            return 202;
        });
        tree.registerExecute("./Ext/no", (corr, path) -> {
            app.record("exec:no");
            return 0;
        });
        tree.addLeafNode("./Ext/plain", "text/plain", null, "".getBytes());
        // run has a pre-exec pass and a handler, no has a pre-exec refusal, plain has no execute
        // handler, and ./Ext/none does not exist.
        play("EXEC ./Ext/run c1", "EXEC ./Ext/no", "EXEC ./Ext/plain", "EXEC ./Ext/none");
        engine.triggerDMSession(null, null, null, init);
        end("DM", "COMPLETE");
        assertTrue(app.has("preexec:./Ext/run") && app.has("exec:c1 ./Ext/run"));
        assertTrue(app.has("preexec:./Ext/no") && !app.has("exec:no"));
        assertTrue(sent("ALERT 1201 acc") && sent("STATUS EXEC ./Ext/run 200") && sent("STATUS EXEC ./Ext/no 500"));
        // A node without an execute handler answers 405, and a missing node answers 404.
        assertTrue(sent("STATUS EXEC ./Ext/plain 405") && sent("STATUS EXEC ./Ext/none 404"));
    }

    @Test
    public void dialogsShowAndSendTheirAnswers() throws Exception {
        // Runs inside shown, right after the dialog line is recorded, so the last event is the
        // dialog being answered. Info is closed, a confirm says no, input types Cy, and both list
        // kinds pick selection 5.
        app.answer = o -> {
            String shown = app.events.get(app.events.size() - 1);
            if (shown.startsWith("info:")) {
                o.notifyInfoMsgClosed();
            } else if (shown.startsWith("confirm:")) {
                o.notifyConfirmationResult(false);
            } else if (shown.startsWith("input:")) {
                o.notifyInputResult("Cy");
            } else {
                o.notfiyChoicelistSelection(5);
            }
        };
        // DR= sets the default: YES for the confirm, and for list items 2 and 3 it sets bits 1 and
        // 2, 2+4=6. IT=N&ET=P&MAXLEN=4 gives NUMERIC MASKED input of length 4 with no default, and
        // | splits the prompt from its default input or its list items.
        play("ALERT 1100 0 1 Hello", "ALERT 1101 0 1 Sure?", "ALERT 1102 0 1 Name?|Bob",
                "ALERT 1103 0 1 Pick|a|b|c", "ALERT 1104 0 1 Picks|a|b|c", "ALERT 1101 0 1 DR=1 Yes?",
                "ALERT 1102 0 1 IT=N&ET=P&MAXLEN=4 PIN?", "ALERT 1104 0 1 DR=2-3 More|a|b|c");
        engine.triggerDMSession(null, null, null, init);
        end("DM", "COMPLETE");
        assertTrue(app.has("info:Hello") && app.has("confirm:Sure? UNDEFINED")
                && app.has("input:Name?|Bob ALPHANUMERIC PLAIN 0"));
        assertTrue(app.has("choice:Pick[a, b, c] 0") && app.has("choices:Picks[a, b, c] 0"));
        assertTrue(app.has("confirm:Yes? YES") && app.has("input:PIN?|null NUMERIC MASKED 4")
                && app.has("choices:More[a, b, c] 6"));
        // Closing the info gives 200 and the refused confirm 304; the input comes back as RESULTS
        // carrying the typed text.
        assertTrue(sent("STATUS ALERT 1100 200") && sent("STATUS ALERT 1101 304") && sent("RESULTS ALERT 1102 Cy"));
        // Selection 5 is bits 0 and 2, so both the single and the multiple list return items 1 and
        // 3 as 1-3.
        assertTrue(sent("RESULTS ALERT 1103 1-3") && sent("RESULTS ALERT 1104 1-3"));
    }

    @Test
    public void unansweredOrTimedOutDialogsSendATimeout() throws Exception {
        play("ALERT 1101 0 1 Sure?", "ALERT 1102 0 60 Name?");
        // Only the input dialog is answered, with a timeout; app.has sees its input: line because
        // shown records it before calling answer. The confirm is never answered, yet both must end
        // with status 408.
        app.answer = o -> {
            if (app.has("input:")) {
                o.notifyTimeoutEvent();
            }
        };
        engine.triggerDMSession(null, null, null, init);
        end("DM", "COMPLETE");
        assertTrue(sent("STATUS ALERT 1101 408") && sent("STATUS ALERT 1102 408"));
    }

    @Test
    public void cancelledDialogAbortsTheSession() throws Exception {
        // The dialog stays open on the engine side; its observer is kept so the test thread can
        // cancel it once await has seen shown.
        AtomicReference<MmiObserver> dialog = new AtomicReference<>();
        app.answer = o -> {
            dialog.set(o);
            app.record("shown");
        };
        play("ALERT 1101 0 60 Sure?", "GET ./DMAcc/acc/Name");
        engine.triggerDMSession(null, null, null, init);
        app.await("shown", 5000);
        dialog.get().notifyCancelEvent();
        assertEquals("session:DM ABORTED " + VdmError.USER_CANCELLED.val + " app", end("DM", "ABORTED"));
        // Cancelling the confirm sends status 214 for it and aborts with USER_CANCELLED, so the
        // GET after it is never answered.
        assertTrue(sent("STATUS ALERT 1101 214") && !sent("RESULTS ./DMAcc/acc/Name Ann"));
    }

    @Test
    public void headersReachTheObserversOnce() throws Exception {
        // A TreeMap sorts the header map so its string form is stable for the comparison below.
        engine.registerHttpHeadersObserver(h -> app.record("headers:" + new TreeMap<>(h)));
        // Headers from two server lines, one before and one after a command, must reach the
        // observer in a single call; the value two words keeps its space.
        play("HEADER X-A 1", "GET ./DMAcc/acc/Name", "HEADER X-B two words");
        engine.triggerDMSession(null, null, null, init);
        end("DM", "COMPLETE");
        synchronized (app) {
            assertEquals(1, app.events.stream().filter(e -> e.startsWith("headers:")).count());
        }
        assertTrue(app.has("headers:{X-A=1, X-B=two words}"));
    }

    @Test
    public void droppedConnectionIsRetriedUpToMaxNetRetries() throws Exception {
        // With one retry allowed, the first DROP is retried (retry 1) and the GET after it is
        // answered. The second DROP exceeds the limit and aborts with COMMS_FATAL before the last
        // GET.
        cfg.setMaxNetRetries(1);
        // Returning true allows each retry; the handler records the session type, retry number and
        // error it was given.
        engine.registerConnectionRetryHandler((type, retry, error) -> {
            app.record("retry:" + type + " " + retry + " " + error);
            return true;
        });
        play("DROP", "GET ./DMAcc/acc/Name", "DROP", "GET ./DMAcc/acc/ServerID");
        engine.triggerDMSession(null, null, null, init);
        assertEquals("session:DM ABORTED " + VdmError.COMMS_FATAL.val + " app", end("DM", "ABORTED"));
        assertTrue(app.has("retry:DM 1 " + VdmError.COMMS_FATAL.val) && !app.has("retry:DM 2"));
        assertTrue(sent("RESULTS ./DMAcc/acc/Name Ann") && !sent("RESULTS ./DMAcc/acc/ServerID srv"));
    }

    @Test
    public void retryHandlerRefusingAbortsTheSession() throws Exception {
        // A handler that returns false ends the session at the first DROP, so the GET is never
        // answered.
        engine.registerConnectionRetryHandler((type, retry, error) -> false);
        play("DROP", "GET ./DMAcc/acc/Name");
        engine.triggerDMSession(null, null, null, init);
        assertEquals("session:DM ABORTED " + VdmError.COMMS_FATAL.val + " app", end("DM", "ABORTED"));
        assertFalse(sent("RESULTS ./DMAcc/acc/Name Ann"));
    }

    @Test
    public void slowServerDropsAfterTheConnectionTimeout() throws Exception {
        // The first run, with the default timeout, survives WAIT 2 and answers the GET. The second
        // run, with timeout 1 and no retries, drops during the same wait and aborts.
        play("WAIT 2", "GET ./DMAcc/acc/Name");
        engine.triggerDMSession(null, null, null, init);
        end("DM", "COMPLETE");
        assertTrue(sent("RESULTS ./DMAcc/acc/Name Ann"));
        // Clearing removes the first run's send line, so the final assertFalse only sees the
        // second run.
        app.clear();
        engine.setConnectionTimeout(1);
        cfg.setMaxNetRetries(0);
        engine.triggerDMSession(null, null, null, init);
        assertEquals("session:DM ABORTED " + VdmError.COMMS_FATAL.val + " app", end("DM", "ABORTED"));
        assertFalse(sent("RESULTS ./DMAcc/acc/Name Ann"));
    }

    @Test
    public void httpsNeedsAReadableCertificate() throws Exception {
        // An https address makes the session need the certificate file. A missing path aborts
        // before the first ALERT is sent, while the script file, which exists, lets the session
        // complete.
        tree.addLeafNode("./DMAcc/acc/Addr", "text/plain", null, "https://localhost/dm".getBytes());
        try {
            cfg.setCertificatePath(script.getPath() + ".missing");
            engine.triggerDMSession(null, null, null, init);
            assertEquals("session:DM ABORTED " + VdmError.COMMS_FATAL.val + " app", end("DM", "ABORTED"));
            assertFalse(sent("ALERT 1201 acc"));
            cfg.setCertificatePath(script.getPath());
            engine.triggerDMSession(null, null, null, init);
            end("DM", "COMPLETE");
        } finally {
            // Runs even when an assertion fails, so the certificate path is always reset to null
            // at the end.
            cfg.setCertificatePath(null);
        }
    }

    @Test
    public void pausedSessionWaitsForResume() throws Exception {
        play("GET ./DMAcc/acc/Name");
        // Pausing before the trigger means the session reports STARTED but sends nothing and stays
        // busy until resumeSession.
        engine.pauseSession();
        engine.triggerDMSession(null, null, null, init);
        app.await("session:DM STARTED", 5000);
        assertFalse(engine.isIdle());
        assertFalse(app.has("session:DM COMPLETE") || sent("ALERT 1201 acc"));
        engine.resumeSession();
        end("DM", "COMPLETE");
        assertTrue(sent("RESULTS ./DMAcc/acc/Name Ann"));
    }

    @Test
    public void cancelSessionAbortsTheRunningOne() throws Exception {
        // With no session running, cancel must fail with BAD_STATE.
        refused(VdmError.BAD_STATE, r(engine::cancelSession));
        // With no answer set, the info dialog stays open, so cancelSession hits a session waiting
        // on the user. The second run cancels a session waiting on the server's WAIT 60, found
        // through its debug log line.
        play("ALERT 1100 0 0 Wait");
        engine.triggerDMSession(null, null, null, init);
        app.await("info:Wait", 5000);
        engine.cancelSession();
        assertEquals("session:DM ABORTED " + VdmError.CANCELLED.val + " app", end("DM", "ABORTED"));
        app.clear();
        play("WAIT 60");
        engine.triggerDMSession(null, null, null, init);
        app.await("log:DEBUG SESSION: server: WAIT", 5000);
        engine.cancelSession();
        assertEquals("session:DM ABORTED " + VdmError.CANCELLED.val + " app", end("DM", "ABORTED"));
    }

    @Test
    public void stopShutsTheEngineThreadDown() throws Exception {
        play("WAIT 60");
        engine.triggerDMSession(null, null, null, init);
        app.await("log:DEBUG SESSION: server: WAIT", 5000);
        // Stopping during a long server wait aborts the session with SHUTTING_DOWN. The loop then
        // polls Robolectric's captured log for the vDM tag's Shutting Down line, for at most 5 s.
        engine.stop();
        assertEquals("session:DM ABORTED " + VdmError.SHUTTING_DOWN.val + " app", end("DM", "ABORTED"));
        long until = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("vDM").stream().noneMatch(l -> l.msg.equals("Shutting Down"))) {
            assertTrue(System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        // After stop a trigger is still taken but not run, so the engine stays busy until
        // removeAllTriggers drops it.
        engine.triggerDMSession(null, null, null, init);
        assertFalse(engine.isIdle());
        engine.removeAllTriggers();
        assertTrue(engine.isIdle());
    }

    @Test
    public void sessionEnableModeRefusesTriggers() throws Exception {
        // Each mode refuses the other kind: server-initiated-only rejects a client DM trigger, and
        // client-initiated-only rejects an NIA. The last line restores ALL_ENABLED.
        engine.setSessionEnableMode(VdmSessionEnableMode.SERVER_INITIATED_ONLY);
        refused(VdmError.SESSION_DISABLED, r(() -> engine.triggerDMSession(null, null, null, init)));
        engine.setSessionEnableMode(VdmSessionEnableMode.CLIENT_INITIATED_ONLY);
        refused(VdmError.SESSION_DISABLED, r(() -> engine.triggerNIADmSession(nia("srv", 1), init, null)));
        engine.setSessionEnableMode(VdmSessionEnableMode.ALL_ENABLED);
    }

    @Test
    public void reportSessionsSendTheirAlerts() throws Exception {
        // Level 1 on the account node: exactly one sent line may carry the report alert for
        // ./DMAcc/acc/.
        engine.triggerReportSession("./DMAcc/acc", 1, "acc", "org.example.report", "c1", init);
        end("DM", "COMPLETE");
        synchronized (app) {
            assertEquals(1, app.events.stream().filter(e -> e.contains("send: ALERT 1226 org.example.report c1 ./DMAcc/acc/")).count());
        }
        tree.addInteriorNode("./Ext/r", null);
        tree.addInteriorNode("./Ext/r/a", null);
        tree.addLeafNode("./Ext/r/b", "text/plain", null, "1".getBytes());
        tree.addLeafNode("./Ext/r/c", "text/plain", null, "2".getBytes());
        // Three triggers are queued without waiting. The loop polls for the alert of the last one,
        // then the two earlier ones are checked without waiting.
        engine.triggerReportSession("./Ext/r", 2, "acc", "org.example.report", "c2", init);
        engine.triggerAbortReportSession("acc", "org.example.abort", init);
        // GenericAlert is an inner class, so it is created through the alerts instance. There is
        // one group holding one alert, and its unset fields show up empty in the expected line.
        MultiGenericAlerts alerts = new MultiGenericAlerts();
        MultiGenericAlerts.GenericAlert a = alerts.new GenericAlert();
        a.sourcePath = "./Ext/s";
        a.data = "d";
        alerts.correlator = "c9";
        alerts.genericAlerts = new MultiGenericAlerts.GenericAlert[][] { { a } };
        engine.triggerMultiGenericAlertSession("acc", init, alerts);
        long until = System.currentTimeMillis() + 5000;
        while (!sent("ALERT 1226 c9 0 source=./Ext/s target= type= format= mark= data=d")) {
            assertTrue(System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        assertTrue(sent("ALERT 1226 org.example.abort"));
        // Level 2 on ./Ext/r reports each leaf with its path and value.
        assertTrue(sent("ALERT 1226 org.example.report c2 ./Ext/r/b 1")
                && sent("ALERT 1226 org.example.report c2 ./Ext/r/c 2"));
    }

    /**
     * For server srv the array is 28 bytes. Bytes 16 and 17 get 3 and 0x30, the session id goes
     * big-endian into bytes 21-22 (0x1234 gives 0x12, 0x34), and byte 23 holds the name's length.
     * The name follows from byte 24, and the last byte is 'v', which the handler reports as its
     * data.
     */
    private static byte[] nia(String server, int sid) {
        byte[] b = new byte[25 + server.length()];
        b[16] = 12 >> 2;                          // version 12: 1.2
        b[17] = (byte) ((12 & 3) << 6 | 3 << 4);  // UI mode 3
        b[21] = (byte) (sid >> 8);
        b[22] = (byte) sid;
        b[23] = (byte) server.length();
        System.arraycopy(server.getBytes(), 0, b, 24, server.length());
        b[b.length - 1] = 'v';
        return b;
    }

    /**
     * Records the mode, code, data and initiator id that each NIA is announced with, e.g. nia:UI
     * 12 v app.
     */
    private final NIAMsgHandler niaHandler = (mode, code, data, initiator) ->
            app.record("nia:" + mode + " " + code + " " + new String(data) + " " + initiator.getId());

    @Test
    public void niaIsKeptUntilProceed() throws Exception {
        // The NIA is kept under registry key vdm.nia until notifyNIASessionProceed. The session
        // then sends ALERT 1200 with the server and session id 0x1234 as 4660, and the key is
        // gone.
        engine.triggerNIADmSession(nia("srv", 0x1234), init, niaHandler);
        app.await("nia:UI 12 v app", 5000);
        assertTrue(app.registry.containsKey("vdm.nia"));
        engine.notifyNIASessionProceed();
        assertEquals("session:DM COMPLETE 0 app", end("DM", "COMPLETE"));
        assertTrue(sent("ALERT 1200 srv session 4660"));
        assertFalse(app.registry.containsKey("vdm.nia"));
    }

    @Test
    public void eachKeptNiaReportsItsOwnInitiator() throws Exception {
        // Two NIAs are kept; waiting for push-2's announcement means both are stored. Proceed runs
        // the first, with initiator push-1 and session 1.
        engine.triggerNIADmSession(nia("srv", 1), () -> "push-1", niaHandler);
        engine.triggerNIADmSession(nia("srv", 2), () -> "push-2", niaHandler);
        app.await("nia:UI 12 v push-2", 5000);
        engine.notifyNIASessionProceed();
        assertEquals("session:DM COMPLETE 0 push-1", end("DM", "COMPLETE"));
        assertTrue(sent("ALERT 1200 srv session 1"));
        // Replaying kept NIAs from storage announces the remaining one under the new initiator
        // again. Clearing before proceed stops end from returning push-1's COMPLETE line, which
        // shares the prefix.
        engine.triggerPsNIADmSession(() -> "again", niaHandler);
        app.await("nia:UI 12 v again", 5000);
        app.clear();
        engine.notifyNIASessionProceed();
        assertEquals("session:DM COMPLETE 0 again", end("DM", "COMPLETE"));
        assertTrue(sent("ALERT 1200 srv session 2"));
    }

    @Test
    public void keptNiasRunAgainOrAreRemoved() throws Exception {
        engine.triggerNIADmSession(nia("srv", 1), init, niaHandler);
        app.await("nia:", 5000);
        engine.triggerPsNIADmSession(() -> "again", niaHandler);
        app.await("nia:UI 12 v again", 5000);
        // Removing all kept NIAs empties the registry, so proceed has nothing to run and fails
        // with BAD_STATE; a 3-byte NIA is rejected as invalid input.
        engine.removeAllNIAsFromPs();
        assertTrue(app.registry.isEmpty());
        refused(VdmError.BAD_STATE, r(engine::notifyNIASessionProceed));
        refused(VdmError.INVALID_INPUT_PARAM, r(() -> engine.triggerNIADmSession(new byte[3], init, niaHandler)));
    }

    /**
     * getNss copies nss into the caller's buffer and returns its length, 0 for an empty string;
     * the buffer must hold nss or arraycopy throws. getAddrType records the address and answers
     * HTTP, and getPin only records that a PIN was asked for.
     */
    private BootMsgHandler boot(String nss) {
        return new BootMsgHandler() {
            public void getPin() {
                app.record("pin?");
            }

            public int getNss(byte[] data) {
                System.arraycopy(nss.getBytes(), 0, data, 0, nss.length());
                return nss.length();
            }

            public int getAddrType(String in) {
                app.record("addr:" + in);
                return ADDR_TYPE_HTTP;
            }
        };
    }

    @Test
    public void bootstrapCreatesTheAccount() throws Exception {
        // In single-account mode the bootstrap creates ./DMAcc/b from the ServerID and Addr lines,
        // and the old account acc disappears, which the last line checks.
        cfg.setDMAccSingle(true);
        engine.registerCpObserver((cp, id, socket) -> app.record("cp:" + cp + " " + id + " " + socket));
        engine.triggerBootstrapSession("b", BootProfile.PLAIN, CpSecurity.NONE, null,
                "ServerID=boot\nAddr=http://localhost/dm".getBytes(), boot(""), init);
        assertEquals("session:BOOTSTRAP COMPLETE 0 app", end("BOOTSTRAP", "COMPLETE"));
        assertTrue(app.has("addr:http://localhost/dm") && app.has("cp:./DMAcc/b boot false") && !app.has("pin?"));
        assertEquals("boot", tree.getStringValue("./DMAcc/b/ServerID"));
        assertEquals(BootMsgHandler.ADDR_TYPE_HTTP, tree.getIntValue("./DMAcc/b/AddrType"));
        refused(VdmError.NODE_MISSING, r(() -> tree.getStringValue("./DMAcc/acc/ServerID")));
    }

    @Test
    public void bootstrapWithPinWaitsForIt() throws Exception {
        // USERPIN security makes the session ask through getPin and wait for notifyUserPinSet.
        // With a null name the account is created as ./DMAcc/boot, and its PrefConRef holds what
        // getNss returned.
        engine.triggerBootstrapSession(null, BootProfile.WAP, CpSecurity.USERPIN, "m",
                "ServerID=boot".getBytes(), boot("localhost:8080"), init);
        app.await("pin?", 5000);
        assertFalse(app.has("session:BOOTSTRAP COMPLETE"));
        engine.notifyUserPinSet("1234", false);
        end("BOOTSTRAP", "COMPLETE");
        assertEquals("localhost:8080", tree.getStringValue("./DMAcc/boot/PrefConRef"));
        // A bootstrap naming the existing account acc aborts with NODE_ALREADY_EXISTS.
        engine.triggerBootstrapSession("acc", BootProfile.PLAIN, CpSecurity.NONE, null, "".getBytes(), boot(""), init);
        assertEquals("session:BOOTSTRAP ABORTED " + VdmError.NODE_ALREADY_EXISTS.val + " app", end("BOOTSTRAP", "ABORTED"));
    }

    @Test
    public void sessionForAMissingAccountAborts() throws Exception {
        // An account with no node aborts the session with NODE_MISSING; with no download pending,
        // notifyDLSessionProceed fails with BAD_STATE.
        engine.triggerDMSession("nobody", null, null, init);
        assertEquals("session:DM ABORTED " + VdmError.NODE_MISSING.val + " app", end("DM", "ABORTED"));
        refused(VdmError.BAD_STATE, r(engine::notifyDLSessionProceed));
    }

    @Test
    public void triggersBeforeStartAreRefused() throws Exception {
        // A new engine that was never started refuses triggers with BAD_STATE; tearDown then
        // destroys this unstarted engine.
        engine.destroy();
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), app, app, app);
        refused(VdmError.BAD_STATE, r(() -> engine.triggerDMSession(null, null, null, init)));
    }
}
