/*
 * Handles the serial link to one device, known by deviceId. On connect, it asks for the USB,
 * memory-card and PAS state. onMessage then sorts each text response by its markers and updates
 * the matching DeviceInfo from DeviceManager2, and for some kinds also the app's current device.
 * USB and MMC changes to the current device are saved and refreshed through CurrentDeviceStore.
 * Alarm, sound-spa and light responses are posted on the EventBus, and a time request is answered
 * through the ConnectionManager channel.
 */
package com.galsaza.utils.mcu.uart;

import android.text.TextUtils;

import com.serial.link.api.UartCallback;
import com.serial.link.api.UartSender;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DebugLog;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.pagesmsccontent.creative.lighting.model.LightingModelEntry;

public class UartPresenter implements UartCallback {
    /**
     * Used both to look up the DeviceInfo and to find the channel that sendCommand writes to.
     */
    private String deviceId = "";

    public UartPresenter(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onConnected(UartSender sender) {
        if (sender != null) {

            // Two requests go in one send, each ended by "&".
            sender.send("MCU+USB+GET&MCU+MMC+GET&");
            sender.send("MCU+PAS+GET&");
        }
    }

    @Override
    public void onError(Exception exception, int errorCode) {

    }

    @Override
    public void onMessage(String response) {
        DeviceInfo deviceInfo = DeviceManager2.getInstance().getDevice(deviceId);
        final DeviceInfo currentDevice = WAApplication.instance.currentDevice;

        // Responses that arrive while there is no current device or no record for deviceId are
        // dropped.
        if (currentDevice != null && deviceInfo != null) {
            // Each response takes only the first branch it matches, so a response holding both USB
            // and MMC states updates only USB; "AXX+USB+001" and "AXX+USB+FFF" enable USB, and
            // "AXX+USB+000" disables it.
            if (response.contains("AXX+USB+001") || response.contains("AXX+USB+FFF")) {
                deviceInfo.usbState = response;
                setUsbState(true);

            } else if (response.contains("AXX+MMC+001") || response.contains("AXX+MMC+FFF")) {
                deviceInfo.mmcState = response;
                setMmcState(true);

            } else if (response.contains("AXX+USB+000")) {
                deviceInfo.usbState = response;
                setUsbState(false);
            } else if (response.contains("AXX+MMC+000")) {
                deviceInfo.mmcState = response;
                setMmcState(false);
            }  else if (response.contains("MCU+PAS+B") || response.contains("MCU+PAS+T")) {
                deviceInfo.lastResponse = response;

                // "T" is tested first, so a response containing both markers is parsed only as a
                // temperature.
                if (response.contains("MCU+PAS+T")) {
                    deviceInfo.temperature = parseTemperature(response, deviceInfo.temperature);
                } else if (response.contains("MCU+PAS+B")) {
                    deviceInfo.brightness = parseBrightness(response, deviceInfo.brightness);
                }

            } else if (response.matches("^MCU\\+PAS\\+ALM.*&$")) {
                currentDevice.alarmState = response;
                deviceInfo.alarmState = response;

                postAlarmUpdate(deviceInfo);
            } else if (response.contains("MCU+PAS+SPA")) {
                currentDevice.soundSpaState = response;
                deviceInfo.soundSpaState = response;

                postSoundSpaUpdate(response);
            } else if (response.equals("MCU+PAS+GET+RTC&")) {
                // notify device to sync time
                sendCommand(String.format("MCU+PAS+RTC+%s&", McuCommands.formatCurrentTime()));
            } else if (response.contains("MCU+PAS+LGT") ||
                    TextUtils.equals(response, "MCU+PAS+ON&") ||
                    TextUtils.equals(response, "MCU+PAS+OFF&")) {

                // Light responses are forwarded as raw text for listeners to parse.
                postLightUpdate(response);
            }
        }

    }

    /**
     * Does nothing when ConnectionManager has no channel for this device.
     */
    public void sendCommand(String command) {
        DeviceChannel channel = ConnectionManager.getInstance().getChannel(deviceId);
        if (channel != null) {
            DebugLog.debug("IUartPresenterIplm", "sendCommand: command " + command);
            channel.getSender().send(command);
        }
    }


    private void setUsbState(boolean enable) {
        final DeviceInfo deviceInfo = DeviceManager2.getInstance().getDevice(deviceId);
        final DeviceInfo currentDevice = WAApplication.instance.currentDevice;

        // Save and refresh happen only when the value for the current device actually changes,
        // while the DeviceInfo record is always updated.
        if (deviceInfo.uuid.equals(currentDevice.uuid) && currentDevice.usbEnabled != enable) {
            currentDevice.usbEnabled = enable;

            CurrentDeviceStore.getInstance().save();
            CurrentDeviceStore.getInstance().refresh();
        }
        deviceInfo.usbEnabled = enable;
    }

    private void setMmcState(boolean enable) {
        final DeviceInfo deviceInfo = DeviceManager2.getInstance().getDevice(deviceId);
        final DeviceInfo currentDevice = WAApplication.instance.currentDevice;

        // Same rule as setUsbState, applied to the memory-card flag.
        if (deviceInfo.uuid.equals(currentDevice.uuid) && currentDevice.mmcEnabled != enable) {
            currentDevice.mmcEnabled = enable;

            CurrentDeviceStore.getInstance().save();
            CurrentDeviceStore.getInstance().refresh();
        }
        deviceInfo.mmcEnabled = enable;
    }

    private int parseTemperature(String value, int temp) {
        if (value != null) {
            // Leading '0's are removed: "MCU+PAS+T020&" leaves "20" and gives 20,
            // and "MCU+PAS+T000&" leaves "" and gives 0. A non-numeric remainder keeps the
            // previous value.
            String str = value.replace("MCU+PAS+T", "").replaceAll("&", "").replaceFirst("^0+", "");

            if (str.length() == 0) {
                temp = 0;
            } else {
                try {
                    temp = Integer.parseInt(str);
                } catch (Exception ignored) {
                }
            }
        }

        return temp;
    }

    private int parseBrightness(String str, int value) {
        if (str != null) {
            // Same rule as parseTemperature, so "MCU+PAS+B100&" gives 100.
            String s = str.replace("MCU+PAS+B", "").replaceAll("&", "").replaceFirst("^0+", "");

            if (s.length() == 0) {
                value = 0;
            } else {
                try {
                    value = Integer.parseInt(s);
                } catch (Exception ignored) {
                }
            }
        }

        return value;
    }

    private void postLightUpdate(String lightData) {
        if (!TextUtils.isEmpty(lightData)) {
            EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM,
                    lightData));
        }
    }

    /**
     * Alarm states starting with "MCU+PAS+ALM+03", or ending in fourteen zeros and "&", are stored
     * but not posted; any other state is posted with its device as a LightingModelEntry.
     */
    private void postAlarmUpdate(DeviceInfo deviceInfo) {
        String alarmState = deviceInfo.alarmState;
        if (TextUtils.isEmpty(alarmState)) return;
        if (alarmState.matches("^MCU\\+PAS\\+ALM\\+03.*")) return;
        if (alarmState.matches("^MCU\\+PAS\\+ALM.*00000000000000&$")) return;

        EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_ALARM_LIST,
                new LightingModelEntry(deviceInfo, alarmState)));
    }

    /**
     * Sound-spa responses ending in "03&" or "00&" are stored by onMessage but not posted; any
     * other value is sent unchanged.
     */
    private void postSoundSpaUpdate(String value) {
        if (TextUtils.isEmpty(value)) return;
        if (value.matches("^MCU\\+PAS\\+SPA.*03&$")) return;
        if (value.matches("^MCU\\+PAS\\+SPA.*00&$")) return;

        EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_SOUNDSPA, value));
    }
}
