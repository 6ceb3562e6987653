/*
 * Exercises SCOMO packages and components through a VdmScomo at ./SCOMO over a running VdmEngine.
 * Packages are made when the server ADDs a node under Download, through the callback given to
 * getInstance, and components by createDC under Inventory/Deployed; operations then run through
 * the shared Handler, whose calls are recorded in the TestPlatform's event list. The helper
 * session writes a script, points the system property at it, triggers a user-request DM session,
 * waits for its end and then clears both the property and the events, so each check sees only what
 * followed. Tests steer outcomes by changing h.yes and h.result.
 */
package com.renbevex.vdm.scomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;
import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.TestPlatform;
import com.renbevex.vdm.VdmEngine;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmTestRunner;
import com.renbevex.vdm.VdmTree;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** SCOMO through VdmScomo, its packages and components, with the server stand-in's scripts. */
@RunWith(VdmTestRunner.class)
public class VdmScomoTest {
    /**
     * Tree paths of the server's packages and of installed components; names are appended
     * directly.
     */
    private static final String DL = "./SCOMO/Download/", DEPLOYED = "./SCOMO/Inventory/Deployed/";
    /**
     * Result code 1200 ends an operation at once; a ScomoOperationResult built with no result
     * leaves it STARTED until a later result, as packageInstalledLater, activateAndDeactivate and
     * componentResultsWithNoPackage show.
     */
    private static final ScomoOperationResult OK = new ScomoOperationResult(new VdmScomoResult(1200));

    private final TestPlatform tp = new TestPlatform();
    private VdmTree tree;
    private final Handler h = new Handler();
    private VdmEngine engine;
    private VdmScomo scomo;

    /** Both handlers: records every call, confirms with yes and returns result. */
    class Handler implements VdmScomoDpHandler, VdmScomoDcHandler, PLInventory {
        /**
         * False refuses every confirm, which postpones the operation without an execute call.
         */
        boolean yes = true;
        ScomoOperationResult result = OK;

        public boolean confirmDownload(VdmScomoDp dp, DownloadDescriptor dd) {
            // Descriptor fields and size in one string; for the 13-byte file of serverPackage this
            // ends with App 13.
            tp.record("confirmDownload:" + dp.getName() + " " + dd.getField(DownloadDescriptor.Field.OBJECT_URI) + " "
                    + dd.getField(DownloadDescriptor.Field.NAME) + " " + dd.size);
            return yes;
        }

        public boolean confirmInstall(VdmScomoDp dp) {
            tp.record("confirmInstall:" + dp.getName());
            return yes;
        }

        /**
         * isActive is false for DownloadInstallInactive and true for DownloadInstall in these
         * tests.
         */
        public ScomoOperationResult executeInstall(VdmScomoDp dp, String path, boolean isActive) {
            tp.record("install:" + path + " " + isActive);
            return result;
        }

        /**
         * Shared by the component callbacks, so events read confirmRemove:comp,
         * executeActivate:comp and so on.
         */
        private boolean confirm(String op, VdmScomoDc dc) {
            tp.record("confirm" + op + ":" + dc.getName());
            return yes;
        }

        private ScomoOperationResult execute(String op, VdmScomoDc dc) {
            tp.record("execute" + op + ":" + dc.getName());
            return result;
        }

        public boolean confirmRemove(VdmScomoDc dc) { return confirm("Remove", dc); }
        public ScomoOperationResult executeRemove(VdmScomoDc dc) { return execute("Remove", dc); }
        public boolean confirmActivate(VdmScomoDc dc) { return confirm("Activate", dc); }
        public ScomoOperationResult executeActivate(VdmScomoDc dc) { return execute("Activate", dc); }
        public boolean confirmDeactivate(VdmScomoDc dc) { return confirm("Deactivate", dc); }
        public ScomoOperationResult executeDeactivate(VdmScomoDc dc) { return execute("Deactivate", dc); }

        /**
         * Inventory changes are recorded too, letting tests see when a component enters or leaves
         * the platform inventory.
         */
        public void addComponent(ScomoComponent c) {
            tp.record("inventory:add " + c.getId() + " " + c.getName() + " " + c.getVersion() + " " + c.isActive());
        }

        public void deleteComponent(String name) { tp.record("inventory:delete " + name); }
    }

    @Before
    public void setUp() throws Exception {
        // The TestPlatform serves as all three platform arguments and observes session state, so
        // its events carry both handler calls and session ends.
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), tp, tp, tp);
        engine.start();
        engine.registerSessionStateObserver(tp);
        tree = new VdmTree();
        // A DMAcc account named srv, matching the server id that session passes to triggerSession.
        tree.addInteriorNode("./DMAcc", null);
        tree.addInteriorNode("./DMAcc/srv", null);
        // Each package name the server adds is recorded and bound to h through createDP.
        scomo = VdmScomo.getInstance("./SCOMO", name -> {
            tp.record("newDp:" + name);
            scomo.createDP(name, h);
        });
    }

    @After
    public void tearDown() {
        // Cleared here too, since session leaves the property set if its wait or assertion throws.
        System.clearProperty("vdm.server.script");
        scomo.destroy();
        engine.destroy();
    }

    /**
     * fail's AssertionError is not a VdmException, so it escapes the catch; a VdmException with
     * another error fails the assertEquals.
     */
    private static void assertError(VdmError error, ThrowingRunnable r) {
        try {
            r.run();
            fail("no " + error);
        } catch (VdmException e) {
            assertEquals(error, e.getError());
        }
    }

    interface ThrowingRunnable {
        void run() throws VdmException;
    }

    /** A DM session in which the server plays the lines; returns when it is complete. */
    private void session(String... lines) throws Exception {
        // A fresh temp file per session, deleted when the JVM exits.
        File script = File.createTempFile("scomo", ".txt");
        script.deleteOnExit();
        Files.write(script.toPath(), String.join("\n", lines).getBytes());
        // Set only for this session; it is cleared once the session ends, so later report sessions
        // play no script.
        System.setProperty("vdm.server.script", script.getPath());
        // Server id srv matches the account built in setUp; hi is carried as the alert's data.
        scomo.triggerSession("hi".getBytes(), VdmScomo.ClientType.USER, "srv", null);
        awaitSent("ALERT 1226 org.openmobilealliance.softwarecomponent.userrequest hi source=./SCOMO");
        System.clearProperty("vdm.server.script");
        synchronized (tp) {
            // Clearing leaves only later events for has and await.
            tp.events.clear();
        }
    }

    /** Waits for the end of the DM session, which has sent text to the server. */
    private void awaitSent(String text) throws Exception {
        // After the wait, the event list serves as the failure message so a miss shows what was
        // sent.
        tp.await("session:DM COMPLETE", 5000);
        synchronized (tp) {
            assertTrue(tp.events.toString(), tp.events.stream().anyMatch(e -> e.endsWith("send: " + text)));
        }
    }

    /** The package "app" of the file pkg, added by the server, which executes op on it. */
    private VdmScomoDp serverPackage(String op) throws Exception {
        // 13 bytes of content, the size confirmDownload reports in packageDownload.
        File pkg = File.createTempFile("app", ".pkg");
        pkg.deleteOnExit();
        Files.write(pkg.toPath(), "package-bytes".getBytes());
        // The server builds the package node with its leaves, then EXECs the chosen operation with
        // correlator corr-1, which later report alerts carry.
        session("ADD " + DL + "app", "ADD " + DL + "app/PkgID com.app", "ADD " + DL + "app/Name App",
                "ADD " + DL + "app/PkgURL file:" + pkg.getPath(), "ADD " + DL + "app/Description d",
                "ADD " + DL + "app/EnvType env", "EXEC " + DL + "app/Operations/" + op + " corr-1");
        // get throws NoSuchElementException if no package named app was created.
        return scomo.getDps().stream().filter(dp -> dp.getName().equals("app")).findFirst().get();
    }

    private VdmScomoDp downloaded(String op) throws Exception {
        VdmScomoDp dp = serverPackage(op);
        // The DL session starts here, not in the DM session.
        dp.resumeDLSession();
        tp.await("session:DL COMPLETE", 5000);
        return dp;
    }

    @Test
    public void packageDownload() throws Exception {
        VdmScomoDp dp = serverPackage("Download");
        // 1 after an EXEC of Download; the second read gives 0 because reading clears the actions.
        assertEquals(1, scomo.querySessionActions());
        assertEquals(0, scomo.querySessionActions());
        dp.resumeDLSession();
        tp.await("session:DL COMPLETE", 5000);
        assertTrue(tp.has("confirmDownload:app " + dp.getUrl() + " App 13"));
        // Delivered packages are stored under pkg- plus the package name.
        assertEquals("pkg-app", dp.getDeliveryPkgPath());
        assertEquals("package-bytes", tp.packages.get("pkg-app").toString());
    }

    @Test
    public void packageInstalledNow() throws Exception {
        VdmScomoDp dp = downloaded("DownloadInstallInactive");
        // 4 after an EXEC of DownloadInstallInactive.
        assertEquals(4, scomo.querySessionActions());
        dp.executeInstall();
        assertTrue(tp.has("confirmInstall:app"));
        assertTrue(tp.has("install:pkg-app false"));
        assertEquals(VdmScomoDp.InstallStatus.DONE, dp.getInstallStatus());
        // A finished install writes the package's ID and Name into Deployed/app; State reads 10
        // after this inactive install.
        assertEquals("com.app", tree.getStringValue(DEPLOYED + "app/ID"));
        assertEquals("App", tree.getStringValue(DEPLOYED + "app/Name"));
        assertEquals(10, tree.getIntValue(DEPLOYED + "app/State"));
    }

    @Test
    public void packageInstalledLater() throws Exception {
        VdmScomoDp dp = downloaded("DownloadInstall");
        // No result, so the install stays STARTED and nothing appears under Deployed until the
        // report session.
        h.result = new ScomoOperationResult();
        dp.executeInstall();
        assertTrue(tp.has("install:pkg-app true"));
        assertEquals(VdmScomoDp.InstallStatus.STARTED, dp.getInstallStatus());
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DEPLOYED + "app/ID"));
        // Reporting 1200 finishes the install: the alert carries corr-1 from the server's EXEC,
        // the status becomes DONE and State reads 20 after this active install.
        dp.triggerReportSession(new VdmScomoResult(1200));
        awaitSent("ALERT 1226 org.openmobilealliance.softwarecomponent.OperationComplete 1200 source=" + DL
                + "app correlator=corr-1");
        assertEquals(VdmScomoDp.InstallStatus.DONE, dp.getInstallStatus());
        assertEquals(20, tree.getIntValue(DEPLOYED + "app/State"));
    }

    @Test
    public void installRefused() throws Exception {
        VdmScomoDp dp = downloaded("DownloadInstall");
        // Refusing confirmInstall postpones the install; executeInstall is never called and no
        // inventory node is written.
        h.yes = false;
        dp.executeInstall();
        assertEquals(VdmScomoDp.InstallStatus.START_POSTPONED, dp.getInstallStatus());
        assertFalse(tp.has("install:"));
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DEPLOYED + "app/ID"));
    }

    @Test
    public void componentAddedAndRemoved() throws Exception {
        // Records each createComponent call so the test can see that addToInventory goes through
        // the factory.
        ScomoFactory factory = new ScomoFactory() {
            @Override
            public ScomoComponent createComponent() {
                tp.record("factory");
                return super.createComponent();
            }
        };
        VdmScomoDc dc = scomo.createDC("comp", h, h, factory);
        dc.addToInventory("c1", "Comp", "p1", "1.0", "desc", "env", true);
        assertTrue(tp.has("factory"));
        assertTrue(tp.has("inventory:add c1 Comp 1.0 true"));
        assertEquals("1.0", tree.getStringValue(DEPLOYED + "comp/Version"));
        assertEquals("p1", tree.getStringValue(DEPLOYED + "comp/PkgID"));
        // With yes true and result OK, removal completes at once and the Deployed node is gone.
        dc.executeRemove();
        assertTrue(tp.has("confirmRemove:comp"));
        assertTrue(tp.has("executeRemove:comp"));
        assertEquals(VdmScomoDc.deployStatus.REMOVE_DONE, dc.getDeployStatus());
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DEPLOYED + "comp/ID"));
        // The report removes the component from the platform inventory and sends an alert with an
        // empty correlator, as no server EXEC started this removal.
        dc.triggerReportSession();
        assertTrue(tp.has("inventory:delete comp"));
        awaitSent("ALERT 1226 org.openmobilealliance.softwarecomponent.OperationComplete 1200 source=" + DEPLOYED
                + "comp correlator=");
    }

    @Test
    public void activateAndDeactivate() throws Exception {
        VdmScomoDc dc = scomo.createDC("comp", h, h, new ScomoFactory());
        dc.addToInventory("c1", "Comp", "p1", "1.0", "desc", "env", false);
        // The server's EXEC of Activate sets action 16 but runs nothing; dc.executeActivate does
        // the work.
        session("EXEC " + DEPLOYED + "comp/Operations/Activate");
        assertEquals(16, scomo.querySessionActions());
        // No result: activation stays STARTED and State stays 10 until setDeploymentResult gives
        // 1200, which makes State 20.
        h.result = new ScomoOperationResult();
        dc.executeActivate();
        assertEquals(VdmScomoDc.deployStatus.ACTIVATION_STARTED, dc.getDeployStatus());
        assertEquals(10, tree.getIntValue(DEPLOYED + "comp/State"));
        dc.setDeploymentResult(new VdmScomoResult(1200));
        assertEquals(VdmScomoDc.deployStatus.ACTIVATION_DONE, dc.getDeployStatus());
        assertEquals(20, tree.getIntValue(DEPLOYED + "comp/State"));
        // A refused deactivation is postponed; trying again with yes true and OK deactivates, and
        // State goes back to 10.
        h.yes = false;
        dc.executeDeactivate();
        assertEquals(VdmScomoDc.deployStatus.DEACTIVATION_START_POSTPONED, dc.getDeployStatus());
        assertFalse(tp.has("executeDeactivate"));
        h.yes = true;
        h.result = OK;
        dc.executeDeactivate();
        assertEquals(VdmScomoDc.deployStatus.DEACTIVATION_DONE, dc.getDeployStatus());
        assertEquals(10, tree.getIntValue(DEPLOYED + "comp/State"));
    }

    /** A component's results are read right in an application that has made no package. */
    @Test
    public void componentResultsWithNoPackage() throws Exception {
        VdmScomoDc dc = scomo.createDC("comp", h, h, new ScomoFactory());
        dc.addToInventory("c1", "Comp", "p1", "1", "d", "e", false);
        // A failing code 1405 reaches the report alert unchanged.
        h.result = new ScomoOperationResult(new VdmScomoResult(1405));
        dc.executeDeactivate();
        dc.triggerReportSession();
        awaitSent("ALERT 1226 org.openmobilealliance.softwarecomponent.OperationComplete 1405 source=" + DEPLOYED
                + "comp correlator=");
        h.result = OK;
        dc.executeActivate();
        assertEquals(20, tree.getIntValue(DEPLOYED + "comp/State"));
        // Removal without a result stays REMOVE_STARTED; setDeploymentResult then finishes it and
        // removes the Deployed node.
        h.result = new ScomoOperationResult();
        dc.executeRemove();
        assertEquals(VdmScomoDc.deployStatus.REMOVE_STARTED, dc.getDeployStatus());
        dc.setDeploymentResult(new VdmScomoResult(1200));
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DEPLOYED + "comp/ID"));
    }

    @Test
    public void alertTypeAndAutoAdd() throws Exception {
        // The default alert type; setAlertType replaces it for later reports, as the final alert
        // shows.
        assertEquals("org.openmobilealliance.softwarecomponent.OperationComplete", scomo.getAlertType());
        scomo.setAlertType("x.done");
        assertEquals("x.done", scomo.getAlertType());
        assertFalse(scomo.getAutoAddDPChildNodes());
        // With auto add off, an ADD of a package node creates no children.
        session("ADD " + DL + "bare");
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DL + "bare/PkgURL"));
        scomo.setAutoAddDPChildNodes(true);
        assertTrue(scomo.getAutoAddDPChildNodes());
        // With auto add on, the children are created with empty values.
        session("ADD " + DL + "full");
        assertEquals("", tree.getStringValue(DL + "full/PkgURL"));
        assertEquals("", tree.getStringValue(DL + "full/Operations/DownloadInstall"));
        // Index 1 is expected to be full, the package added after bare; its report uses the custom
        // alert type and code 1500.
        scomo.getDps().get(1).triggerReportSession(new VdmScomoResult(1500));
        awaitSent("ALERT 1226 x.done 1500 source=" + DL + "full correlator=");
    }

    @Test
    public void restoredAtNewInstance() throws Exception {
        serverPackage("Download");
        scomo.createDC("comp", h, h, new ScomoFactory()).addToInventory("c1", "Comp", "p1", "1", "d", "e", true);
        // A new instance with no callback finds the package and the component from the tree.
        scomo.destroy();
        scomo = VdmScomo.getInstance("./SCOMO", null);
        assertEquals("app", scomo.getDps().get(0).getName());
        assertEquals("com.app", scomo.getDps().get(0).getId());
        // The restored package's download ends USER_CANCELLED, as the test expects.
        scomo.getDps().get(0).resumeDLSession();
        tp.await("session:DL ABORTED " + VdmError.USER_CANCELLED.val, 5000);
        assertEquals("comp", scomo.getDcs().get(0).getName());
        VdmScomoDc dc = scomo.getDcs().get(0);
        // The restored component is given h before deactivating.
        dc.setHandler(h);
        dc.executeDeactivate();
        assertEquals(VdmScomoDc.deployStatus.DEACTIVATION_DONE, dc.getDeployStatus());
    }

    @Test
    public void destroyWithTwoPackages() throws Exception {
        // destroy empties the list and invalidates both handles, which then give
        // INVALID_INPUT_PARAM.
        VdmScomoDp a = scomo.createDP("a", h), b = scomo.createDP("b", h);
        scomo.destroy();
        assertTrue(scomo.getDps().isEmpty());
        assertError(VdmError.INVALID_INPUT_PARAM, a::getId);
        assertError(VdmError.INVALID_INPUT_PARAM, b::getId);
    }

    @Test
    public void packageErrors() throws Exception {
        // A package with no tree nodes: no id, and neither install status nor install before a
        // download.
        VdmScomoDp dp = scomo.createDP("none", h);
        assertError(VdmError.NODE_MISSING, dp::getId);
        assertError(VdmError.BAD_STATE, dp::getInstallStatus);
        assertError(VdmError.BAD_STATE, dp::executeInstall);
        assertNull(dp.getDeliveryPkgPath());
        dp = serverPackage("Download");
        // Refusing the download aborts it with USER_CANCELLED and stores no package.
        h.yes = false;
        dp.resumeDLSession();
        tp.await("session:DL ABORTED " + VdmError.USER_CANCELLED.val, 5000);
        assertNull(dp.getDeliveryPkgPath());
        assertTrue(tp.packages.isEmpty());
        assertError(VdmError.INVALID_INPUT_PARAM, () -> scomo.setAlertType(null));
    }

    @Test
    public void componentErrors() throws Exception {
        VdmScomoDc dc = scomo.createDC("comp", h, h, new ScomoFactory());
        // Before addToInventory the component has no Deployed node and no deploy state.
        assertError(VdmError.NODE_MISSING, dc::executeRemove);
        assertError(VdmError.NODE_MISSING, dc::deleteFromInventory);
        assertError(VdmError.BAD_STATE, dc::getDeployStatus);
        assertError(VdmError.BAD_STATE, dc::triggerReportSession);
        dc.addToInventory("c1", "Comp", "p1", "1", "d", "e", true);
        // Adding the same component twice fails with NODE_ALREADY_EXISTS.
        assertError(VdmError.NODE_ALREADY_EXISTS, () -> dc.addToInventory("c1", "Comp", "p1", "1", "d", "e", true));
        dc.deleteFromInventory();
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue(DEPLOYED + "comp/ID"));
    }

    @Test
    public void rootErrors() throws Exception {
        scomo.destroy();
        // A root that is not in the tree is refused; the instance is then made again at ./SCOMO
        // for the session and tearDown.
        assertError(VdmError.NODE_MISSING, () -> VdmScomo.getInstance("./No/SCOMO", null));
        scomo = VdmScomo.getInstance("./SCOMO", null);
        // EXECs on an unknown package and an unknown operation set no session action.
        session("EXEC " + DL + "ghost/Operations/Download", "EXEC ./SCOMO/Inventory/Deployed/x/Operations/Fly");
        assertEquals(0, scomo.querySessionActions());
    }
}
