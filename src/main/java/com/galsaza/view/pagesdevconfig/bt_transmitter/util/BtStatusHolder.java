/*
 * Holds an enum that maps Bluetooth status names to integer codes, with failure as -1.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.util;

public class BtStatusHolder {

    /**
     * Bluetooth status
     */
    public enum BtStatus {

        BT_STATUS_FAILED(-1), BT_STATUS_OK(2), BT_STATUS_PROCESS(1), BT_STATUS_NO(0);

        /**
         * Always overwritten by the constructor with the code each constant declares.
         */
        int value = 0;

        BtStatus(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
