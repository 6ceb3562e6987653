/*
 * Implements in memory the platform interfaces the engine calls, and turns each call worth
 * checking into a kind:detail line through record. record appends under the object's monitor and
 * wakes await, so engine threads write and test threads block on the same lock. Any reader outside
 * these methods must synchronize on the object too. Storage items, registry values and download
 * packages live in plain maps the tests read directly. Dialogs answer through the answer callback
 * right after their line is recorded.
 */
package com.renbevex.vdm;

import com.renbevex.vdm.log.PLLogger;
import com.renbevex.vdm.log.VdmLogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The application's side for the tests: in-memory PLFactory parts, an MmiFactory whose dialogs
 * answer through {@link #answer}, a PLLogger and a SessionStateObserver. Everything they see is
 * recorded in {@link #events} as "kind:detail" lines.
 */
public class TestPlatform implements PLFactory, PLStorage, PLRegistry, PLDlPkg, MmiFactory, PLLogger,
        SessionStateObserver {
    /**
     * Guarded by this object's monitor; engine threads append through record.
     */
    public final List<String> events = new ArrayList<String>();
    /**
     * Keyed by item type; a close after writing replaces the whole stored array.
     */
    public final Map<PLStorage.ItemType, byte[]> items = new HashMap<PLStorage.ItemType, byte[]>();
    public final Map<String, Object> registry = new HashMap<String, Object>();
    public final Map<String, ByteArrayOutputStream> packages = new HashMap<String, ByteArrayOutputStream>();
    /**
     * Returned by getMaxSize; tests may change it.
     */
    public int maxChunk = 4096;
    /** Called with the dialog's observer when a dialog is displayed; null leaves it unanswered. */
    public volatile Consumer<MmiObserver> answer = null;

    public synchronized void record(String event) {
        events.add(event);
        // Wakes every thread waiting in await so it can rescan the list.
        notifyAll();
    }

    public synchronized void clear() {
        events.clear();
    }

    /** Waits until an event starting with prefix is recorded, and returns it. */
    public synchronized String await(String prefix, long millis) throws InterruptedException {
        // Rescans the whole list on each wake-up, since any record wakes it; a 5000 ms call that
        // has already waited 4800 ms waits at most 200 more. The left <= 0 check comes before wait
        // because wait(0) would never time out. wait releases the monitor, so engine threads can
        // record in the meantime.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no event " + prefix + " in " + events);
            }
            wait(left);
        }
    }

    public synchronized boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // PLFactory
    public PLRegistry getRegistry() { return this; }
    public PLStorage getStorage() { return this; }
    public PLDlPkg getDownloadPkg() { return this; }

    // PLStorage
    public PLFile open(final ItemType itemType, AccessMode mode) throws IOException {
        record("storage:open " + itemType + " " + mode);
        // The item is read once at open; the returned file reads from that array and writes into
        // its own buffer.
        final byte[] stored = items.get(itemType);
        // Reading an item that was never stored fails, while write mode starts from an empty
        // buffer.
        if (mode == AccessMode.READ && stored == null) {
            throw new IOException("no " + itemType);
        }
        return new PLFile() {
            private final ByteArrayOutputStream out = new ByteArrayOutputStream();
            private int pos = 0;

            public int read(byte[] buffer) {
                // Copies up to the buffer's length from the cursor and returns 0 at the end; 10
                // stored bytes read through a 4-byte buffer give 4, 4, 2, then 0.
                int n = Math.min(buffer.length, stored.length - pos);
                System.arraycopy(stored, pos, buffer, 0, n);
                pos += n;
                return n;
            }

            public void write(byte[] buffer) {
                out.write(buffer, 0, buffer.length);
            }

            public void close(boolean flush) {
                // An item that existed and got no writes keeps its bytes, so a read-only open
                // leaves it alone. Otherwise the written bytes replace the item, and a new item is
                // stored even when empty.
                if (stored == null || out.size() > 0) {
                    items.put(itemType, out.toByteArray());
                }
            }
        };
    }

    public void delete(ItemType itemType) {
        items.remove(itemType);
    }

    // PLRegistry
    public void setStringValue(String key, String value) { registry.put(key, value); }
    public String getStringValue(String key) { return (String) registry.get(key); }
    public void setIntValue(String key, int value) { registry.put(key, value); }
    public Integer getIntValue(String key) { return (Integer) registry.get(key); }

    public void deleteKeysByPrefix(String keyPrefix) {
        // Removes through the key-set view, so matching entries leave the map itself.
        registry.keySet().removeIf(k -> k.startsWith(keyPrefix));
    }

    // PLDlPkg
    public int getMaxSize() { return maxChunk; }
    public String getFilename(String pkgToken) { return "pkg-" + pkgToken; }

    public int getPkgSize(String pkgName) {
        ByteArrayOutputStream p = packages.get(pkgName);
        return p == null ? 0 : p.size();
    }

    public int writeChunk(String pkgName, int srcOffset, byte[] src) {
        // Chunks are appended in call order to one stream per package name, created on the first
        // write.
        packages.computeIfAbsent(pkgName, k -> new ByteArrayOutputStream()).write(src, 0, src.length);
        return src.length;
    }

    public void remove(String pkgName) {
        packages.remove(pkgName);
        record("dlpkg:remove " + pkgName);
    }

    // MmiFactory: each dialog records what it shows, then answers
    private MmiResult shown(String what, MmiObserver observer) {
        // Recording before answering lets the answer read this line as the latest event. answer is
        // read once into a local, so a concurrent change cannot null it between the check and the
        // call.
        record(what);
        Consumer<MmiObserver> a = answer;
        if (a != null) {
            a.accept(observer);
        }
        return MmiResult.OK;
    }

    public MmiInfoMsg createInfoMsgDlg(final MmiObserver observer) {
        return (view, type) -> shown("info:" + view.displayText, observer);
    }

    public MmiConfirmation createConfirmationDlg(final MmiObserver observer) {
        return (view, defaultCon) -> shown("confirm:" + view.displayText + " " + defaultCon, observer);
    }

    public MmiInputQuery createInputQueryDlg(final MmiObserver observer) {
        return (view, inputType, echoType, maxLen, defaultData) ->
                shown("input:" + view.displayText + "|" + defaultData + " " + inputType + " " + echoType + " " + maxLen, observer);
    }

    public MmiChoiceList createChoiceListDlg(final MmiObserver observer) {
        return (view, items, defaultSelection, multipleSelection) ->
                shown((multipleSelection ? "choices:" : "choice:") + view.displayText + Arrays.toString(items)
                        + " " + defaultSelection, observer);
    }

    public MmiProgress createProgress(final int total) {
        return (done, all) -> record("progress:" + done + "/" + all);
    }

    // PLLogger
    public void logMsg(VdmLogLevel level, String msg) {
        record("log:" + level + " " + msg);
    }

    // SessionStateObserver
    public void notify(SessionType type, SessionState state, int error, SessionInitiator initiator) {
        // Recorded as session:TYPE STATE error initiatorId, with null when there is no initiator;
        // SessionTest's end waits on this form.
        record("session:" + type + " " + state + " " + error + " " + (initiator == null ? null : initiator.getId()));
    }
}
