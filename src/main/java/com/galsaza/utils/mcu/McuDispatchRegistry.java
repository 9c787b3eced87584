/*
 * Keeps at most one live MCUDispatchThread per device and host endpoint in a synchronized map,
 * starting one on demand and closing and forgetting it on request, and offers a shared executor of
 * two threads.
 */
package com.galsaza.utils.mcu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.galsaza.utils.mcu.uart.UartPresenter;

/**
 *  本类用于MCU的工具类
 *
 */

public class McuDispatchRegistry {

    private static Map<String, MCUDispatchThread> dispatchThreads = Collections.synchronizedMap(new HashMap<String, MCUDispatchThread>(3));

    /**
     * 供接口请求的线程池
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(2);


    /**
     * 获得线程池
     * @return 线程池
     */
    public static ExecutorService getExecutor() {return threadPool;}


    /**
     * The running link to this speaker's MCU, started on first use; its replies go to a
     * UartPresenter for deviceId.
     */
    public synchronized static MCUDispatchThread startDispatch(String deviceId, String hostAddress, int hostPort) {
        // Synchronized so two callers cannot start two threads for one key; a thread that has
        // ended is replaced by a new started one.
        String key = buildKey(deviceId, hostAddress, hostPort);
        MCUDispatchThread dispatchThread = dispatchThreads.get(key);
        if (dispatchThread == null || !dispatchThread.isAlive()) {
            dispatchThread = new MCUDispatchThread(deviceId, hostAddress, hostPort);
            dispatchThread.setCallback(new UartPresenter(deviceId));
            dispatchThreads.put(key, dispatchThread);
            dispatchThread.start();
        }
        return dispatchThread;
    }


    /**
     * 停止线程
     */
    public static void stopDispatch(String deviceId, String hostAddress, int hostPort){
        String key = buildKey(deviceId, hostAddress, hostPort);
        stopThread(key);
    }


    /**
     * 停止此线程
     */
    private synchronized static void stopThread(String key){
        MCUDispatchThread dispatchThread;
        // A null key, built from invalid arguments, removes nothing.
        if (key != null) {
            dispatchThread = dispatchThreads.remove(key);
            if (dispatchThread != null){
                dispatchThread.close();
            }
        }
    }

    private static String buildKey(String deviceId, String hostAddress, int hostPort){
        // Null when deviceId or hostAddress is null or the port lies outside 1 to 199999;
        // otherwise the decimal text of both hash codes plus the port. Every invalid triple shares
        // the null key in startDispatch.
        return deviceId != null && hostAddress != null && hostPort > 0 && hostPort < 200000?String.valueOf(deviceId.hashCode() + hostAddress.hashCode() + hostPort):null;
    }


}
