/*
 * Holds a parsed pair-status reply; status starts at BT_STATUS_NO's value until the parser sets
 * it.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.model;

import com.galsaza.view.pagesdevconfig.bt_transmitter.util.BtStatusHolder;

public class ResultResponse extends BtResultBase {
    public int status = BtStatusHolder.BtStatus.BT_STATUS_NO.getValue();
}
