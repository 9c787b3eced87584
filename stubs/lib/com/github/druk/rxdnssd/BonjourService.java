package com.github.druk.rxdnssd;

import android.os.Parcel;

/**
 * Stand-in for rxdnssd's BonjourService (com.github.andriydruk:rxdnssd is not on Maven Central):
 * a DNS-SD service record read back from a Parcel. Only what the app's BonjourBrowser calls.
 */
public class BonjourService {

    protected int flags;
    protected String serviceName;
    protected String regType;
    protected String domain;

    protected BonjourService(Parcel in) {
        if (in != null) {
            flags = in.readInt();
            serviceName = in.readString();
            regType = in.readString();
            domain = in.readString();
        }
    }
}
