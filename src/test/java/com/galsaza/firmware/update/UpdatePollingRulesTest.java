/*
 * Runs the firmware and ROM upgrade pollers against a local HTTP server that answers each command
 * query with scripted replies, and checks the exact order of listener callbacks each reply
 * sequence produces. startSpeaker binds a free port before each test, and host carries that port
 * to FirmwareUpdater and RomUpdater. answer fills the reply queues, recorder builds a proxy
 * listener that appends callback names to calls, and waitFor polls calls until an expected
 * callback appears. The reply map and call list are shared with the server thread and the pollers'
 * threads, so both are concurrent collections, and a test clears calls before it starts a second
 * run.
 */
package com.galsaza.firmware.update;

import static org.junit.Assert.assertEquals;

import com.galsaza.testing.SpeakerSetup;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How the upgrade pollers read the speaker's answers: unknown command, failed download, a speaker
 * that does not start, and the older status codes with the burn percentage.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePollingRulesTest {
    private HttpServer speaker;
    private String host;
    /** answers per command, taken one by one; the last one stays */
    private final Map<String, LinkedList<String>> answers = new ConcurrentHashMap<String, LinkedList<String>>();
    /**
     * Holds callback names in arrival order. Listeners may be called off the test thread, hence
     * the synchronized list, and assertions compare its toString, such as "[onStart, onUpdate,
     * onError]".
     */
    private final List<String> calls = Collections.synchronizedList(new LinkedList<String>());

    @Before
    public void startSpeaker() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs do not clash; the backlog of 0
        // takes the system default.
        speaker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        speaker.createContext("/httpapi.asp", exchange -> {
            // The pollers send the command as the whole query, e.g.
            // command=getMvRomDownloadStatus, so stripping the prefix yields the map key; a query
            // without the prefix is left as it is.
            String command = exchange.getRequestURI().getQuery().replaceFirst("^command=", "");
            LinkedList<String> list = answers.get(command);
            // With replies A, B, C the requests get A, B, C, C, and so on: entries are removed
            // only while more than one remains. An unscripted command gives null.
            String body = list == null ? null : (list.size() > 1 ? list.removeFirst() : list.getFirst());
            byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
            // Unscripted commands answer 500 with no body, which is how a missing start reply
            // fails. A length of -1 tells HttpServer that no body follows, since 0 would mean
            // chunked encoding.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        speaker.start();
        host = "127.0.0.1:" + speaker.getAddress().getPort();
    }

    @After
    public void stopSpeaker() {
        speaker.stop(0);
    }

    /**
     * Replaces any earlier queue for the command, so a later call in the same test restarts that
     * command's script.
     */
    private void answer(String command, String... replies) {
        answers.put(command, new LinkedList<String>(java.util.Arrays.asList(replies)));
    }

    /** A listener that notes the name of each callback. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // A single Integer argument is appended, so onProgress(40) is recorded as
            // onProgress:40 and progress values can be asserted; other calls record the bare
            // method name.
            calls.add(method.getName() + (args != null && args.length == 1 && args[0] instanceof Integer ? ":" + args[0] : ""));
            return null;
        });
    }

    private void waitFor(String call) throws Exception {
        // Allows 30 seconds rather than SpeakerSetup's default of 20, and fails the test with
        // "timed out" if the callback never arrives.
        SpeakerSetup.waitUntil(() -> calls.contains(call), 30);
    }

    @Test
    public void downloadStatusBranches() throws Exception {
        answer("getMvRemoteUpdateStart", "OK");
        answer("getMvRomDownloadStatus", "unknown command");
        FirmwareUpdater.startUpdate(host, recorder(UpdateListener.class));
        // An "unknown command" reply to the download status ends the poll with onUnknownCommand
        // after onStart.
        waitFor("onUnknownCommand");
        assertEquals("onStart", calls.get(0));

        calls.clear();
        // Status 1 with progress 50 yields onUpdate, then status 2 yields onError and the poll
        // stops; the second reply repeats for any later request.
        answer("getMvRomDownloadStatus", "{\"status\":1,\"count\":1,\"progress\":50}", "{\"status\":2,\"count\":1}");
        FirmwareUpdater.startUpdate(host, recorder(UpdateListener.class));
        waitFor("onError");
        assertEquals("[onStart, onUpdate, onError]", calls.toString());

        calls.clear();
        // With no start reply the server answers 500, which the updater reports as onStartFailed.
        answers.remove("getMvRemoteUpdateStart");
        FirmwareUpdater.startUpdate(host, recorder(UpdateListener.class));
        waitFor("onStartFailed");
    }

    @Test
    public void countZeroAfterAllPartsDownloadedCompletesAtOnce() throws Exception {
        answer("getMvRemoteUpdateStart", "OK");
        // The first reply, with count equal to dcount, yields one onUpdate; the second, with count
        // 0, completes at once.
        answer("getMvRomDownloadStatus", "{\"status\":3,\"count\":1,\"dcount\":1}", "{\"status\":3,\"count\":0}");
        FirmwareUpdater.startUpdate(host, recorder(UpdateListener.class));
        waitFor("onCompleted");
        assertEquals("[onStart, onUpdate, onCompleted]", calls.toString());
    }

    @Test
    public void oneMalformedBurnPercentReplyIsPolledAgain() throws Exception {
        answer("getMvRemoteUpdateStart", "OK");
        answer("getMvRemoteUpdateStatus", "32");
        // "busy" is not JSON; the poller asks again, and the next reply gives progress 100 with no
        // failure callback in between.
        answer("getMvRomBurnPrecent", "busy", "{\"progress\":100}");
        RomUpdater.startRomUpdate(host, recorder(RomUpdater.RomUpdateListener.class));
        waitFor("onProgress:100");
        assertEquals("[onStarting, onBurning, onPercentStart, onProgress:100]", calls.toString());
    }

    @Test
    public void olderStatusCodesThenBurnPercentage() throws Exception {
        answer("getMvRemoteUpdateStart", "OK");
        // Status codes 10, 25, 40 and 32 map in order to onPreparing, onWriting, onWritten and
        // onBurning, after which polling moves to the burn percentage.
        answer("getMvRemoteUpdateStatus", "10", "25", "40", "32");
        answer("getMvRomBurnPrecent", "{\"progress\":40}", "{\"progress\":100}");
        RomUpdater.startRomUpdate(host, recorder(RomUpdater.RomUpdateListener.class));
        waitFor("onProgress:100");
        assertEquals("[onStarting, onPreparing, onWriting, onWritten, onBurning, onPercentStart, onProgress:40, onProgress:100]",
                calls.toString());

        calls.clear();
        // Status 22 ends the run with onFailed right after onStarting. The start and burn-percent
        // queues still hold their last replies from the first run.
        answer("getMvRemoteUpdateStatus", "22");
        RomUpdater.startRomUpdate(host, recorder(RomUpdater.RomUpdateListener.class));
        waitFor("onFailed");
        assertEquals("[onStarting, onFailed]", calls.toString());
    }
}
