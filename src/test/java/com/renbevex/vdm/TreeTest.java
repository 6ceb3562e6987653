/*
 * Exercises VdmTree against a started engine whose platform parts are one TestPlatform, with a
 * fresh ./App interior node for each test. Each test builds nodes, reads them back, and checks
 * either values and properties or the VdmError of the thrown VdmException through assertError. The
 * Handlers class serves reads and records writes, adds and deletes. This lets tests see which
 * calls reached a node handler or a subtree handler, and that none do after unregistering.
 */
package com.renbevex.vdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevex.android.RbException.VdmError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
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

    /**
     * Fails unless call throws a VdmException with exactly this error. Any other exception
     * propagates and fails the test, and so does the AssertionError from fail when nothing is
     * thrown.
     */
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

        // Added with no format or value, the leaf reports Format int once an int is written.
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
        // A null buffer returns only the size, 4 here, and a 4-byte buffer receives the bytes.
        // After the replace, the same buffer reports 1 with only its first byte rewritten.
        assertEquals(4, tree.getBinValue("./App/Data", null));
        byte[] buf = new byte[4];
        assertEquals(4, tree.getBinValue("./App/Data", buf));
        assertArrayEquals(data, buf);
        tree.replaceBinValue("./App/Data", new byte[] {7});
        assertEquals(1, tree.getBinValue("./App/Data", buf));
        assertEquals(7, buf[0]);
    }

    @Test
    public void interiorAndChildNodesAndDelete() throws Exception {
        tree.addInteriorChildNode("./App", "Sub", null);
        tree.addChildLeafNode("./App/Sub", "Leaf", "text/plain", null, "v".getBytes());
        // Interior nodes report Format node. Deleting ./App/Sub takes its leaf with it, and after
        // Sub is added back, adding it again by full path gives NODE_ALREADY_EXISTS.
        assertEquals("node", tree.getProperty("./App/Sub", "Format"));
        assertEquals("v", tree.getStringValue("./App/Sub/Leaf"));

        tree.deleteNode("./App/Sub");
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue("./App/Sub/Leaf"));
        assertError(VdmError.NODE_MISSING, () -> tree.getProperty("./App/Sub", "Name"));
        tree.addInteriorChildNode("./App", "Sub", null);
        assertError(VdmError.NODE_ALREADY_EXISTS, () -> tree.addInteriorNode("./App/Sub", null));
    }

    @Test
    public void aclAndProperties() throws Exception {
        tree.addLeafNode("./App/Name", "text/plain", "the name", "abc".getBytes());
        // The child reports the ACL set on ./App until it gets its own, and replacing the child's
        // ACL leaves the parent's unchanged.
        tree.replaceACL("./App", "Get=*&Replace=srv");
        assertEquals("Get=*&Replace=srv", tree.getACL("./App/Name"));
        tree.replaceACL("./App/Name", "Get=*");
        assertEquals("Get=*", tree.getACL("./App/Name"));
        assertEquals("Get=*&Replace=srv", tree.getProperty("./App", "ACL"));

        assertEquals("Name", tree.getProperty("./App/Name", "Name"));
        assertEquals("the name", tree.getProperty("./App/Name", "Title"));
        assertEquals("text/plain", tree.getProperty("./App/Name", "Type"));
        // Size is the value's length, 3 for abc; an interior node has no Size and gives
        // NODE_FORMAT.
        assertEquals("3", tree.getProperty("./App/Name", "Size"));
        tree.replaceProperty("./App/Name", "Title", "new title");
        assertEquals("new title", tree.getProperty("./App/Name", "Title"));
        // Changing the Name property renames the node, so its value is then found at ./App/Label;
        // Format cannot be replaced.
        tree.replaceProperty("./App/Name", "Name", "Label");
        assertEquals("abc", tree.getStringValue("./App/Label"));
        assertError(VdmError.INVALID_INPUT_PARAM, () -> tree.replaceProperty("./App/Label", "Format", "int"));
        assertError(VdmError.NODE_FORMAT, () -> tree.getProperty("./App", "Size"));
    }

    /** Records what it is asked, and serves "ext:" + the node's uri. */
    class Handlers implements NodeIoHandler, NodeAddHandler, NodeDeleteHandler {
        final List<String> calls = new ArrayList<String>();

        public int read(int offset, byte[] out) throws VdmException {
            // getExternalNodeUri gives the path being served during the call, so a read of
            // ./App/Io returns ext:./App/Io.
            byte[] data = ("ext:" + tree.getExternalNodeUri()).getBytes();
            // Copies from offset and clamps to zero past the end; 12 bytes of data at offset 10
            // into a 4-byte buffer copy 2.
            int n = Math.max(0, Math.min(out.length, data.length - offset));
            System.arraycopy(data, offset, out, 0, n);
            return n;
        }

        public void write(int offset, byte[] in, int size) throws VdmException {
            calls.add("write " + tree.getExternalNodeUri() + " " + new String(in, 0, size));
        }

        public int add(byte[] path, long pathLength, long type, String format, String name, int phase) {
            calls.add("add " + new String(path, 0, (int) pathLength) + " " + type + " " + format + " " + name);
            // The test reads the value back after adding, so with this result the node is still
            // created with its value.
            return VdmTree.DFProperties.DEFAULT_BEHAVIOR;
        }

        public void delete(String path) throws VdmException {
            calls.add("delete " + path);
            // Deleting any path ending in Locked is refused with USER_CANCELLED, which makes a
            // subtree delete fail.
            if (path.endsWith("Locked")) {
                throw new VdmException(VdmError.USER_CANCELLED);
            }
        }
    }

    @Test
    public void ioHandlers() throws Exception {
        Handlers node = new Handlers(), sub = new Handlers();
        tree.addLeafNode("./App/Io", null, null, "local".getBytes());
        // The node handler overrides the stored value local. The subtree handler serves paths
        // under ./App/Ext that were never added, and getExternalNodeUri is null again once the
        // calls return.
        tree.registerNodeIoHandler("./App/Io", node);
        tree.registerSubTreeIoHandler("./App/Ext", sub);
        assertEquals("ext:./App/Io", tree.getStringValue("./App/Io"));
        tree.replaceStringValue("./App/Io", "written");
        assertEquals("[write ./App/Io written]", node.calls.toString());
        assertEquals("ext:./App/Ext/a/b", tree.getStringValue("./App/Ext/a/b"));
        // An int write reaches the handler as the text 5.
        tree.replaceIntValue("./App/Ext/n", 5);
        assertEquals("[write ./App/Ext/n 5]", sub.calls.toString());
        assertNull(tree.getExternalNodeUri());

        // After unregistering, the stored value shows again and the unserved path is missing; the
        // node handler's one recorded call is the earlier write.
        tree.unregisterNodeIoHandler(node);
        tree.unregisterSubTreeIoHandler(sub);
        assertEquals("local", tree.getStringValue("./App/Io"));
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue("./App/Ext/a/b"));
        assertEquals(1, node.calls.size());
    }

    @Test
    public void addHandlers() throws Exception {
        Handlers node = new Handlers(), sub = new Handlers();
        // The path handler takes ./App/New, and the subtree handler on ./App is not called for it.
        // It is called only for ./App/Fly, which a read creates with an empty value, and for
        // ./App/Dir. Type is 1 for a leaf with chr, 2 for an interior node.
        tree.registerAdd("./App/New", node);
        tree.registerAddSubTree("./App", sub);
        tree.addLeafNode("./App/New", "text/plain", null, "n".getBytes());
        assertEquals("[add ./App/New 1 chr New]", node.calls.toString());
        assertEquals("", tree.getStringValue("./App/Fly"));
        tree.addInteriorNode("./App/Dir", null);
        assertEquals("[add ./App/Fly 1 chr Fly, add ./App/Dir 2 node Dir]", sub.calls.toString());
        assertEquals("n", tree.getStringValue("./App/New"));

        // With both removed, adding Other and reading Missing reach neither handler, so the counts
        // stay 1 and 2.
        tree.unregisterAdd(node);
        tree.unregisterAddSubTree(sub);
        tree.addLeafNode("./App/Other", null, null, null);
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue("./App/Missing"));
        assertEquals(1, node.calls.size());
        assertEquals(2, sub.calls.size());
    }

    @Test
    public void deleteHandlers() throws Exception {
        Handlers node = new Handlers(), sub = new Handlers();
        tree.addInteriorNode("./App/Dir", null);
        tree.addLeafNode("./App/Dir/Leaf", null, null, null);
        tree.addLeafNode("./App/Dir/Locked", null, null, null);
        tree.registerDelete("./App/Dir/Leaf", node);
        tree.registerDeleteSubTree("./App/Dir", sub);
        // Deleting ./App/Dir calls the path handler for Leaf and the subtree handler for Locked.
        // The Locked refusal fails the whole delete with USER_CANCELLED, and Locked is still
        // there.
        assertError(VdmError.USER_CANCELLED, () -> tree.deleteNode("./App/Dir"));
        assertEquals("[delete ./App/Dir/Leaf]", node.calls.toString());
        assertEquals("[delete ./App/Dir/Locked]", sub.calls.toString());
        assertEquals("", tree.getStringValue("./App/Dir/Locked"));

        // A direct delete of Leaf calls its handler again. After unregistering, deleting the
        // directory calls no handler and removes Locked.
        tree.deleteNode("./App/Dir/Leaf");
        assertEquals(2, node.calls.size());
        tree.unregisterDelete(node);
        tree.unregisterDeleteSubTree(sub);
        tree.deleteNode("./App/Dir");
        assertEquals(1, sub.calls.size());
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue("./App/Dir/Locked"));
    }

    @Test
    public void errors() throws Exception {
        tree.addLeafNode("./App/Text", null, null, "12".getBytes());
        assertError(VdmError.INVALID_INPUT_PARAM, () -> tree.getStringValue(null));
        assertError(VdmError.NODE_MISSING, () -> tree.getStringValue("./App/None"));
        assertError(VdmError.NODE_MISSING, () -> tree.replaceIntValue("./App/None", 1));
        assertError(VdmError.NODE_MISSING, () -> tree.addLeafNode("./None/Leaf", null, null, null));
        assertError(VdmError.NODE_MISSING, () -> tree.deleteNode("./App/None"));
        assertError(VdmError.NODE_MISSING, () -> tree.getACL("./App/None"));
        // Format is checked, not content: the text 12 cannot be read as int or bool, an interior
        // node has no string value, and a leaf cannot have children.
        assertError(VdmError.NODE_FORMAT, () -> tree.getIntValue("./App/Text"));
        assertError(VdmError.NODE_FORMAT, () -> tree.getBoolValue("./App/Text"));
        assertError(VdmError.NODE_FORMAT, () -> tree.getStringValue("./App"));
        assertError(VdmError.NODE_FORMAT, () -> tree.replaceStringValue("./App", "x"));
        assertError(VdmError.NODE_FORMAT, () -> tree.addLeafNode("./App/Text/Leaf", null, null, null));
        // A 1-byte buffer is too small for the 2-byte value, which gives BUFFER_OVERFLOW.
        assertError(VdmError.BUFFER_OVERFLOW, () -> tree.getBinValue("./App/Text", new byte[1]));
    }
}
