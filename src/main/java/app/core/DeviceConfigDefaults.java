/*
 * Sets the device's feature flags on AppConfig to fixed defaults, then lets two string settings
 * override some of them. applyDefaults must run first: the two apply methods only overwrite flags,
 * so calling them before it would let the defaults wipe out their result. The field-mode and Alexa
 * values are checked case-insensitively, and blank or unknown values leave the flags as they are.
 */
package app.core;

import android.text.TextUtils;

public class DeviceConfigDefaults {
    public static void applyDefaults() {
        AppConfig.baseFeatureEnabled = true;
        AppConfig.coreFeatureEnabled = true;
        AppConfig.extendedFeatureEnabled = true;
        AppConfig.appInAlexaEnabled = true;
        AppConfig.farFieldEnabled = true;
        AppConfig.auxiliaryFeatureEnabled = false;
        AppConfig.supplementaryFeatureEnabled = false;
        AppConfig.standardFeatureEnabled = true;
        AppConfig.alexaFlagEnabled = true;
        // Runs after the defaults so that a matched field mode replaces farFieldEnabled and
        // appInAlexaEnabled; nearFieldEnabled is only ever set there.
        applyFieldMode();
        applyAlexaFlag();
    }

    public static void applyAlexaFlag() {
        final String v = "unconfiged";
        // While v holds "unconfiged" the whole block is skipped and alexaFlagEnabled keeps its
        // default of true.
        if (!v.equals("unconfiged")) {
            if (!TextUtils.isEmpty(v) && !TextUtils.isEmpty(v.trim())) {
                if (v.equalsIgnoreCase("true")) {
                    AppConfig.alexaFlagEnabled = true;
                } else if (v.equalsIgnoreCase("false")) {
                    AppConfig.alexaFlagEnabled = false;
                }
            }
        }
    }

    public static void applyFieldMode() {
        final String v = "unconfiged";
        // Each recognised mode sets all three flags together, for example "NearFieldAppInAlexa"
        // gives near true, far false, app-in-Alexa true.
        if (!v.equals("unconfiged")) {
            if (!TextUtils.isEmpty(v) && !TextUtils.isEmpty(v.trim())) {
                if (v.equalsIgnoreCase("nearfield")) {
                    AppConfig.nearFieldEnabled = true;
                    AppConfig.farFieldEnabled = false;
                    AppConfig.appInAlexaEnabled = false;
                } else if (v.equalsIgnoreCase("farfield")) {
                    AppConfig.nearFieldEnabled = false;
                    AppConfig.farFieldEnabled = true;
                    AppConfig.appInAlexaEnabled = false;
                } else if (v.equalsIgnoreCase("farfieldappinalexa")) {
                    AppConfig.nearFieldEnabled = false;
                    AppConfig.farFieldEnabled = true;
                    AppConfig.appInAlexaEnabled = true;
                } else if (v.equalsIgnoreCase("nearfieldappinalexa")) {
                    AppConfig.nearFieldEnabled = true;
                    AppConfig.farFieldEnabled = false;
                    AppConfig.appInAlexaEnabled = true;
                } else if (v.equalsIgnoreCase("appinalexa")) {
                    AppConfig.nearFieldEnabled = false;
                    AppConfig.farFieldEnabled = false;
                    AppConfig.appInAlexaEnabled = true;
                }
            }
        }
    }
}
