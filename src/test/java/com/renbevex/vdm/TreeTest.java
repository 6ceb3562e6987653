package com.renbevex.vdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The DM tree through VdmTree: values, nodes, ACL and properties, handlers, errors. */
@RunWith(VdmTestRunner.class)
public class TreeTest {
    private final TestPlatform platform = new TestPlatform();
    private VdmEngine engine;
    private VdmTree tree;

    @Before
    public void setUp() throws Exception {
        engine = new VdmEngine(RuntimeEnvironment.getApplication(), platform, platform);
        engine.start();
        tree = new VdmTree();
        tree.addInteriorNode("./App", "application");
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    private static void assertError(VdmError expected, ThrowingRunnable call) {
        try {
            call.run();
            fail("no " + expected);
        } catch (VdmException e) {
            assertEquals(expected, e.getError());
        }
    }

    interface ThrowingRunnable {
        void run() throws VdmException;
    }

    @Test
    public void valuesOfEachType() throws Exception {
        tree.addLeafNode("./App/Name", "text/plain", null, "first".getBytes());
        assertEquals("first", tree.getStringValue("./App/Name"));
        tree.replaceStringValue("./App/Name", "second");
        assertEquals("second", tree.getStringValue("./App/Name"));

        tree.addChildLeafNode("./App", "Count", null, null, null);
        tree.replaceIntValue("./App/Count", -42);
        assertEquals(-42, tree.getIntValue("./App/Count"));
        assertEquals("int", tree.getProperty("./App/Count", "Format"));

        tree.addChildLeafNode("./App", "On", null, null, null);
        tree.replaceBoolValue("./App/On", true);
        assertTrue(tree.getBoolValue("./App/On"));
        tree.replaceBoolValue("./App/On", false);
        assertFalse(tree.getBoolValue("./App/On"));

        byte[] data = {0, 1, (byte) 0xff, 0};
        tree.addLeafNode("./App/Data", "application/octet-stream", null, data);
        assertEquals("bin", tree.getProperty("./App/Data", "Format"));
        assertEquals(4, tree.getBinValue("./App/Data", null));
        byte[] buf = new byte[4];
        assertEquals(4, tree.getBinValue("./App/Data", buf));
        assertArrayEquals(data, buf);
        tree.replaceBinValue("./App/Data", new byte[] {7});
        assertEquals(1, tree.getBinValue("./App/Data", buf));
        assertEquals(7, buf[0]);
    }
}
