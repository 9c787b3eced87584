/*
 * Static helpers that turn strings of hex or two-digit decimal pairs into byte arrays and single
 * bytes back into text, and that send text commands to the MCU. Each send method except
 * sendDeviceCommand targets WAApplication.instance.selectedDevice, looks up its DeviceChannel in
 * ConnectionManager by uuid and sends one string through that channel's connection; nothing is
 * sent when the device or its channel is missing. formatCurrentTime builds a time string that
 * includes a weekday number from weekdayIndex.
 */
package com.galsaza.utils.mcu;

import android.util.Log;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.DebugLog;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class McuCommands {

    /**
     * 把16进制转换为byte类型
     * @param hex //要转换的16进制
     * @return   //转换为byte类型
     */
    public static byte[] hexToBytes(String hex) {
        byte[] buffer;
        // Null, empty or whitespace-only input yields an empty array.
        if (hex == null || hex.trim().equals("")) {
            buffer = new byte[0];
        } else {
            // Each pair of characters becomes one byte: "1A2B" gives {0x1A, 0x2B}, and "FF" gives
            // -1 as a signed byte. An odd trailing character is ignored, and a pair that is not
            // hex throws NumberFormatException.
            buffer = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length() / 2; i++) {
                buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);   //十六进制的
            }
        }
        return buffer;
    }

    /**
     * 10进制转化byte
     * @param decima  //转换的10进制
     * @return   //转换为byte类型
     */
    public static byte[] decimalToBytes(String decima){
        byte[] buffer;
        if (decima == null||decima.trim().equals("")) {
            buffer = new byte[0];
        }else{
            // Same pairing as hexToBytes, but each pair is read in base 10: "0512" gives {5, 12},
            // so each byte holds 0 to 99.
            buffer = new byte[decima.length()/2];
            for (int i = 0; i < decima.length()/2; i++) {
                buffer[i] =(byte)Integer.parseInt(decima.substring(i*2,i*2+2),10);
            }
        }
        return buffer;

    }



    /**
     * 把byte类型转化为十六进制
     */
    public static String byteToHex(byte byt) {
        StringBuilder strb = new StringBuilder();
        // Masking with 0xFF reads the byte as unsigned, so -1 becomes "FF" rather than a negative
        // value; a single digit is padded, so 10 gives "0A".
        String hex = Integer.toHexString(byt & 0xFF);
        if (hex.length() < 2) {
            strb.append(0);
        }
        strb.append(hex);
        return strb.toString().toUpperCase();
    }

    /**
     * 转化为10进制
     * @param byt 字节
     * @return  转化10进制
     */
    public static String byteToDecimal(byte byt) {
        StringBuilder strb = new StringBuilder();
        // The unsigned value is padded to at least two digits: 5 gives "05", but 200 gives "200",
        // so the output is two characters per byte only for values below 100.
        String deci = Integer.toString((byt & 0xFF), 10);
        if (deci.length() < 2) {
            strb.append(0);
        }
        strb.append(deci);
        return strb.toString();
    }

    /**
     * 字节数组转换为十进制的
     * @return  返回十进制的
     */
    public static String bytesToDecimal(byte []bytes) {
        String de = null;
        // Null or empty input returns null rather than an empty string. {5, 12} gives "0512",
        // which decimalToBytes turns back into the same two bytes.
        if (bytes!=null&&bytes.length>0){
            StringBuilder sdf = new StringBuilder();
            for (int i = 0;i<bytes.length;i++){
                sdf.append(byteToDecimal(bytes[i]));
            }
            de = sdf.toString();
    }
        return de;
    }




    /**
     * 向mcu发送数据命令
     */
    public static void sendCreativeValue(AlarmItem ding) {
        // With no selected device, or no channel for its uuid, the command is dropped without any
        // error.
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String fmt = "";
                // The alarm's hex text is inserted into fmt before sending.
                String hex = (String.format(fmt, ding.toHexString()));

                DebugLog.debug("", "" + hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    /**
     * 向指定设备发送命令
     */
    public static void sendDeviceCommand(DeviceInfo mDevice){
        // mDevice must be non-null, since its uuid is read before any check; unlike the other
        // senders this one does not use the selected device.
        DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(mDevice.uuid);
        if (mChannel != null) {
            String data = "";
            String hex = data;

            DebugLog.debug("",data+hex);
            mChannel.getConnection().send(hex);
        }
    }





    /**
     * 发送整数命令
     */
    public static void sendIntCommand(int i) {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String fmt = "";
                // The int is inserted into the text through fmt.
                String command = (String.format(fmt, i));

                DebugLog.debug("", "" + command);
                mChannel.getConnection().send(command);
            }
        }
    }

    /**
     * 结束命令
     */
    public static void sendStop(){
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String data = "";
                String hex = data;

                DebugLog.debug("",data+hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    /**
     * 设置灯光字符串命令
     */
    public static void sendLightingSettings(LightingCommand command) {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String fmt = "";
                // The lighting data bytes become decimal text through bytesToDecimal, which is
                // null when the data array is null or empty, and that text is inserted through
                // fmt.
                String hex = (String.format(fmt, bytesToDecimal(command.getData())));

                DebugLog.debug("", "" + hex);
                mChannel.getConnection().send(hex);
            }
        }
    }


    /**
     * 暂停的命令
     */
    public static void sendPause() {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String data = "";
                String hex = data;

                DebugLog.debug("",data+hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    public static void sendResume() {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String data = "";
                String hex = data;

                DebugLog.debug("",data+hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    /**
     * 发送灯光项
     */
    public static void sendLightingItem(LightingItem item) {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String fmt = "";
                // The item's own toMcu text is inserted through fmt.
                String hex = (String.format(fmt, item.toMcu()));

                DebugLog.debug("", "" + hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    /**
     * 下一曲命令
     */
    public static void sendNext() {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String data = "";
                String hex = data;

                DebugLog.debug("",data+hex);
                mChannel.getConnection().send(hex);
            }
        }
    }

    /**
     * 前一曲
     */
    public static void sendPrevious() {
        DeviceInfo deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem != null) {
            DeviceChannel mChannel = ConnectionManager.getInstance().getChannel(deviceItem.uuid);
            if (mChannel != null) {
                String data = "";
                String hex = data;

                DebugLog.debug("",data+hex);
                mChannel.getConnection().send(hex);
            }
        }
    }


    /**
     * 格式化当前时间
     */
    public static String formatCurrentTime(){
        Date date = new Date();
        String item;
        // Locale.UK fixes the language of the formatted text, whose result weekdayIndex maps to a
        // number.
        item = (new SimpleDateFormat("", Locale.UK)).format(date);
        int value = weekdayIndex(item);

        Log.d("",""+item+value);
        String fmt = "";
        // Seven fields of the same Date plus the weekday number fill fmt, so every field comes
        // from one instant.
        return (String.format(fmt,String.format("",date), String.format("",date), String.format("",date),
                    String.format("",date), String.format("",date), String.format("",date),
                    String.format("", date), value));

    }


    /**
     * 星期缩写转换为序号
     */
    public static int weekdayIndex(String item){
        int value = 0;
        // Mon to Sat map to 1 to 6; Sun and any other text, including a different case such as
        // "mon", give 0, and a null item throws NullPointerException from the switch.
        switch (item){
            case "Mon":
                value = 1;
                break;
            case "Tue":
                value = 2;
                break;
            case "Wed":
                value = 3;
                break;
            case "Thu":
                value = 4;
                break;
            case "Fri":
                value = 5;
                break;
            case "Sat":
                value = 6;
                break;
            case "Sun":
                break;
        }
        return value;
    }

}
