package com.galsaza.view.pageintercomview;

/**
 * The speaker's first answer on the voice socket: FREE (ready for audio), BUSY, or NO MEMORY.
 * Called on the client's connection thread.
 */
public interface ConnectionListener {
    void onFree(SocketClient client);

    void onBusy(SocketClient client);

    void onNoMemory(SocketClient client);
}
