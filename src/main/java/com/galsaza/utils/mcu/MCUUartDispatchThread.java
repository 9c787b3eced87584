/*
 * Keeps one persistent TCP link to an MCU endpoint at hostAddress and port, and runs it on its own
 * thread. run opens a Selector, connects through reinitCommandReader, then loops on select with a
 * one-second timeout and hands each ready key to dispatchKeyChannel. Readable data is parsed as
 * one packet with a 20-byte header, decoded as UTF-8 and passed to processResponse, which updates
 * the playing state of the matching DeviceInfo and of CurrentDeviceStore. Queued commands are
 * framed by sendPacket when the key is writable. A read or write failure reconnects, and close,
 * callable from another thread, ends the loop.
 */
package com.galsaza.utils.mcu;

import android.util.Log;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.animation.UnsignedIntUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 本类用于mcu透传uart通道的维护，用于应答，同时作为请求发送的统一通道。
 */
public class MCUUartDispatchThread extends Thread {

    private static Object sharedLock = new Object();


    /**
     * Written by close from another thread and read by the run loop on each pass, so volatile
     * makes the stop visible without a lock.
     */
    private volatile boolean running = true;

    /**
     * Created in initCommandReader, replaced on every reconnect and set to null by close; a null
     * selector also stops reinitCommandReader from reconnecting.
     */
    private Selector selector;

    /**
     * Guarded by queueLock; pollCommand takes commands from the head, so they go out in the order
     * they were queued.
     */
    private LinkedList<String> commandQueue = new LinkedList<>();

    private Object queueLock = new Object();

    private final int maxRetries = 20;

    /**
     * Counts every reinitCommandReader call for the thread's whole life and is never reset here,
     * so calls 1 to 20 try to connect and call 21 runs close instead.
     */
    private int retryCount = 0;

    private final String headerPrefix = "";
    private final String requestPrefix = "";

    private final String ackText = "";
    private final String nakText = "";

    /**
     * 持久连接的通道
     */
    private SocketChannel socketChannel = null;


    private boolean pendingFlag = false;


    /**
     * Must be above zero for the writable branch to drain the queue; pollCommand lowers it by one
     * for each command taken.
     */
    private int pendingWriteCount = 0;

    /**
     * deviceIdentify,hostAddress,hostPort 作为返回相应的信息
     */
    private String deviceId;
    private String hostAddress;
    private int port;


    /**
     * deviceId, hostAddress and port identify this thread in McuDispatchRegistry, and deviceId is
     * also the DeviceManager2 lookup key used in processResponse and setPlaying.
     */
    public MCUUartDispatchThread(String deviceId, String hostAddress, int port) {
        super();
        running = true;
        this.deviceId = deviceId;
        this.hostAddress = hostAddress;
        this.port = port;
    }

    /**
     * 线程变量关闭步骤：
     * 1、关闭循环边界值
     * 2、关闭阻塞方法
     */
    public void close() {
        // Cleared first so the run loop exits after its current pass; closing the selector
        // afterwards wakes a select that is blocked.
        this.running = false;
        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }
            if (socketChannel != null) {
                socketChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call counts toward maxRetries. Closing the old selector cancels the old channel's
     * registration before a new selector and channel are made.
     */
    private void reinitCommandReader(String from) {
        retryCount++;
        if (retryCount > maxRetries) {
            close();
        }
        // After close the selector is null or running is false, so no reconnection is attempted.
        if (this.selector != null && this.running) {
            try {
                if (selector.isOpen())
                    selector.close();
                selector = Selector.open();
                socketChannel = SocketChannel.open();
                InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(this.hostAddress), port);
                // In blocking mode connect either finishes and returns true or throws, so the
                // channel is switched to non-blocking before register, which refuses a channel
                // still in blocking mode.
                socketChannel.configureBlocking(true);
                socketChannel.socket().setSoTimeout(20 * 1000);
                if (socketChannel.connect(remote)) {
                    socketChannel.configureBlocking(false);
                    socketChannel.socket().setReuseAddress(true);
                }
                socketChannel.register(selector, SelectionKey.OP_READ);
            } catch (java.lang.AssertionError exception) { //异常断言处理
                // On failure the thread waits two seconds and calls itself again; the recursion
                // depth is bounded because retryCount passes maxRetries on the 21st call.
                try {
                    sleep(2000);   //开启线程休眠2秒在连接
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                reinitCommandReader("from:reinitCommandReader");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sleep(2000);    //开启线程休眠2秒在连接
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                reinitCommandReader("from:reinitCommandReader");
            }
        }
    }


    private void initCommandReader() throws IOException {
        selector = Selector.open();
        reinitCommandReader("from:initCommandReader");
    }

    @Override
    public void run() {
        super.run();
        try {
            // Only Selector.open can throw here, since reinitCommandReader catches its own
            // failures; the thread then ends without entering the loop.
            initCommandReader();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Runs once, whether or not the first connection attempt succeeded.
        onReady();

        while (running) {
            try {
                if (selector.isOpen()) {
                    // A zero return means no key became ready within one second, so running is
                    // rechecked at least that often.
                    if (selector.select(1000) == 0) {
                        continue;
                    }
                } else {
                    // A selector closed without close having run is reported to the registry,
                    // whose stopDispatch calls close and so clears running.
                    McuDispatchRegistry.stopDispatch(this.deviceId, this.hostAddress, this.port);
                }
            } catch (Exception e) { // close() from another thread may null or close the selector here
                e.printStackTrace();
            }
            try {
                Iterator<SelectionKey> selectedKeyiterator = selector.selectedKeys().iterator();
                while (selectedKeyiterator.hasNext()) {
                    SelectionKey key = selectedKeyiterator.next();
                    // The selector never empties its selected-key set by itself, so each key is
                    // removed before dispatch or it would be handled again on the next pass.
                    selectedKeyiterator.remove();
                    dispatchKeyChannel(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 本方法只能是本线程内进行调用，涉及到共享变量
     */
    private void dispatchKeyChannel(SelectionKey key) {
        // Works on the channel attached to the key; this local name hides the socketChannel field.
        SocketChannel socketChannel = (SocketChannel) key.channel();
        try {
            if (key.isReadable()) {
                readChannel(socketChannel);
            }
            if (key.isWritable()) {
                // The whole queue is drained while holding queueLock; pollCommand takes the same
                // lock again, which Java allows for the thread already holding it.
                synchronized (queueLock) {
                    if (pendingWriteCount > 0) {
                        while (commandQueue.size() > 0) {
                            String commandLine = pollCommand();
                            if (commandLine != null) {
                                writeCommand(socketChannel, commandLine);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in reading or writing drops the connection and reconnects.
            e.printStackTrace();
            reinitCommandReader("from:dispatchKeyChannel");
        }
    }

    /**
     * 读数据
     */
    private void readChannel(SocketChannel socketChannel) {
        try {
            byte[] buff = new byte[2048];
            for (byte b : buff) {
                b = 0;
            }
            // 将通道的数据读入到buff缓存中
            int i = socketChannel.read(ByteBuffer.wrap(buff));
            // One read of at most 2048 bytes is treated as one packet starting at offset 0; -1
            // means the peer closed the stream, which triggers a reconnect.
            if (i != -1) {
                ByteUtils.readInt(buff, 0);//收发包类型
                // The header is three ints at offsets 0, 4 and 8, bytes 12 to 19 are not read, and
                // content starts at offset 20; only the length at offset 4 affects the result.
                int lenPatten = ByteUtils.readInt(buff, 4);   //内容包的长度
                ByteUtils.readInt(buff, 8); //包序号
                // Valid lengths are 0 to 2028, the room left after the 20-byte header in 2048
                // bytes. A length of 5, for example, copies bytes 20 to 24.
                if (lenPatten < 0 || lenPatten > buff.length - 20) {
                    return;
                }
                byte[] contentBuff = new byte[lenPatten];
                for (int j = 0; j < lenPatten; j++) {
                    contentBuff[j] = buff[j + 20];  //第21个位置开始为内容区
                }
                String content = new String(contentBuff, "utf-8");//将[]byte解码为String内容区
                onResponse(content);
            } else {
                reinitCommandReader("");    //重新初始化数据
            }
        } catch (IOException e) {
            reinitCommandReader("from:doreadChannel");    //重新初始化数据
        }
    }

    /**
     * 把命令发送到指定的通道，通道是写
     */
    private void writeCommand(SocketChannel channel, String command) {
        // Every command gets the same packet type and sequence number 0; the length is the byte
        // count of command in the platform default charset, the same bytes sendPacket copies.
        int packetType = 538482200;    //包类型
        int packetLen = command.getBytes().length;  //添加包长度
        sendPacket(channel, command, packetType, packetLen, 0);
    }


    /**
     * 发送命令类方法
     *
     * @param socketChannel  通道
     * @param content        内容区
     * @param packageType    包类型
     * @param packageLen     包长度
     * @param packageNuber   包序号
     */
    private void sendPacket(SocketChannel socketChannel, String content, int packageType, int packageLen, int packageNuber) {
        // The frame is fixed at 2048 bytes, so content over 2028 bytes throws
        // ArrayIndexOutOfBoundsException. Example: a 10-byte command goes out as 30 bytes, 20 of
        // header plus 10 of content.
        byte[] buff = new byte[2048];
        //转型为无符号int类型
        int types = (int) UnsignedIntUtils.toUnsignedLong(packageType);
        int lenPatten = (int) UnsignedIntUtils.toUnsignedLong(packageLen);
        int number = (int) UnsignedIntUtils.toUnsignedLong(packageNuber);
        //头信息
        ByteUtils.writeInt(buff, 0, types);
        ByteUtils.writeInt(buff, 4, lenPatten);
        ByteUtils.writeInt(buff, 8, number);
        // A new Java array is already zero-filled, so these bytes are zero either way.
        for (int i = 12; i < 20; i++) {
            buff[i] = 0;    //头信息的第12个字节到20个字节置为0
        }
        byte[] packegetButter = content.getBytes();
        for (int i = 0; i < packegetButter.length; i++) {
            buff[i + 20] = packegetButter[i];
        }
        char[] out = new char[20 + packegetButter.length];
        // Echoes each frame byte to standard output, one char per line.
        for (int i = 0; i < out.length; i++) {
            System.out.println((char)buff[i]);
        }

        int sendLen = 20 + packegetButter.length;
        // Wraps only the first sendLen bytes so the unused tail of buff is not sent.
        ByteBuffer outBup = ByteBuffer.wrap(buff, 0, sendLen);
        try {
            // A single write on a non-blocking channel may accept fewer than sendLen bytes; the
            // count it returns goes to the log.
            if (socketChannel.isConnected()) {
                logCommand("command:writable :out:"+"写入："+socketChannel.write(outBup));
            }
        } catch (IOException e) {
            e.printStackTrace();
            reinitCommandReader("from:sendCommand");
        }
        logCommand("command:writable:ok:" + new String(buff, 0, sendLen));
        outBup.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the selector and channel if the object is collected while they are still set.
        close();
        super.finalize();

    }

    private void onResponse(String resp) {
        processResponse(resp);
    }


    /**
     * 取出命令内容
     */
    private String pollCommand() {
        // Callers must check that the queue is not empty first, since LinkedList.remove throws
        // NoSuchElementException on an empty list.
        synchronized (queueLock) {
            logCommand("command:remove:ok");
            String command = commandQueue.remove();
            pendingWriteCount--;
            return command;
        }
    }

    static void logCommand(String text) {
        Log.v("mcucommand", text);
    }


    /**
     * 本类状态的回调
     */
    public void onReady() {

    }


    /**
     * 解析返回数据并更新播放状态
     *
     * @param body 返回字符串
     */
    public void processResponse(String body) {
        // Does nothing unless deviceId is known to DeviceManager2 and the app has a current
        // device; setPlaying dereferences both without checking.
        if (body == null) {
            return;
        }
        DeviceInfo device = DeviceManager2.getInstance().getDevice(deviceId);
        DeviceInfo deviceInCurrentStore = WAApplication.instance.currentDevice;
        if (deviceInCurrentStore == null || device == null) {
            return;
        }
        // The first pair of matches is tested first and sets playing, so a body matching both
        // pairs counts as playing; a body matching neither changes nothing.
        if (body.contains("") || body.contains("")) {
            setPlaying(true);
        } else if (body.contains("") || body.contains("")) {
            setPlaying(false);
        }
    }


    /**
     * 根据当前设备修改显示的播放和音量状态
     *
     * @param isPlaying true 为正在播放状态
     */
    private void setPlaying(boolean isPlaying) {
        DeviceInfo device = DeviceManager2.getInstance().getDevice(deviceId);
        DeviceInfo deviceInCurrentStore = WAApplication.instance.currentDevice;
        // Looks both devices up again; only when this thread's device is the app's current device
        // are the shared play info and its listeners touched.
        if (device.uuid.equals(deviceInCurrentStore.uuid)) {
            int volume = CurrentDeviceStore.getInstance().getPlayInfo().getVolume();
            // Starting playback from the queue named USBDiskQueue sets the stored volume to 3;
            // otherwise the volume just read is written back unchanged.
            if (isPlaying && deviceInCurrentStore.playStatus.getQueueName().equals("USBDiskQueue"))
                volume = 3;
            boolean isStatusChanged = deviceInCurrentStore.playing != isPlaying;
            // The store is written and notified only on a change, for example current playing
            // false and isPlaying true; repeating the same state is silent.
            if (isStatusChanged) {
                deviceInCurrentStore.playing = isPlaying;
                CurrentDeviceStore.getInstance().getPlayInfo().setVolume(volume);
                CurrentDeviceStore.getInstance().notifyChanged();
            }
        }
        // The DeviceManager2 entry gets the new state in every case, current device or not.
        device.playing = isPlaying;
    }


}
