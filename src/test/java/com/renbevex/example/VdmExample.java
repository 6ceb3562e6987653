/*
 * Runs one DM session from start to end as a printed walkthrough. It builds an engine from dialogs
 * that answer at once, an in-memory registry, storage that discards writes and a logger that
 * prints outgoing messages. It then fills the tree, writes the server's commands to a temp file,
 * triggers a session and waits for it to end. A session-state observer releases a latch on the
 * first state other than STARTED; the test then prints the tree value again and tears down the
 * engine, the system property and the file, in that order.
 */
package com.renbevex.example;

import com.renbevex.vdm.MmiChoiceList;
import com.renbevex.vdm.MmiConfirmation;
import com.renbevex.vdm.MmiFactory;
import com.renbevex.vdm.MmiInfoMsg;
import com.renbevex.vdm.MmiInputQuery;
import com.renbevex.vdm.MmiObserver;
import com.renbevex.vdm.MmiProgress;
import com.renbevex.vdm.MmiResult;
import com.renbevex.vdm.PLDlPkg;
import com.renbevex.vdm.PLFactory;
import com.renbevex.vdm.PLFile;
import com.renbevex.vdm.PLRegistry;
import com.renbevex.vdm.PLStorage;
import com.renbevex.vdm.SessionStateObserver.SessionState;
import com.renbevex.vdm.VdmConfig;
import com.renbevex.vdm.VdmEngine;
import com.renbevex.vdm.VdmTestRunner;
import com.renbevex.vdm.VdmTree;
import com.renbevex.vdm.log.PLLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * An application's whole DM session, printed: run it with {@code mvn -B test -Dtest=VdmExample}.
 * The DM server is the stand-in that plays a script (see the README).
 */
@RunWith(VdmTestRunner.class)
public class VdmExample {
    /**
     * Every line of the walkthrough goes through here with the same prefix, so it stands apart
     * from other test output.
     */
    private static void say(String text) {
        System.out.println("example | " + text);
    }

    /** Dialogs that print what they show and answer at once, as a user would. */
    private final MmiFactory mmi = new MmiFactory() {
        // Notifies the observer that the message was closed before returning OK, so the engine
        // never waits on a user.
        public MmiInfoMsg createInfoMsgDlg(MmiObserver observer) {
            return (view, type) -> {
                say("dialog: " + view.displayText);
                observer.notifyInfoMsgClosed();
                return MmiResult.OK;
            };
        }

        // Always confirms, without waiting for the maxDT shown in the text, so the script's ALERT
        // line is accepted.
        public MmiConfirmation createConfirmationDlg(MmiObserver observer) {
            return (view, defaultCommand) -> {
                say("dialog: " + view.displayText + " (up to " + view.maxDT + " s) - the user says yes");
                observer.notifyConfirmationResult(true);
                return MmiResult.OK;
            };
        }

        // Answers with defaultData as given, so the reply is whatever the engine offered.
        public MmiInputQuery createInputQueryDlg(MmiObserver observer) {
            return (view, inputType, echoType, maxLen, defaultData) -> {
                observer.notifyInputResult(defaultData);
                return MmiResult.OK;
            };
        }

        // Always reports selection 1, whatever the items and the default are.
        public MmiChoiceList createChoiceListDlg(MmiObserver observer) {
            return (view, items, defaultSelection, multipleSelection) -> {
                observer.notfiyChoicelistSelection(1);
                return MmiResult.OK;
            };
        }

        // The total passed to the factory is unused; each update prints the counts the engine
        // supplies.
        public MmiProgress createProgress(int total) {
            return (done, all) -> say("progress " + done + "/" + all);
        }
    };

    /** A registry in memory; nothing is kept in storage. */
    private final PLFactory pl = new PLFactory() {
        // One map stands behind every registry: getRegistry returns a new PLRegistry on each call,
        // but all of them read and write these entries. A key stored with setIntValue and then
        // read with getStringValue throws ClassCastException.
        private final Map<String, Object> values = new HashMap<>();

        public PLRegistry getRegistry() {
            return new PLRegistry() {
                public void setStringValue(String key, String value) { values.put(key, value); }
                public String getStringValue(String key) { return (String) values.get(key); }
                public void setIntValue(String key, int value) { values.put(key, value); }
                public Integer getIntValue(String key) { return (Integer) values.get(key); }
                public void deleteKeysByPrefix(String prefix) { values.keySet().removeIf(k -> k.startsWith(prefix)); }
            };
        }

        public PLStorage getStorage() {
            return new PLStorage() {
                // Reading always fails, so the engine finds nothing stored; a file opened for
                // writing accepts and discards bytes, and its read returns 0.
                public PLFile open(ItemType item, AccessMode mode) throws IOException {
                    if (mode == AccessMode.READ) {
                        throw new IOException("nothing stored");
                    }
                    return new PLFile() {
                        public int read(byte[] buffer) { return 0; }
                        public void write(byte[] buffer) { }
                        public void close(boolean flush) { }
                    };
                }

                public void delete(ItemType item) { }
            };
        }

        // No download package is offered.
        public PLDlPkg getDownloadPkg() {
            return null;
        }
    };

    /** Prints what the device sends to the server. */
    private final PLLogger logger = (level, msg) -> {
        // Only messages holding "send: " are printed, with everything up to and including that
        // marker cut off; 6 is the marker's length, so "x send: <a/>" prints "<a/>".
        if (msg.contains("send: ")) {
            say("device -> server: " + msg.substring(msg.indexOf("send: ") + 6));
        }
    };

    @Test
    public void session() throws Exception {
        VdmEngine engine = new VdmEngine(RuntimeEnvironment.getApplication(), mmi, pl, logger);
        engine.start();
        say("engine " + engine.getVersion() + " started");

        CountDownLatch ended = new CountDownLatch(1);
        engine.registerSessionStateObserver((type, state, error, initiator) -> {
            say("session " + type + " " + state + " (error " + error + ", initiator " + initiator.getId() + ")");
            // Any state other than STARTED counts as the end, so a failed session also releases
            // the wait.
            if (state != SessionState.STARTED) {
                ended.countDown();
            }
        });

        VdmConfig config = new VdmConfig();
        config.setMaxNetRetries(2);
        config.setDmUserAgentName("vdm-example/1.0");

        VdmTree tree = new VdmTree();
        // Each interior node is added before the nodes beneath it; ServerID matches the id passed
        // to triggerDMSession below.
        tree.addInteriorNode("./DMAcc", null);
        tree.addInteriorNode("./DMAcc/example", null);
        tree.addLeafNode("./DMAcc/example/ServerID", "text/plain", null, "example.server".getBytes());
        tree.addLeafNode("./DMAcc/example/Addr", "text/plain", null, "http://localhost/dm".getBytes());
        tree.addInteriorNode("./DevInfo", null);
        tree.addLeafNode("./DevInfo/Lang", "text/plain", null, "en".getBytes());
        say("./DevInfo/Lang is " + tree.getStringValue("./DevInfo/Lang"));

        List<String> commands = Arrays.asList(
                "GET ./DevInfo/Lang",
                "ALERT 1101 0 30 Switch the device to German?",
                "REPLACE ./DevInfo/Lang de");
        Path script = Files.createTempFile("server", ".txt");
        Files.write(script, commands);
        // The property gives the session's server side the file holding the commands; it is
        // cleared after the session.
        System.setProperty("vdm.server.script", script.toString());
        commands.forEach(c -> say("the server's script: " + c));

        // The last argument is the initiator whose getId() the observer prints, here "example".
        engine.triggerDMSession("example.server", null, null, () -> "example");
        // The result of await is ignored, so after 30 seconds the test goes on and prints the tree
        // whether or not the session ended.
        ended.await(30, TimeUnit.SECONDS);
        say("account " + engine.getCurrentAccount() + "; ./DevInfo/Lang is now " + tree.getStringValue("./DevInfo/Lang"));

        // The engine is destroyed before the property is cleared and the file deleted.
        engine.destroy();
        System.clearProperty("vdm.server.script");
        Files.delete(script);
        say("engine destroyed");
    }
}
