/*
 * Exercises the engine through a TestPlatform that serves as dialog factory, platform factory and
 * logger at once. It records what it sees as strings, such as "session:...", "storage:open ..."
 * and "log:...", and keeps stored items by type. Each test builds its engine through newEngine so
 * that tearDown can destroy it; tests that need a second engine call destroy first, which clears
 * the field. assertError checks that a call throws a VdmException with one given code.
 */
package com.renbevex.vdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;
import com.renbevex.vdm.ddl.VdmDdl;
import com.renbevex.vdm.log.VdmLogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The engine's lifecycle, settings, the tree's persistence, logging and the DDL. */
@RunWith(VdmTestRunner.class)
public class EngineTest {
    /**
     * One platform serves each test instance, so stored items and recorded events carry over from
     * the first engine to the second within a test.
     */
    private final TestPlatform platform = new TestPlatform();
    private VdmEngine engine;

    private VdmEngine newEngine() throws VdmException {
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), platform, platform, platform);
        return engine;
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.destroy();
        }
    }

    /**
     * Nulling the field keeps tearDown from destroying an engine that is already gone.
     */
    private void destroy() {
        engine.destroy();
        engine = null;
    }

    /** Reverses the bytes and adds a marker byte. */
    static class Reverser implements CryptHandler {
        /**
         * Counts encrypt and decrypt calls together; persistenceThroughCryptHandler shares one
         * instance across two engines and expects 2.
         */
        int calls = 0;

        /**
         * "ab" becomes "baX": the bytes are reversed and the marker is appended, so the output is
         * one byte longer than the input.
         */
        public byte[] encrypt(byte[] buffer, boolean isLargeBuffer) {
            calls++;
            byte[] out = new byte[buffer.length + 1];
            for (int i = 0; i < buffer.length; i++) {
                out[i] = buffer[buffer.length - 1 - i];
            }
            out[buffer.length] = 'X';
            return out;
        }

        public byte[] decrypt(byte[] buffer, boolean isLargeBuffer) {
            calls++;
            // Input that does not end in the marker gives null rather than an exception.
            if (buffer[buffer.length - 1] != 'X') {
                return null;
            }
            // Drops the marker and reverses the rest, so "baX" returns "ab".
            byte[] out = new byte[buffer.length - 1];
            for (int i = 0; i < out.length; i++) {
                out[i] = buffer[out.length - 1 - i];
            }
            return out;
        }
    }

    @Test
    public void secondStartIsRefusedAndKeepsTheObservers() throws Exception {
        newEngine().start();
        engine.registerSessionStateObserver(platform);
        VdmTree tree = new VdmTree();
        tree.addInteriorNode("./DMAcc", null);
        tree.addInteriorNode("./DMAcc/acc", null);
        // The second start must fail with BAD_STATE; the session triggered after it shows that the
        // first start and the registered observer are still in effect.
        try {
            engine.start();
            fail("started twice");
        } catch (VdmException e) {
            assertEquals(VdmError.BAD_STATE, e.getError());
        }
        engine.triggerDMSession(null, null, null, () -> "app");
        // Waits up to 5000 for the platform to record a completed DM session with error 0 and
        // initiator app.
        platform.await("session:DM COMPLETE 0 app", 5000);
    }

    @Test
    public void lifecycle() throws Exception {
        newEngine().start();
        assertTrue(engine.getVersion().contains("stand-in"));
        assertEquals(VdmSessionEnableMode.ALL_ENABLED, engine.getSessionEnableMode());
        engine.setSessionEnableMode(VdmSessionEnableMode.CLIENT_INITIATED_ONLY);
        assertEquals(VdmSessionEnableMode.CLIENT_INITIATED_ONLY, engine.getSessionEnableMode());
        destroy();

        // A fresh engine reports ALL_ENABLED again, so the mode set before destroy is not carried
        // over.
        newEngine().start();
        assertEquals(VdmSessionEnableMode.ALL_ENABLED, engine.getSessionEnableMode());
    }

    @Test
    public void settings() throws Exception {
        // The engine is created but not started, and settings can still be set and read.
        newEngine();
        VdmConfig config = new VdmConfig();
        // 3 is the retry count before any setter runs.
        assertEquals(3, config.getMaxNetRetries());
        config.setMaxNetRetries(5);
        config.setMaxMsgSize(2048);
        config.setDMAccSingle(true);
        config.setDmUserAgentName("agent/1");
        config.setNotificationVerificationMode(VdmConfig.NotifVerificationMode.STRICT);
        config.setUseVzwTreeStructure();
        VdmConfig.DmAccConfiguration acc = config.new DmAccConfiguration();
        acc.activeAccountDMVersion = VdmConfig.DmVersion.DM_1_1_2;
        acc.dm12root = "./Accounts";
        acc.updateInactiveDMAccount = true;
        config.setDmAccConfiguration(acc);
        config.setBoolean("SomeTuning", true);
        assertTrue(config.setValue("./Some/Path", "v"));

        assertEquals(5, config.getMaxNetRetries());
        assertEquals(2048, config.getMaxMsgSize());
        assertTrue(config.getDMAccSingle());
        // Settings that were never set keep their defaults: false for swapping peers and null for
        // the download proxy.
        assertFalse(config.getSwapCpPeers());
        assertEquals("agent/1", config.getDmUserAgentName());
        assertEquals(null, config.getDlProxy());
        assertEquals(VdmConfig.NotifVerificationMode.STRICT, config.getNotificationVerificationMode());
        assertTrue(config.getUseVzwTreeStructure());
        acc = config.getDmAccConfiguration();
        assertEquals(VdmConfig.DmVersion.DM_1_1_2, acc.activeAccountDMVersion);
        assertEquals("./Accounts", acc.dm12root);
        assertTrue(acc.updateInactiveDMAccount);
    }

    private void writeTree(VdmTree tree) throws VdmException {
        tree.addInteriorNode("./Saved", "saved");
        tree.addLeafNode("./Saved/Secret", "text/plain", null, "secret value".getBytes());
        tree.addLeafNode("./Saved/Bin", "application/octet-stream", null, new byte[] {0, '\n', 2});
        tree.replaceACL("./Saved", "Get=*");
        tree.writeToPersistentStorage();
    }

    private void readTree() throws VdmException {
        VdmTree tree = new VdmTree();
        assertEquals("secret value", tree.getStringValue("./Saved/Secret"));
        byte[] bin = new byte[3];
        assertEquals(3, tree.getBinValue("./Saved/Bin", bin));
        assertEquals('\n', bin[1]);
        assertEquals("Get=*", tree.getACL("./Saved/Secret"));
        assertEquals("saved", tree.getProperty("./Saved", "Title"));
    }

    @Test
    public void persistence() throws Exception {
        newEngine().start();
        writeTree(new VdmTree());
        assertTrue(platform.has("storage:open DMTREE WRITE"));
        // ISO_8859_1 maps each byte to one char, so the stored bytes, including 0 and '\n', can be
        // searched as text.
        String stored = new String(platform.items.get(PLStorage.ItemType.DMTREE), StandardCharsets.ISO_8859_1);
        assertTrue(stored.contains("secret value"));
        destroy();

        newEngine();
        // Before start the stored tree is not loaded, so the node is missing; start loads it, and
        // readTree then finds every value.
        assertError(VdmError.NODE_MISSING, () -> new VdmTree().getStringValue("./Saved/Secret"));
        engine.start();
        readTree();
    }

    @Test
    public void persistenceThroughCryptHandler() throws Exception {
        Reverser crypt = new Reverser();
        newEngine().registerCryptHandler(crypt);
        engine.start();
        writeTree(new VdmTree());
        String stored = new String(platform.items.get(PLStorage.ItemType.DMTREE), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("secret value"));
        // The stored bytes hold the value reversed, which shows that the Reverser's encrypt ran on
        // the tree before it was stored.
        assertTrue(stored.contains("eulav terces"));
        destroy();

        newEngine().registerCryptHandler(crypt);
        engine.start();
        readTree();
        // One encrypt happens at the write and one decrypt at the second start.
        assertEquals(2, crypt.calls);
    }

    @Test
    public void logging() throws Exception {
        newEngine().start();
        VdmTree tree = new VdmTree();
        tree.addInteriorNode("./A", null);
        assertTrue(platform.has("log:DEBUG TREE: added ./A (node)"));
        assertTrue(platform.has("log:NOTICE ENGINE: start: 0"));

        // With the default level at ERROR, TREE's DEBUG message and ENGINE's INFO message are both
        // dropped.
        engine.setDefaultLogLevel(VdmLogLevel.ERROR);
        tree.addInteriorNode("./B", null);
        engine.setSessionEnableMode(VdmSessionEnableMode.ALL_ENABLED);
        assertFalse(platform.has("log:DEBUG TREE: added ./B"));
        assertFalse(platform.has("log:INFO ENGINE: session enable mode"));

        // A per-component level overrides the default for TREE only; ENGINE stays at ERROR, and
        // its INFO message is still dropped.
        engine.setComponentLogLevel(VdmComponent.TREE, VdmLogLevel.DEBUG);
        tree.addInteriorNode("./C", null);
        engine.setSessionEnableMode(VdmSessionEnableMode.ALL_ENABLED);
        assertTrue(platform.has("log:DEBUG TREE: added ./C"));
        assertFalse(platform.has("log:INFO ENGINE: session enable mode"));
    }

    @Test
    public void ddl() throws Exception {
        newEngine().start();
        VdmDdl ddl = new VdmDdl();
        // Only one VdmDdl may exist at a time; after it is destroyed, a new one can be created.
        assertError(VdmError.BAD_STATE, VdmDdl::new);
        ddl.destroy();
        new VdmDdl().destroy();
        assertTrue(platform.has("log:INFO DDL: create: 0"));
        destroy();
        // Without an engine a VdmDdl cannot be created.
        assertError(VdmError.BAD_STATE, VdmDdl::new);
    }

    @Test
    public void storageErrors() throws Exception {
        platform.items.put(PLStorage.ItemType.DMTREE, "not a tree".getBytes());
        // Stored bytes that are not a tree make start fail with STORAGE_READ; destroy still runs
        // on that engine.
        assertError(VdmError.STORAGE_READ, () -> newEngine().start());
        destroy();
        // A handler that returns null in both directions makes both the tree write and start fail
        // with ALERT_MISSING_DATA.
        newEngine().registerCryptHandler(new CryptHandler() {
            public byte[] encrypt(byte[] buffer, boolean isLargeBuffer) { return null; }
            public byte[] decrypt(byte[] buffer, boolean isLargeBuffer) { return null; }
        });
        assertError(VdmError.ALERT_MISSING_DATA, () -> new VdmTree().writeToPersistentStorage());
        assertError(VdmError.ALERT_MISSING_DATA, () -> engine.start());
    }

    interface ThrowingRunnable {
        void run() throws VdmException;
    }

    /**
     * Any other VdmException code fails the assertEquals, a call that does not throw reaches fail,
     * and exceptions other than VdmException are not caught.
     */
    private static void assertError(VdmError expected, ThrowingRunnable call) {
        try {
            call.run();
            fail("no " + expected);
        } catch (VdmException e) {
            assertEquals(expected, e.getError());
        }
    }
}
