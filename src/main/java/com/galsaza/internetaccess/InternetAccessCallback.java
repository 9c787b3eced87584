package com.galsaza.internetaccess;

/**
 * Result of InternetAccessChecker: whether the speaker reports internet access.
 */
public interface InternetAccessCallback {
    void onResult(boolean success);
}
