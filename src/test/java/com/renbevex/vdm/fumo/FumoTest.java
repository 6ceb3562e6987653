/*
 * Drives FUMO end to end: a VdmEngine runs DM sessions in which the server plays the lines of a
 * script file, and a VdmFumo rooted at ./FUMO turns the server's EXEC commands into session
 * actions. A DL session then fetches the package from a local file URL in chunks through the
 * TestPlatform. The handler and the platform record into the same event list, which tests read
 * with await, has and sent. Handler answers come from the volatile fields download, allow and
 * result, which tests change between steps. Events are cleared before a session so that matches
 * belong to that session only.
 */
package com.renbevex.vdm.fumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;
import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.DownloadDescriptor.Field;
import com.renbevex.vdm.TestPlatform;
import com.renbevex.vdm.VdmConfig;
import com.renbevex.vdm.VdmEngine;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmTree;
import com.renbevex.vdm.VdmTestRunner;
import com.renbevex.vdm.fumo.VdmFumo.ClientType;
import com.renbevex.vdm.fumo.VdmFumo.FwUpdateStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(VdmTestRunner.class)
public class FumoTest {
    /**
     * Twelve bytes, so with maxChunk 5 the download reports progress 5/12, 10/12 and 12/12.
     */
    private static final byte[] FW = "firmware-1.2".getBytes();
    /**
     * When set, each chunk write deletes the source file, so the read after the first chunk fails
     * and only firmw reaches the package.
     */
    private volatile boolean cut;
    private final TestPlatform app = new TestPlatform() {
        @Override
        public int writeChunk(String pkgName, int srcOffset, byte[] src) {
            if (cut) {   // the server's connection drops after this chunk
                pkg.delete();
            }
            // The chunk is still written, which is why the partial package holds the first five
            // bytes.
            return super.writeChunk(pkgName, srcOffset, src);
        }
    };
    /**
     * Volatile since tests write these on the test thread while the engine calls the handler
     * during its session runs.
     */
    private volatile boolean download = true, allow = true;
    /**
     * A result with code 200 lets executeUpdate finish at once; a result built with no code leaves
     * the update STARTED until setUpdateResult, as updateOfPkgDataEndsLaterWithSetUpdateResult
     * shows.
     */
    private volatile FumoOperationResult result = new FumoOperationResult(new FumoResultCode(200));
    private final FumoHandler handler = new FumoHandler() {
        public boolean confirmDownload(DownloadDescriptor dd, VdmFumo fu) {
            // Name, version, size and URI go into one string so a test can compare the whole
            // descriptor at once.
            app.record("confirmDownload:" + dd.getField(Field.NAME) + " " + dd.getField(Field.VERSION) + " "
                    + dd.size + " " + dd.getField(Field.OBJECT_URI));
            return download;
        }

        public boolean confirmUpdate(VdmFumo fu) {
            app.record("confirmUpdate");
            // Confirms only for the VdmFumo held in the field, which
            // newVdmFumoTakesTheDownloadedPackage replaces with a fresh one.
            return fu == fumo;
        }

        public FumoOperationResult executeUpdate(String path, VdmFumo fu) {
            app.record("executeUpdate:" + path);
            return result;
        }

        // Returning false makes an EXEC on Update postpone the update instead of calling
        // confirmUpdate.
        public boolean isAllowAction() {
            return allow;
        }
    };
    private VdmEngine engine;
    private VdmTree tree;
    private VdmFumo fumo;
    private File script, pkg;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The one TestPlatform serves as all three platform arguments and, below, as session
        // observer, so callbacks and session ends land in the same event list.
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), app, app, app);
        engine.start();
        engine.registerSessionStateObserver(app);
        tree = new VdmTree();
        tree.addInteriorNode("./DMAcc", null);
        tree.addInteriorNode("./DMAcc/acc", null);
        tree.addLeafNode("./DMAcc/acc/ServerID", "text/plain", null, "srv".getBytes());
        script = File.createTempFile("server", ".txt");
        // Sessions read their server lines from this file; each test writes the lines it needs
        // before triggering.
        System.setProperty("vdm.server.script", script.getPath());
        pkg = File.createTempFile("fwpkg", ".bin");
        Files.write(pkg.toPath(), FW);
        // The package URL points at the temp file, so a DL session reads FW from disk.
        url = "file://" + pkg.getPath();
        app.maxChunk = 5;
        fumo = new VdmFumo("./FUMO", handler);
    }

    @After
    public void tearDown() {
        // The FUMO handle is destroyed before the engine, and the property is cleared so no later
        // test reads a deleted script.
        fumo.destroy();
        engine.destroy();
        System.clearProperty("vdm.server.script");
        script.delete();
        pkg.delete();
    }

    /** Runs a DM session that plays the script lines, and waits for its end. */
    private void session(String... lines) throws Exception {
        Files.write(script.toPath(), Arrays.asList(lines));
        // Clearing first keeps the previous session's events from satisfying sent and await.
        clear();
        engine.triggerDMSession(null, null, null, null);
        end("session:DM COMPLETE");
    }

    /**
     * Waits for a session's end, then until the engine is idle, so that the next signal starts a
     * new run (a signal during a run makes VdmThread run once more, which fails once destroy has
     * cleared the engine's proxy).
     */
    private String end(String prefix) throws InterruptedException {
        String e = app.await(prefix, 5000);
        // Polls every 2 ms for at most 5 seconds; if the engine stays busy the loop gives up and
        // the event is still returned.
        for (long t = System.currentTimeMillis() + 5000; !engine.isIdle() && System.currentTimeMillis() < t; ) {
            Thread.sleep(2);
        }
        return e;
    }

    private void clear() {
        // Events are cleared under the platform's lock, as sent also reads them.
        synchronized (app) {
            app.events.clear();
        }
    }

    private boolean sent(String msg) {
        synchronized (app) {
            // Matches only outgoing messages, by their suffix after the SESSION: send: marker.
            return app.events.stream().anyMatch(e -> e.endsWith("SESSION: send: " + msg));
        }
    }

    private String pkgData() {
        // Contents of the package that FUMO writes under the name pkg-FUMO.
        return app.packages.get("pkg-FUMO").toString();
    }

    @Test
    public void serverDownloadsAndUpdates() throws Exception {
        Files.write(script.toPath(), Arrays.asList("REPLACE ./FUMO/PkgName fw", "REPLACE ./FUMO/PkgVersion 1.2",
                "REPLACE ./FUMO/DownloadAndUpdate/PkgURL " + url, "EXEC ./FUMO/DownloadAndUpdate c1"));
        // A USER trigger sends the userrequest alert carrying the given data, and the server then
        // plays the script written above.
        fumo.triggerSession("model=x".getBytes(), ClientType.USER);
        end("session:DM COMPLETE");
        assertTrue(sent("ALERT 1226 org.openmobilealliance.dm.firmwareupdate.userrequest model=x"));
        assertTrue(sent("STATUS EXEC ./FUMO/DownloadAndUpdate 200"));
        // Session actions are cleared by reading them, so the second query returns NONE.
        assertEquals(FumoAction.DOWNLOAD_AND_UPDATE_EXECUTED, fumo.querySessionActions());
        assertEquals(FumoAction.NONE, fumo.querySessionActions());
        // The DL session starts only after this call; the descriptor, progress and update
        // callbacks follow in it.
        engine.notifyDLSessionProceed();
        assertEquals("session:DL COMPLETE 0 DL(native)", end("session:DL COMPLETE"));
        assertEquals("confirmDownload:fw 1.2 12 " + url, app.await("confirmDownload:", 0));
        // Chunks of 5 over 12 bytes: 5, then 10, then the 2-byte tail to 12.
        assertTrue(app.has("progress:5/12") && app.has("progress:10/12") && app.has("progress:12/12"));
        assertTrue(app.has("confirmUpdate") && app.has("executeUpdate:pkg-FUMO"));
        assertEquals("firmware-1.2", pkgData());
        assertEquals(FumoState.UPDATE_SUCCESSFUL_HAVE_DATA, fumo.getState());
        assertEquals(FwUpdateStatus.DONE, fumo.getUpdateStatus());
        // The tree's State leaf reflects the same outcome.
        assertEquals(90, tree.getIntValue("./FUMO/State"));
    }

    @Test
    public void handlerRefusesTheDownload() throws Exception {
        // Refusing in confirmDownload aborts the DL session with USER_CANCELLED, leaving no
        // package and the state IDLE.
        download = false;
        session("REPLACE ./FUMO/Download/PkgURL " + url, "EXEC ./FUMO/Download");
        assertEquals(FumoAction.DOWNLOAD_EXECUTED, fumo.querySessionActions());
        engine.notifyDLSessionProceed();
        end("session:DL ABORTED " + VdmError.USER_CANCELLED.val);
        assertTrue(app.has("confirmDownload:"));
        assertTrue(app.packages.isEmpty());
        assertEquals(FumoState.IDLE, fumo.getState());
    }

    @Test
    public void updateOfPkgDataEndsLaterWithSetUpdateResult() throws Exception {
        // With actions disallowed, EXEC Update postpones and neither confirms nor updates.
        allow = false;
        session("REPLACE ./FUMO/Update/PkgData new-firmware", "EXEC ./FUMO/Update");
        assertEquals(FumoAction.UPDATE_EXECUTED | FumoAction.PKGDATA_REPLACED, fumo.querySessionActions());
        assertEquals(FwUpdateStatus.START_POSTPONED, fumo.getUpdateStatus());
        assertEquals(FumoState.UPDATE_READY_TO_UPDATE, fumo.getState());
        assertFalse(app.has("confirmUpdate"));
        // The PkgData leaf reads back empty once its data has been taken for the package.
        assertEquals(0, tree.getBinValue("./FUMO/Update/PkgData", null));
        allow = true;
        // No result code, so executeFwUpdate leaves the update STARTED and PROGRESSING until
        // setUpdateResult gives the final code.
        result = new FumoOperationResult();
        fumo.executeFwUpdate();
        assertTrue(app.has("executeUpdate:pkg-FUMO"));
        assertEquals("new-firmware", pkgData());
        assertEquals(FumoState.UPDATE_PROGRESSING, fumo.getState());
        assertEquals(FwUpdateStatus.STARTED, fumo.getUpdateStatus());
        fumo.setUpdateResult(new FumoResultCode(FumoResultCode.UPDATE_FAILED));
        assertEquals(FumoState.UPDATE_FAILED_HAVE_DATA, fumo.getState());
        assertEquals(FwUpdateStatus.DONE, fumo.getUpdateStatus());
    }

    @Test
    public void resumeAfterAFailedReadWithARetryHandler() throws Exception {
        // Allows one network retry, so the retry handler is consulted once, with retry count 0,
        // before the DL aborts as COMMS_FATAL.
        new VdmConfig().setMaxNetRetries(1);
        engine.registerDownloadRetryHandler((u, retry, api) -> {
            app.record("retry:" + u + " " + retry + " " + api);
            return 1;
        });
        // The first chunk deletes the file, so the download stops after 5 bytes.
        cut = true;
        session("REPLACE ./FUMO/Download/PkgURL " + url, "EXEC ./FUMO/Download");
        engine.notifyDLSessionProceed();
        end("session:DL ABORTED " + VdmError.COMMS_FATAL.val);
        assertEquals("retry:" + url + " 0 " + VdmError.COMMS_FATAL.val, app.await("retry:", 0));
        assertEquals(FumoState.DOWNLOAD_FAILED, fumo.getState());
        assertEquals("firmw", pkgData());
        cut = false;
        // Restores the source file so the resumed download can read the remaining bytes.
        Files.write(pkg.toPath(), FW);
        // Makes resume ask confirmDownload again, which is checked below.
        fumo.setIsConfirmDownloadCalledInResume(true);
        clear();
        fumo.resumeDLSession();
        end("session:DL COMPLETE");
        // Events were cleared before resuming, so this shows no retry during the resumed download.
        assertTrue(app.has("confirmDownload:") && !app.has("retry:"));
        assertTrue(app.has("progress:5/12") && app.has("progress:12/12"));
        assertEquals("firmware-1.2", pkgData());
        assertEquals(FumoState.DOWNLOAD_COMPLETE, fumo.getState());
        assertEquals("pkg-FUMO", fumo.getUpdatePkgPath());
    }

    @Test
    public void newVdmFumoTakesTheDownloadedPackage() throws Exception {
        session("REPLACE ./FUMO/Download/PkgURL " + url, "EXEC ./FUMO/Download");
        engine.notifyDLSessionProceed();
        end("session:DL COMPLETE");
        // A new VdmFumo at the same root finds DOWNLOAD_COMPLETE and the package path without any
        // new session.
        fumo.destroy();
        fumo = new VdmFumo("./FUMO", handler);
        assertEquals(FumoState.DOWNLOAD_COMPLETE, fumo.getState());
        assertEquals("pkg-FUMO", fumo.getUpdatePkgPath());
        fumo.executeFwUpdate();
        assertTrue(app.has("confirmUpdate") && app.has("executeUpdate:pkg-FUMO"));
        assertEquals(FumoState.UPDATE_SUCCESSFUL_HAVE_DATA, fumo.getState());
    }

    @Test
    public void packageInfoFromTheTree() throws Exception {
        assertEquals(FumoState.IDLE, fumo.getState());
        assertNull(fumo.getUpdatePkgPath());
        // GET on the interior node returns its children's names joined by slashes.
        session("GET ./FUMO", "REPLACE ./FUMO/PkgName fw", "REPLACE ./FUMO/PkgVersion 2.0");
        assertTrue(sent("RESULTS ./FUMO PkgName/PkgVersion/Download/Update/DownloadAndUpdate/State"));
        assertEquals("fw", fumo.getPkgName());
        assertEquals("2.0", fumo.getPkgVersion());
    }

    @Test
    public void reportSessionSendsTheCode() throws Exception {
        session("EXEC ./FUMO/Update c7");
        assertTrue(sent("STATUS EXEC ./FUMO/Update 500"));   // no package to update with
        // An empty script, so the report sessions play no server lines.
        Files.write(script.toPath(), new byte[0]);
        clear();
        fumo.triggerReportSession(new FumoResultCode(FumoResultCode.UPDATE_FAILED));
        end("session:DM COMPLETE");
        // UPDATE_FAILED is sent as 410, with the source and the correlator c7 taken from the
        // earlier EXEC.
        assertTrue(sent("ALERT 1226 org.openmobilealliance.dm.firmwareupdate.update 410 source=./FUMO/Update correlator=c7"));
        // With the root flag set, the report's source becomes the FUMO root instead of the Update
        // node.
        fumo.setIsReportLocUriRoot(true);
        assertTrue(fumo.getIsReportLocUriRoot());
        clear();
        fumo.triggerReportSession(new FumoResultCode(FumoResultCode.SUCCESSFUL));
        end("session:DM COMPLETE");
        assertTrue(sent("ALERT 1226 org.openmobilealliance.dm.firmwareupdate.update 200 source=./FUMO correlator=c7"));
    }

    private interface Call { void run() throws VdmException; }

    /**
     * Fails when call returns normally; fail throws an AssertionError, which the VdmException
     * catch does not swallow, and a wrong error code fails the assertEquals.
     */
    private static void refused(VdmError error, Call call) {
        try {
            call.run();
            fail("no " + error);
        } catch (VdmException e) {
            assertEquals(error, e.getError());
        }
    }

    @Test
    public void updateBeforeDownloadAndUnknownHandle() throws Exception {
        // Before any download there is nothing to update, so both calls give BAD_STATE and the
        // handler is not asked.
        refused(VdmError.BAD_STATE, fumo::executeFwUpdate);
        refused(VdmError.BAD_STATE, () -> fumo.setUpdateResult(new FumoResultCode(200)));
        assertFalse(app.has("confirmUpdate"));
        // After destroy the handle is invalid: calls that throw give INVALID_INPUT_PARAM, while
        // querySessionActions returns NONE.
        fumo.destroy();
        refused(VdmError.INVALID_INPUT_PARAM, fumo::getState);
        refused(VdmError.INVALID_INPUT_PARAM, () -> fumo.triggerSession(null, ClientType.DEVICE));
        assertEquals(FumoAction.NONE, fumo.querySessionActions());
    }

    @Test
    public void resumePointOfAnotherUrlIsDroppedUnlessTheSame() throws Exception {
        // Answering false says the old and new URLs differ, so the stored resume point is dropped
        // and the package removed before the new download.
        engine.registerDlResumeCmpUrlHandler((old, now) -> {
            app.record("cmp:" + old + " " + now);
            return false;
        });
        // This URL names no file, so the first DL aborts and the second DL has an earlier URL to
        // compare with.
        session("REPLACE ./FUMO/Download/PkgURL file:/nonexistent/fw.bin", "EXEC ./FUMO/Download");
        engine.notifyDLSessionProceed();
        end("session:DL ABORTED");
        session("REPLACE ./FUMO/Download/PkgURL " + url, "EXEC ./FUMO/Download");
        engine.notifyDLSessionProceed();
        end("session:DL COMPLETE");
        assertEquals("cmp:file:/nonexistent/fw.bin " + url, app.await("cmp:", 0));
        assertTrue(app.has("dlpkg:remove pkg-FUMO"));
        assertEquals("firmware-1.2", pkgData());
    }
}
