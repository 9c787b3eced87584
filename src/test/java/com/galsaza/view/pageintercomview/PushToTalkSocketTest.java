package com.galsaza.view.pageintercomview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.testing.SpeakerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.speaker.VoiceSocket;

/**
 * The push-to-talk transport the voice page rests on: a FREE speaker gets the start word, the
 * numbered audio frames and the end word; a BUSY one is reported and gets no audio.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkSocketTest {
    private VoiceSocket speakerSocket;
    private final List<SocketClient> clients = new ArrayList<SocketClient>();
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        speakerSocket = new VoiceSocket().start();
        // The socket's port is published before ClientManager connects, and it is cleared in
        // tearDown so it does not outlive this socket.
        System.setProperty("voice.socket.port", String.valueOf(speakerSocket.port()));
        SocketClient client = new SocketClient("127.0.0.1");
        client.selected = true;
        clients.add(client);
        ClientManager.getInstance().setClients(clients);
        ClientManager.getInstance().setMode(0);
    }

    @After
    public void tearDown() throws Exception {
        ClientManager.getInstance().closeSockets();
        speakerSocket.stop();
        System.clearProperty("voice.socket.port");
    }

    private void listen() throws Exception {
        ClientManager.getInstance().listenForStatus(new ConnectionListener() {
            // Sending the start word from onFree ties it to the speaker's FREE answer, which is
            // why the expected stream begins with seq=START&.
            public void onFree(SocketClient c) {
                ClientManager.getInstance().sendStart(c);
                answers.add("FREE");
            }
            public void onBusy(SocketClient c) { answers.add("BUSY"); }
            public void onNoMemory(SocketClient c) { answers.add("NO MEMORY"); }
        });
        // Waits until any of the three callbacks has recorded an answer.
        SpeakerSetup.waitUntil(() -> !answers.isEmpty());
    }

    @Test
    public void freeSpeakerGetsFramedAudio() throws Exception {
        listen();
        assertEquals("FREE", clients.get(0).status);
        // Each frame is written as seq= with its number padded to four digits, then len= with the
        // length padded to eight digits, then the raw bytes: abcd with length 4 and number 1 gives
        // seq=0001&len=00000004&abcd.
        ClientManager.getInstance().sendAudio("abcd".getBytes(), 4, 1);
        ClientManager.getInstance().sendAudio("ef".getBytes(), 2, 2);
        ClientManager.getInstance().sendEnd();
        SpeakerSetup.waitUntil(() -> speakerSocket.received().endsWith("seq=END&"));
        assertEquals("seq=START&seq=0001&len=00000004&abcdseq=0002&len=00000002&efseq=END&", speakerSocket.received());
    }

    @Test
    public void busySpeakerGetsNoAudio() throws Exception {
        speakerSocket.state = "BUSY";
        listen();
        assertEquals("BUSY", answers.get(0));
        ClientManager.getInstance().sendAudio("abcd".getBytes(), 4, 1);
        ClientManager.getInstance().closeSockets();
        // Audio sent after BUSY gets 200 ms to arrive once the sockets are closed; the assertion
        // message is the received text, so a failure shows whatever came through.
        Thread.sleep(200);
        assertTrue(speakerSocket.received(), speakerSocket.received().isEmpty());
    }
}
