/*
 * Carries the device shown on the Alexa page and a status code, which is later passed to
 * FragmentUtils.addFragment.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import com.galsaza.model.DeviceInfo;

public class AlexaPageParams
{
    public DeviceInfo device;
    public int status = 0;
}
