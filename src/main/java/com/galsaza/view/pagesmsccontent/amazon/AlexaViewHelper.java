/*
 * Static helpers for the Alexa screens. They choose a speaker type code and an icon resource for a
 * device from build flags, model checks and product-name prefixes. They also play the speaker
 * button animation, swap in the success image, and build the list of language entries. They hold
 * no state, and each one reads resources through the application singleton WAApplication.instance.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.language.LanguageInfo;
import com.skin.StringResources;
import app.core.AppConfig;
import app.core.AppFlags;

import java.util.ArrayList;
import java.util.List;

public class AlexaViewHelper
{
    // Chooses the Alexa speaker type from the build configuration, or from the device model.
    public static int getSpeakerType(DeviceInfo deviceItem) {
        int alexaMode;
        // The model-based mode overrides every other flag. Otherwise the first matching rule wins:
        // primary with extra gives 3, primary alone gives 4, secondary with extra gives 1, extra
        // without secondary gives 0, and anything else gives 2. For example, only secondary set
        // gives 2, and only extra set gives 0.
        if(AppConfig.speakerTypeByModel) {
            alexaMode = getAlexaModeByModel(deviceItem);
        } else if(AppConfig.primarySpeakerFlag && AppConfig.extraSpeakerFlag) {
            alexaMode = 3;
        } else if(AppConfig.primarySpeakerFlag) {
            alexaMode = 4;
        } else if(AppConfig.secondarySpeakerFlag && AppConfig.extraSpeakerFlag) {
            alexaMode = 1;
        } else if(!AppConfig.secondarySpeakerFlag && AppConfig.extraSpeakerFlag) {
            alexaMode = 0;
        } else {
            alexaMode = 2;
        }

        return alexaMode;
    }

    private static int getAlexaModeByModel(DeviceInfo deviceItem) {
        // The model path can return only 4 or 2. It needs deviceItem.status to be non-null.
        int alexaMode = DeviceStatus.DeviceModelChecker.isMatch(deviceItem.status.modelId) ? 4 : 2;
        return alexaMode;
    }

    /**
     * Returns a drawable resource id found by name. getIdentifier returns 0 when no drawable has
     * that name. Model-id checks come before the product-name prefix checks, so a model match wins
     * even when the product name would also match.
     */
    public static int getSpeakerIconId(DeviceInfo deviceItem) {
        int alexa_logo_img_loadingbox = 0;
        if(DeviceStatus.DeviceModelChecker.isMatch(deviceItem.status.modelId)) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_bush_31326", "drawable", WAApplication.instance.getPackageName());
        } else if(DeviceStatus.SpeakerTypeChecker.isFirstModel(deviceItem.status.modelId)) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_kameleon_001", "drawable", WAApplication.instance.getPackageName());
        } else if(DeviceStatus.SpeakerTypeChecker.isSecondModel(deviceItem.status.modelId)) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_choros_001", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_1", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("Zolo_Halo")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_far_02", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_1", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_swf2001", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_swf1004", "drawable", WAApplication.instance.getPackageName());
        } else if(deviceItem.productName.startsWith("")) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_swf3001", "drawable", WAApplication.instance.getPackageName());
        } else if(DeviceStatus.SpeakerFamilyChecker.isFirstModel(deviceItem.status.modelId)) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001_sp5575", "drawable", WAApplication.instance.getPackageName());
        } else if(DeviceStatus.SpeakerFamilyChecker.isSecondModel(deviceItem.status.modelId)) {
            alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001_sb3728", "drawable", WAApplication.instance.getPackageName());
        }

        // 0 here means that no branch matched or that the named drawable was not found. The theme
        // flags then pick a fallback, and if neither flag is set, 0 goes back to the caller, which
        // must treat it as no icon.
        if(alexa_logo_img_loadingbox == 0) {
            if(AppFlags.darkStyle) {
                alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_anim_far_2", "drawable", WAApplication.instance.getPackageName());
            } else if(AppFlags.farIconStyle) {
                alexa_logo_img_loadingbox = WAApplication.instance.getResources().getIdentifier("alexa_far_01", "drawable", WAApplication.instance.getPackageName());
            }
        }

        return alexa_logo_img_loadingbox;
    }

    /**
     * All three views must be non-null. The background stays still, while the finger and point
     * images run their own animations loaded from the application context.
     */
    public static void showSpeakerButtonAnimation(ImageView backgroundView, ImageView fingerView, ImageView pointView) {
        backgroundView.setImageResource(R.drawable.bush_speaker_bg);
        fingerView.setImageResource(R.drawable.bush_speaker_finger);
        pointView.setImageResource(R.drawable.bush_speaker_point);
        Animation fingerAnimation = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), R.anim.anim_img_finger_bush);
        fingerView.startAnimation(fingerAnimation);
        Animation pointAnimation = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), R.anim.anim_img_alpha_bush);
        pointView.startAnimation(pointAnimation);
    }

    public static Drawable getSuccessDrawable(DeviceInfo deviceInfo) {
        // Looked up by name through StringResources, which can give null; showAlexaSuccess checks
        // for that.
        Drawable drawable = StringResources.getDrawableByName(WAApplication.instance, 0, "sourcemanage_alexa_success_01");
        return drawable;
    }

    public static void showAlexaSuccess(DeviceInfo deviceInfo, ImageView successView, ImageView animView, ImageView animCircleView) {
        Drawable drawable = getSuccessDrawable(deviceInfo);
        // When no drawable is found, all three views are left untouched, so any running animation
        // stays on screen.
        if(drawable != null) {
            animView.setVisibility(View.GONE);
            animCircleView.setVisibility(View.GONE);
            successView.setImageDrawable(drawable);
        }
    }

    /**
     * Returns one LanguageInfo per comma-separated key from the configured list, or three default
     * entries when no list is configured.
     */
    public static List<LanguageInfo> getLanguageItems() {
        // Raw list, but only LanguageInfo objects are ever added, so the unchecked return as a
        // List of LanguageInfo holds.
        ArrayList itemArray = new ArrayList();
        if(!"".equals("alexa_language_unconfiged") && !"".isEmpty()) {
            String[] keyArray = "".split(",");
            if(keyArray != null && keyArray.length != 0) {
                for (int i = 0; i < keyArray.length; ++i) {
                    LanguageInfo item = createLanguageItem(keyArray[i]);
                    if(item != null) {
                        itemArray.add(item);
                    }
                }
            } else {
                itemArray.add(new LanguageInfo(""));
                itemArray.add(new LanguageInfo(""));
                itemArray.add(new LanguageInfo(""));
            }
        } else {
            itemArray.add(new LanguageInfo(""));
            itemArray.add(new LanguageInfo(""));
            itemArray.add(new LanguageInfo(""));
        }

        return itemArray;
    }

    /**
     * Wraps a single key from the comma-separated list in a LanguageInfo.
     */
    private static LanguageInfo createLanguageItem(String key) {
        LanguageInfo item = new LanguageInfo(key);
        return item;
    }
}
