/*
 * Builds and caches a frame animation and a tip string for the device type last passed to
 * updateAnimation. updateAnimation must run first, because getCurrentAnimation and getWpsTips read
 * the static state it sets. Both give null for any type other than "BUSH". The animation is
 * rebuilt only when the type changes, so repeated calls with the same type reuse the existing
 * AnimationDrawable.
 */
package com.galsaza.utils.animation;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class WpsAnimation {
    /**
     * Starts empty, so a first updateAnimation("") builds nothing and currentAnimation stays null.
     */
    private static String currentDeviceType = "";
    public static AnimationDrawable currentAnimation = null;

    public static AnimationDrawable getCurrentAnimation() {
        return currentAnimation;
    }

    public static void updateAnimation(String deviceType) {
        if (currentDeviceType == null || currentDeviceType.equals(deviceType) == false) {
            currentDeviceType = deviceType;

            // Reset current animation
            String[] frames = getWpsFrameNames(currentDeviceType);
            currentAnimation = buildAnimation(frames);
        }
    }

    /**
     * Returns null for any type other than "BUSH", and buildAnimation turns that into no
     * animation.
     */
    private static String[] getWpsFrameNames(String deviceType) {
        String[] frames = null;
        if (deviceType.equals("BUSH")) {
            frames = new String[]{
                "device_wps_001_bush",
                "device_wps_002_bush",
                "device_wps_003_bush",
            };
        }
        return frames;
    }

    private static AnimationDrawable buildAnimation(String[] frames) {
        AnimationDrawable animation = null;

        // Set default
        if (frames == null || frames.length == 0) {
            return animation;
        }

        // Create new
        animation = new AnimationDrawable();

        // Rebuild items
        for(int i = 0; i < frames.length; ++i) {
            String name = frames[i];

            // Find resource
            Drawable resource = StringResources.getDrawable(WAApplication.instance, 0, name);
            if (resource != null) {
                // Each frame shows for 600 ms, so three resolved frames make an 1800 ms cycle.
                animation.addFrame(resource, 600);
            }
        } //endfor

        return animation;
    }

    public static String getWpsTips() {
        String tips = null;
        if (TextUtils.isEmpty(currentDeviceType) == false && currentDeviceType.equals("BUSH")) {
            tips = WAApplication.instance.getResources().getString(R.string.deviceaddflow_wpstips_002_bush);
        }
        return tips;
    }
}
