/*
 * Lets a hosting activity be told which fragment should receive back presses.
 */
package com.galsaza.view.devsetting.creative.backhandle;

public interface BackHandleInterface {
    public void registerHandler(BackHandledFragment caller);
}
