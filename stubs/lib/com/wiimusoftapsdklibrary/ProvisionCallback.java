package com.wiimusoftapsdklibrary;

/**
 * Stand-in for the speaker vendor's soft-AP SDK: result of WifiProvisioner.bindSsid.
 * status 1 = the speaker joined the router (details = its name), 2 = the speaker rolled back to
 * its own hotspot; failures carry a reason.
 */
public interface ProvisionCallback {
    void onSuccess(int status, String details);

    void onFailure(String details);
}
