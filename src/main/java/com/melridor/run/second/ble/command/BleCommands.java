package com.melridor.run.second.ble.command;

import com.melridor.run.second.ble.gatt.Watch790Config;

import java.util.Date;

/**
 * BLE 命令寫入，依設備型號派發命令。
 */
public class BleCommands {

    /**
     * 根據設備型號派發命令
     * @param deviceName 設備名稱
     * @param command 命令字節數組
     */
    private static void dispatchCommand(String deviceName, byte[] command) {
        switch (deviceName) {
            case "GoWatch790":
                Watch790Config.DEVICE_CONFIG.writeData(command);
                break;
        }
    }

    /**
     * 發送開始命令
     * @param deviceName 設備名稱
     */
    public static void sendStart(String deviceName) {
        int currentTime = (int) (new Date().getTime() / 1000);
        byte[] command = {};
        dispatchCommand(deviceName, command);
    }

    /**
     * 發送停止命令
     * @param deviceName 設備名稱
     */
    public static void sendStop(String deviceName) {
        byte[] command = {};
        dispatchCommand(deviceName, command);
    }

    /**
     * 發送同步命令
     * @param deviceName 設備名稱
     */
    public static void sendSync(String deviceName) {
        byte[] command = {};
        dispatchCommand(deviceName, command);
    }

    /**
     * 發送重置命令
     * @param deviceName 設備名稱
     */
    public static void sendReset(String deviceName) {
        byte[] command = {};
        dispatchCommand(deviceName, command);
    }

    /**
     * 發送配置命令
     * @param deviceName 設備名稱
     * @param sendPace 步頻參數
     * @param sendStrain 負載參數
     */
    public static void sendConfig(String deviceName, int sendPace, int sendStrain) {
        byte[] toSend = {};
        dispatchCommand(deviceName, toSend);
    }

    /**
     * 發送完整設定命令
     * @param deviceName 設備名稱
     * @param pace 步頻
     * @param train 負載
     * @param whetherReset 是否重置
     */
    public static void sendConfigExtended(String deviceName, int pace, int train, int whetherReset) {
        byte[] toSend = {};
        dispatchCommand(deviceName, toSend);
    }
}
